/*
 * Null-tolerant emptiness checks: null and "" count as empty, but whitespace does not.
 */
package org.quademex.core.util;

public class StringUtils {

	public static boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}

	public static boolean notEmpty(String str) {
		return !isEmpty(str);
	}
}
