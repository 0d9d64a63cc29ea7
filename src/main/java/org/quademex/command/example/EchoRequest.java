/*
 * Request for the echo command, holding the one message the service sends back; Main registers
 * this as the echo command's request class.
 */
package org.quademex.command.example;

import org.quademex.command.Request;

public class EchoRequest extends Request {

	private static final long serialVersionUID = 1L;

	private String message;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
