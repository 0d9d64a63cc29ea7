/*
 * Frame decoder that cuts the inbound stream at the first zero byte and passes that frame
 * upstream, terminator included. Until a zero arrives, decode returns null and FrameDecoder keeps
 * buffering.
 */
package org.quademex.command.tcp.flash;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.FrameDecoder;

/**
 * 收到以0结尾的完整策略请求后向下传递.
 *
 */
public class FlashSecurityDecoder extends FrameDecoder {

    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer)
        throws Exception {
        int end = buffer.indexOf(buffer.readerIndex(), buffer.writerIndex(), (byte) 0);
        if (end < 0) {
            return null;
        }
        // Example: with readerIndex 0 and the zero at index 22, this reads 23 bytes and leaves any
        // later bytes for the next decode call.
        return buffer.readBytes(end + 1 - buffer.readerIndex());
    }
}
