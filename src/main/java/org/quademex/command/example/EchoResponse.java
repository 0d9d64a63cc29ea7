/*
 * Response for the echo command: the message copied from the request, plus the caller's address
 * that EchoServiceImpl reads from the thread's CommandContext. The status comes from the inherited
 * code field.
 */
package org.quademex.command.example;

import org.quademex.command.Response;

public class EchoResponse extends Response {

	private static final long serialVersionUID = 1L;

	private String message;

	private String remoteAddress;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	public void setRemoteAddress(String remoteAddress) {
		this.remoteAddress = remoteAddress;
	}
}
