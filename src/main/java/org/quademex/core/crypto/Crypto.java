/*
 * Wraps javax.crypto for AES and RSA with a configurable cipher mode and padding, building the
 * transformation as algorithm/mode/padding. encrypt prepends whatever IV the cipher generated. For
 * any mode but ECB, decrypt reads a one-block IV from the front and decrypts the rest, so both
 * sides must use the same mode. Mode and padding are mutable fields set by chained setters, so set
 * them before an instance is shared between threads.
 */
package org.quademex.core.crypto;

import com.google.common.primitives.Bytes;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;

/**
 * 加解密工具。每次调用新建Cipher，同一实例可在多个连接间共享；需要IV的模式把随机IV放在密文前面。
 */
public class Crypto {

	private final String algorithm;

	/**
	 * ECB by default, so no IV is added unless another mode is set.
	 */
	private String cipherMode = "ECB";

	private String paddingMode;

	private Crypto(String algorithm, String paddingMode) {
		this.algorithm = algorithm;
		this.paddingMode = paddingMode;
	}

	public static Crypto aes() {
		return new Crypto("AES", "PKCS5Padding");
	}

	public static Crypto rsa() {
		return new Crypto("RSA", "PKCS1Padding");
	}

	/**
	 * Builds an RSA public key from its modulus and public exponent, for use with an rsa()
	 * instance's encrypt.
	 */
	public static Key RSAPublicKey(BigInteger modulus, BigInteger exponent) throws GeneralSecurityException {
		return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
	}

	public Crypto setCipherMode(String cipherMode) {
		this.cipherMode = cipherMode;
		return this;
	}

	public Crypto setPaddingMode(String paddingMode) {
		this.paddingMode = paddingMode;
		return this;
	}

	/**
	 * bits is the key size given to KeyGenerator, for example 128 for AES; a size the algorithm
	 * does not support throws InvalidParameterException.
	 */
	public Key generateRandomKey(int bits) throws GeneralSecurityException {
		KeyGenerator generator = KeyGenerator.getInstance(algorithm);
		generator.init(bits);
		return generator.generateKey();
	}

	public byte[] encrypt(byte[] data, Key key) throws GeneralSecurityException {
		Cipher cipher = newCipher();
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] encrypted = cipher.doFinal(data);
		// ECB没有IV，CBC等模式初始化时生成随机IV
		byte[] iv = cipher.getIV();
		// Example: AES/CBC with PKCS5 padding on 20 bytes gives a 16-byte IV, then 32 bytes of
		// ciphertext, 48 bytes in all.
		return iv == null ? encrypted : Bytes.concat(iv, encrypted);
	}

	public byte[] decrypt(byte[] data, Key key) throws GeneralSecurityException {
		Cipher cipher = newCipher();
		// Only the exact string ECB skips the IV; every other mode value is treated as having an
		// IV at the front of the data.
		if ("ECB".equals(cipherMode)) {
			cipher.init(Cipher.DECRYPT_MODE, key);
			return cipher.doFinal(data);
		}
		// The IV length is the cipher's block size, 16 for AES; data shorter than that makes
		// IvParameterSpec throw IllegalArgumentException.
		int ivLength = cipher.getBlockSize();
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, ivLength));
		return cipher.doFinal(data, ivLength, data.length - ivLength);
	}

	private Cipher newCipher() throws GeneralSecurityException {
		return Cipher.getInstance(algorithm + "/" + cipherMode + "/" + paddingMode);
	}
}
