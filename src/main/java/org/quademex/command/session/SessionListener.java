/*
 * Callback that receives a session once it has been destroyed.
 */
package org.quademex.command.session;

public interface SessionListener {

	void sessionDestroyed(Session session);
}
