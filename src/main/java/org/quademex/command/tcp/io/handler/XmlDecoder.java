/*
 * Rebuilds an object from a received byte array by reading it as UTF-8 XML and passing it to the
 * XStream given at construction, so the XStream mapping decides the resulting class.
 */
package org.quademex.command.tcp.io.handler;

import com.google.common.base.Charsets;
import com.thoughtworks.xstream.XStream;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;

@ChannelHandler.Sharable
public class XmlDecoder extends MessageDecoder {
	
	private XStream xstream;
	
	public XmlDecoder(XStream xstream) {
		this.xstream = xstream;
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected Object decode(byte[] data, Class type, Channel channel) {
		String xml = new String(data, Charsets.UTF_8);
		logger.trace("receive xml data from {}, xml: {}", channel.getRemoteAddress(), xml);
		return xstream.fromXML(xml);
	}
}
