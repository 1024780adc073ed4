package com.calnelia.ucardapp.a.a;

import org.bouncycastle.crypto.digests.SM3Digest;

/**
 * SM3: a(data, offset, length) takes data, a(out, offset) writes the 32-byte hash.
 */
public class b {
	private final SM3Digest mDigest = new SM3Digest();

	public void a(byte[] data, int offset, int length) {
		mDigest.update(data, offset, length);
	}

	public int a(byte[] out, int offset) {
		return mDigest.doFinal(out, offset);
	}
}
