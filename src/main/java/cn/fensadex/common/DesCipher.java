/*
 * Encrypts and decrypts strings with DES, carrying ciphertext as Base64 text, and also offers MD5
 * hex hashing. A key shorter than 8 bytes is zero-padded and a longer one is cut to its first 8
 * bytes. With a null or empty key no ciphers are created, so encrypt and decrypt apply only the
 * Base64 step.
 */
package cn.fensadex.common;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class DesCipher {


	private Cipher encryptCipher;
	private Cipher decryptCipher;
	private SecretKeySpec keySpec;
	/** Charset for converting bytes and string **/
	public String charset = "utf-8";


	/**
	 * Create Cipher object with a key string.
	 */
	public DesCipher(String key) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		if (key != null && key.length() > 0) {
			// Field initializers run before this body, so the key is always encoded with the
			// default "utf-8" charset, whatever callers set later.
			byte[] k = key.getBytes(this.charset);
			byte[] dk = new byte[8];
			for (int i = 0; i < 8; i++) {
				if (i < k.length) dk[i] = k[i];
			}
			this.keySpec = new SecretKeySpec(dk, "DES");
			this.encryptCipher = Cipher.getInstance("DES");
			this.encryptCipher.init(Cipher.ENCRYPT_MODE, this.keySpec);
			this.decryptCipher = Cipher.getInstance("DES");
			this.decryptCipher.init(Cipher.DECRYPT_MODE, this.keySpec);
		}
	}


	public static String md5(String s) {
		// Null or empty input returns null, and so does any exception thrown while hashing.
		if (s == null || s.length() < 1) return null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(s.getBytes("utf-8"));
			return toHex(md.digest());
		}
		catch (Exception ex) {
			return null;
		}
	}

	final static char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
	public static String toHex(byte[] data) {
		char[] chars = new char[2 * data.length];
		int index = 0;
		int value;
		for (int i = 0; i < data.length; ++i) {
			// Masking with 0xff reads the byte as unsigned: 0xAB (-85) becomes 171, whose nibbles
			// 10 and 11 are written as "ab".
			value = data[i] & 0xff;
			chars[index++] = HEX_DIGITS[value >>> 4];
			chars[index++] = HEX_DIGITS[value & 0xf];
		}
		return new String(chars);
	}


	public String encrypt(String input) throws UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException {
		byte[] bytes = input.getBytes(this.charset);
		if (this.encryptCipher != null) bytes = this.encryptCipher.doFinal(bytes);  
		// NO_WRAP keeps the output on one line, and each '=' padding character becomes '-'; for
		// example, 4 input bytes with no key encode to 8 characters ending in "--".
		return Base64.encodeToString(bytes, Base64.NO_WRAP).replace('=', '-');
	}


	public String decrypt(String input) throws UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException {
		byte[] bytes = Base64.decode(input, Base64.NO_WRAP);
		if (this.decryptCipher != null) bytes = this.decryptCipher.doFinal(bytes);
		return new String(bytes, this.charset);
	}


}
