package com.calnelia.ucardapp.a;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * SM4 without padding: a/b encrypt/decrypt in CBC, c/d in ECB (the IV is not used there).
 */
public class b {

	public static byte[] a(byte[] data, byte[] key, byte[] iv) {
		return run(CBCBlockCipher.newInstance(new SM4Engine()), true, new ParametersWithIV(new KeyParameter(key), iv), data);
	}

	public static byte[] b(byte[] data, byte[] key, byte[] iv) {
		return run(CBCBlockCipher.newInstance(new SM4Engine()), false, new ParametersWithIV(new KeyParameter(key), iv), data);
	}

	public static byte[] c(byte[] data, byte[] key, byte[] iv) {
		return run(new SM4Engine(), true, new KeyParameter(key), data);
	}

	public static byte[] d(byte[] data, byte[] key, byte[] iv) {
		return run(new SM4Engine(), false, new KeyParameter(key), data);
	}

	private static byte[] run(BlockCipher cipher, boolean encrypt, CipherParameters params, byte[] data) {
		cipher.init(encrypt, params);
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i += cipher.getBlockSize()) {
			cipher.processBlock(data, i, out, i);
		}
		return out;
	}
}
