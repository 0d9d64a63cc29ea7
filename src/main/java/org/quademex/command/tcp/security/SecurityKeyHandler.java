/*
 * Handles the key exchange on each connection. When an inbound buffer starts with the SECURITY_KEY
 * command, the rest of the buffer is read as a hex RSA modulus. A fresh 128-bit AES key is
 * generated and stored per channel, then encrypted with that public key and written back behind
 * the same command int. Other buffers are rewound and passed on. EncryptHandler and DecryptHandler
 * read the stored key through dataKey and share dataCrypto.
 */
package org.quademex.command.tcp.security;

import java.math.BigInteger;
import java.security.Key;

import org.quademex.command.tcp.FrameworkCommands;
import org.quademex.core.crypto.Crypto;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelLocal;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;
import org.jboss.netty.util.CharsetUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ChannelHandler.Sharable
public class SecurityKeyHandler extends OneToOneDecoder {
	
	private static final Logger logger = LoggerFactory
			.getLogger(SecurityKeyHandler.class);
	
	/**
	 * Passing true removes a channel's entry when that channel closes.
	 */
	private static final ChannelLocal<Key> local = new ChannelLocal<Key>(true);
	
	/**
	 * AES in CBC mode with PKCS5 padding, shared statically with the encrypt and decrypt handlers.
	 */
	static final Crypto dataCrypto = Crypto.aes().setCipherMode("CBC").setPaddingMode("PKCS5Padding");
	
	private final Crypto keyCrypto = Crypto.rsa();
	
	/**
	 * 0x10001 is 65537; combined with the client's modulus it forms the RSA public key.
	 */
	private final BigInteger exponent = new BigInteger("10001", 16);
	
	public static Key dataKey(Channel channel){
		return local.get(channel);
	}
	
	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel,
			Object msg) throws Exception {
		
		if( !(msg instanceof ChannelBuffer) ){
			return msg;
		}
		
		ChannelBuffer buffer = (ChannelBuffer)msg;
		// Consumes the first four bytes as the command; a buffer with fewer readable bytes throws
		// here.
		int command = buffer.readInt();
		if( command == FrameworkCommands.SECURITY_KEY ){
			generateKey( channel, buffer );
			//当前handler处理后不能向下传递消息, 至关重要
			return null;
		}
		// Rewinds to the marked reader index so that handlers further down read the command int
		// again.
		buffer.resetReaderIndex();
		return msg;
	}

	private void generateKey( Channel channel, ChannelBuffer buffer )throws Exception {
		
		Key dataKey = dataCrypto.generateRandomKey( 128 );
		// A repeated SECURITY_KEY request on the same channel replaces the earlier key.
		local.set(channel, dataKey);
		
		//解析公钥,加密密钥发送
		int index = buffer.readerIndex();
		int length = buffer.readableBytes();
		// This indexed read leaves the reader index where it is.
		String keystr = buffer.toString(index, length, CharsetUtil.UTF_8);
		logger.info("received public key: {}, from {}", keystr, channel);
		
		// Radix 16: the modulus arrives as hex text, and any non-hex character throws
		// NumberFormatException.
		BigInteger modulus = new BigInteger(keystr, 16);
		Key publicKey = Crypto.RSAPublicKey(modulus, exponent);
		
		byte[] keyEncrypt = keyCrypto.encrypt(dataKey.getEncoded(), publicKey);
		// Four bytes for the command int plus the RSA ciphertext.
		ChannelBuffer response = ChannelBuffers.dynamicBuffer( 4 + keyEncrypt.length );
		response.writeInt(FrameworkCommands.SECURITY_KEY);
		response.writeBytes(keyEncrypt);
		
		// The reply is a plain ChannelBuffer, not a Transport, so EncryptHandler lets it through
		// unencrypted.
		channel.write(response);
	}
}
