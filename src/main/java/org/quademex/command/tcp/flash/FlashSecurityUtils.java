/*
 * Holds the fixed cross-domain policy reply and a check for whether a buffer begins with the
 * policy request text.
 */
package org.quademex.command.tcp.flash;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.util.CharsetUtil;

/**
 * flash安全策略文件及请求识别.
 *
 */
public class FlashSecurityUtils {

    private static final String policyRequest = "<policy-file-request/>";

    /** 允许任何域访问任何端口, 以0结尾 */
    public static final ChannelBuffer responseBuffer = ChannelBuffers.copiedBuffer(
        "<?xml version=\"1.0\"?>\r\n"
            + "<cross-domain-policy>\r\n"
            + "<allow-access-from domain=\"*\" to-ports=\"*\" />\r\n"
            + "</cross-domain-policy>\0", CharsetUtil.UTF_8);

    public static boolean isPolicyRequest(ChannelBuffer buffer) {
        int length = policyRequest.length();
        // Compares only the first 22 readable bytes as UTF-8 and does not consume them, so
        // trailing bytes such as the zero terminator are ignored and the reader index stays put. A
        // shorter buffer returns false.
        return buffer.readableBytes() >= length
            && policyRequest.equals(buffer.toString(buffer.readerIndex(), length, CharsetUtil.UTF_8));
    }
}
