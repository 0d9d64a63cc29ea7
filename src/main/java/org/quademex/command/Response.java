/*
 * Serializable base type for command responses, carrying a status code that stays 0 until setCode
 * changes it.
 */
package org.quademex.command;

import java.io.Serializable;

public class Response implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 0成功, 1处理失败 */
	private int code;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}
}
