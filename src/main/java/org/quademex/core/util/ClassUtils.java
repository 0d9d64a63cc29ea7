/*
 * Creates an instance through the type's declared no-argument constructor; if there is none,
 * NoSuchMethodException is thrown.
 */
package org.quademex.core.util;

public class ClassUtils {

	public static <T> T newInstance(Class<T> type) throws ReflectiveOperationException {
		return type.getDeclaredConstructor().newInstance();
	}
}
