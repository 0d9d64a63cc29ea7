/*
 * Identifies a session by its string id, for use by session managers and listeners.
 */
package org.quademex.command.session;

public interface Session {

	String getId();
}
