/*
 * Builds the echo answer from the request's message and the remote address stored in the calling
 * thread's CommandContext.
 */
package org.quademex.command.example;

import org.quademex.command.CommandContext;

public class EchoServiceImpl implements EchoService {

	@Override
	public EchoResponse echo(EchoRequest request) {
		EchoResponse response = new EchoResponse();
		response.setMessage(request.getMessage());
		// A CommandContext must be set on this thread; without one, getContext returns null and
		// this line throws NullPointerException.
		response.setRemoteAddress(CommandContext.getContext().getRemoteAddress());
		return response;
	}
}
