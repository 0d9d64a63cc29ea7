/*
 * Serializes an outgoing response object to XML with the injected XStream and returns its UTF-8
 * bytes, the reverse of XmlDecoder's UTF-8 XML reading.
 */
package org.quademex.command.tcp.io.handler;

import com.thoughtworks.xstream.XStream;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.util.CharsetUtil;

@ChannelHandler.Sharable
public class XmlEncoder extends MessageEncoder {

	private XStream xstream;

	public XmlEncoder(XStream xstream) {
		this.xstream = xstream;
	}

	@Override
	protected byte[] encode(Object response, Channel channel) {
		String xml = xstream.toXML(response);
		logger.trace("send xml data to client {}, xml: {}", channel.getRemoteAddress(), xml);
		return xml.getBytes(CharsetUtil.UTF_8);
	}
}
