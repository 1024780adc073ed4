/*
 * Wraps javax.crypto AES with no padding. Each public method fixes a direction and CBC or ECB,
 * then hands off to run. With NoPadding the data length must be a multiple of 16, or doFinal
 * throws.
 */
package com.calnelia.ucardapp.a;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES without padding, in CBC with an IV or in ECB without one.
 */
public class AESUtil {

	public static byte[] encryptCBC(byte[] data, byte[] key, byte[] iv) throws Exception {
		return run(Cipher.ENCRYPT_MODE, "AES/CBC/NoPadding", data, key, iv);
	}

	public static byte[] decryptCBC(byte[] data, byte[] key, byte[] iv) throws Exception {
		return run(Cipher.DECRYPT_MODE, "AES/CBC/NoPadding", data, key, iv);
	}

	public static byte[] encryptECB(byte[] data, byte[] key) throws Exception {
		return run(Cipher.ENCRYPT_MODE, "AES/ECB/NoPadding", data, key, null);
	}

	public static byte[] decryptECB(byte[] data, byte[] key) throws Exception {
		return run(Cipher.DECRYPT_MODE, "AES/ECB/NoPadding", data, key, null);
	}

	private static byte[] run(int mode, String transformation, byte[] data, byte[] key, byte[] iv) throws Exception {
		Cipher cipher = Cipher.getInstance(transformation);
		// ECB takes no IV, so null selects the init without parameters. The CBC methods always
		// pass one.
		if (iv == null) {
			cipher.init(mode, new SecretKeySpec(key, "AES"));
		} else {
			cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		}
		// Creates a new Cipher on every call, so calls share no state.
		return cipher.doFinal(data);
	}
}
