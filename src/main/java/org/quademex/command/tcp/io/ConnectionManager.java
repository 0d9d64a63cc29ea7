/*
 * Keeps one map from each open channel to its session id, with emptySessionId marking channels not
 * yet assigned to a session. Handlers register channels on connect and release them through
 * closeChannel. sessionCreated assigns a channel to a session, and sessionExpired closes all of a
 * session's channels. When an ordinary close removes a session's last channel, the SessionListener
 * is told the session is destroyed, which needs both setters called first.
 */
package org.quademex.command.tcp.io;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.quademex.command.session.Session;
import org.quademex.command.session.SessionListener;
import org.quademex.command.session.SessionManager;
import org.quademex.core.util.StringUtils;
import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 会话连接管理器
 */
public class ConnectionManager {
	private static final Logger logger = LoggerFactory.getLogger(ConnectionManager.class);

	/** 所有连接 */
	private final ConcurrentMap<Channel, String> connectedChannelMap = new ConcurrentHashMap<Channel, String>();
	private final String emptySessionId = "";

	/** 会话监听器 */
	private SessionListener sessionListener;

	/** 会话管理器 */
	private SessionManager sessionManager;

	private static final ConnectionManager instance = new ConnectionManager();

	private ConnectionManager() {
	}

	public static ConnectionManager getInstance() {
		return instance;
	}

	/**
	 * 建立会话并且指定到会话
	 */
	public void sessionCreated(String sessionId, Channel channel) {
		if (StringUtils.isEmpty(sessionId)) {
			return;
		}
		if (channel != null) {
			// put overwrites, so a channel added by addChannel or held by another session moves to
			// sessionId.
			connectedChannelMap.put(channel, sessionId);
		}
	}

	/**
	 * 过期会话，关闭会话的所有连接
	 */
	public void sessionExpired(String sessionId) {
		if (StringUtils.isEmpty(sessionId)) {
			return;
		}
		List<Channel> list = channelList(sessionId);
		for (Channel channel : list) {
			// Passing true stops closeChannel from firing sessionDestroyed for each channel of the
			// expiring session.
			closeChannel(channel, true, "session expired. sid: " + sessionId);
		}
	}

	/**
	 * 添加新连接；并没有指定到会话
	 */
	public void addChannel(Channel channel) {
		if (channel == null) {
			return;
		}
		logger.info("client connected. remote: {}", channel);
		// putIfAbsent keeps an assignment already made by sessionCreated.
		connectedChannelMap.putIfAbsent(channel, emptySessionId);
	}

	/**
	 * 移除断开的连接；若为会话的最后一个连接则销毁会话。
	 */
	public void closeChannel(Channel channel, String reason) {
		closeChannel(channel, false, reason);
	}

	/**
	 * @param sessionExpired
	 *            会话已过期
	 */
	public synchronized void closeChannel(Channel channel, boolean sessionExpired, String reason) {
		if (channel == null) {
			return;
		}
		logger.info("disconnect client. remote address: {}, reason: {}", channel, reason);

		// Under this method's lock, only the call that removes a session's last channel sees an
		// empty list below. A channel closed twice gets null here the second time and triggers
		// nothing.
		String sessionId = connectedChannelMap.remove(channel);

		try {
			// Close errors are swallowed so the session check still runs.
			channel.close();
		} catch (Exception ignore) {
		}

		if (sessionExpired) {
			return;
		}

		if (StringUtils.notEmpty(sessionId) && sessionListener != null && sessionManager != null) {
			List<Channel> list = channelList(sessionId);
			if (list.isEmpty()) {
				logger.info("last channel closed, session expired");
				Session session = sessionManager.getSession(sessionId, false);
				sessionListener.sessionDestroyed(session);
			}
		}
	}

	/**
	 * 获取会话中所有的连接。如果有广播的需求可通过此方法获取连接再进行针对性的广播。
	 */
	public List<Channel> findChannelsBySession(String sessionId) {
		if (StringUtils.isEmpty(sessionId)) {
			// Unlike channelList, an empty id yields null, not an empty list.
			return null;
		}
		return channelList(sessionId);
	}

	/**
	 * 获取所有连接通道
	 */
	public List<Channel> allChannels() {
		return new ArrayList<Channel>(connectedChannelMap.keySet());
	}

	public int connectedCount() {
		// Includes unassigned channels.
		return connectedChannelMap.size();
	}

	public int sessionCount() {
		// Deduplicating the values leaves one entry per session, and removing the placeholder
		// drops unassigned channels; values a, a and the placeholder give 1.
		Set<String> sessionIds = new HashSet<String>(connectedChannelMap.values());
		sessionIds.remove(emptySessionId);
		return sessionIds.size();
	}

	private List<Channel> channelList(String sessionId) {
		if (StringUtils.isEmpty(sessionId)) {
			return Collections.emptyList();
		}
		// Each call does a linear scan of the whole map.
		List<Channel> list = new LinkedList<Channel>();
		for (Map.Entry<Channel, String> entry : connectedChannelMap.entrySet()) {
			if (sessionId.equals(entry.getValue())) {
				list.add(entry.getKey());
			}
		}
		return list;
	}

	// ///////////////////////// Setter ///////////////////////////

	public void setSessionListener(SessionListener sessionListener) {
		this.sessionListener = sessionListener;
	}

	public void setSessionManager(SessionManager sessionManager) {
		this.sessionManager = sessionManager;
	}

}
