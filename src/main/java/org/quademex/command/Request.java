/*
 * Serializable base type for command requests; MessageDispatcher passes a Request as the single
 * argument to a service method.
 */
package org.quademex.command;

import java.io.Serializable;

public class Request implements Serializable {

	private static final long serialVersionUID = 1L;
}
