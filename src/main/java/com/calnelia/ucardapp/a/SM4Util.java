/*
 * Runs Bouncy Castle's SM4 engine with no padding. The CBC methods wrap the engine in
 * CBCBlockCipher with the key and IV, the ECB methods use the bare engine with only the key, and
 * all four hand off to run.
 */
package com.calnelia.ucardapp.a;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * SM4 without padding, in CBC or in ECB (the IV is not used there).
 */
public class SM4Util {

	public static byte[] encryptCBC(byte[] data, byte[] key, byte[] iv) {
		return run(CBCBlockCipher.newInstance(new SM4Engine()), true, new ParametersWithIV(new KeyParameter(key), iv), data);
	}

	public static byte[] decryptCBC(byte[] data, byte[] key, byte[] iv) {
		return run(CBCBlockCipher.newInstance(new SM4Engine()), false, new ParametersWithIV(new KeyParameter(key), iv), data);
	}

	/**
	 * The iv argument is ignored here and in decryptECB; it only keeps these signatures in line
	 * with CBC.
	 */
	public static byte[] encryptECB(byte[] data, byte[] key, byte[] iv) {
		return run(new SM4Engine(), true, new KeyParameter(key), data);
	}

	public static byte[] decryptECB(byte[] data, byte[] key, byte[] iv) {
		return run(new SM4Engine(), false, new KeyParameter(key), data);
	}

	private static byte[] run(BlockCipher cipher, boolean encrypt, CipherParameters params, byte[] data) {
		cipher.init(encrypt, params);
		// The output has the input's length. The loop steps one 16-byte SM4 block at a time, so 32
		// bytes are processed at 0 and 16. A length that is not a multiple of 16 makes the last
		// processBlock throw.
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i += cipher.getBlockSize()) {
			cipher.processBlock(data, i, out, i);
		}
		return out;
	}
}
