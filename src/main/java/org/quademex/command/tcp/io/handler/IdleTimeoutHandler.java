/*
 * Closes channels that the IdleStateHandler reports as idle in both directions. It goes through
 * ConnectionManager so the channel's session is cleaned up as for any other disconnect.
 */
package org.quademex.command.tcp.io.handler;

import java.util.Date;

import org.quademex.command.tcp.io.ConnectionManager;
import org.quademex.core.util.DateUtils;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.timeout.IdleState;
import org.jboss.netty.handler.timeout.IdleStateAwareChannelHandler;
import org.jboss.netty.handler.timeout.IdleStateEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 处理长时间空闲的连接。
 */
@ChannelHandler.Sharable
public class IdleTimeoutHandler extends IdleStateAwareChannelHandler {
	private static final Logger logger = LoggerFactory.getLogger(IdleTimeoutHandler.class);

	private ConnectionManager connManager;

	public IdleTimeoutHandler() {
		this.connManager = ConnectionManager.getInstance();
	}

	@Override
	public void channelIdle(ChannelHandlerContext ctx, IdleStateEvent e) throws Exception {
		// READER_IDLE and WRITER_IDLE events are ignored; only a period with neither reads nor
		// writes closes the channel.
		if (e.getState() == IdleState.ALL_IDLE) {
			Channel channel = e.getChannel();
			Date lastActivity = new Date(e.getLastActivityTimeMillis());
			logger.info("client idle for a long time, client: {}, last activeity: {}", channel, DateUtils.formatDate(lastActivity));
			// This uses the non-expiry close, so losing a session's last channel destroys the
			// session.
			connManager.closeChannel(channel, "client idle for a long time");
		}
	}

}
