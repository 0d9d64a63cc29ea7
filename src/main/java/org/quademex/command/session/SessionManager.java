/*
 * Resolves a session from an id and a create flag; ConnectionManagerTest supplies an
 * implementation that ignores the flag and wraps the id.
 */
package org.quademex.command.session;

public interface SessionManager {

	Session getSession(String sessionId, boolean create);
}
