/*
 * Stand-in for the "super SIM" card, a device that can't be had here: a plain applet, one per
 * process, that answers the commands of card-protocol.md from what it is sent and what it holds
 * (keys per algorithm and index, the PIN hash, the RSA/SM2 result buffer, user data). Only its
 * serial, firmware version and first PIN are fixed.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

public class SuperSimCard {

	public static final byte[] AID = Hex.decode("A000000151FEFE");

	/** Serial number; the card pads it with F. */
	public static final String SERIAL = "89860320240123456789";

	public static final String FIRMWARE = "010200";

	/** The PIN the card leaves the factory with, as the hex text UcardAPI takes. */
	public static final String FIRST_PIN = "123456";

	private static final byte[] EMPTY = new byte[0];

	private static final ECDomainParameters SM2 = new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"));

	private static SuperSimCard sCard = null;

	private final SecureRandom mRandom = new SecureRandom();

	/** Keys by name: S (symmetric) + algorithm + index, N/D (RSA modulus/exponent) + index, P/Q (SM2 public/private) + index. */
	private final Map<String, byte[]> mKeys = new HashMap<String, byte[]>();

	private byte[] mPinHash = sm3(Hex.decode(FIRST_PIN));

	private byte[] mBuffer = EMPTY;

	/** The first packet (or packets) of a command that takes more than one. */
	private byte[] mPending = EMPTY;

	private byte[] mUserData = EMPTY;

	private byte[] mAnswer = null;

	public static synchronized SuperSimCard get() {
		if (sCard == null) {
			sCard = new SuperSimCard();
		}
		return sCard;
	}

	/**
	 * UPDATE RECORD takes a command record FE FE F8 01 01 LL P and answers 90 00; READ RECORD
	 * gives the answer record, FE FE F8 01 01 LL A, and 90 00.
	 */
	public synchronized byte[] transmit(byte[] apdu) {
		int ins = apdu[1] & 0xFF;
		if (ins == 0xDC) {
			byte[] record = Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF));
			mAnswer = null;
			if (record.length < 6 || record[0] != (byte) 0xFE || record[1] != (byte) 0xFE || record[2] != (byte) 0xF8
					|| record.length != 6 + (record[5] & 0xFF)) {
				return Hex.decode("6A80");
			}
			byte[] answer = answer(Arrays.copyOfRange(record, 6, record.length));
			mAnswer = concat(Arrays.copyOf(record, 5), new byte[] { (byte) answer.length }, answer);
			return Hex.decode("9000");
		}
		if (ins == 0xB2) {
			return mAnswer == null ? Hex.decode("6A83") : concat(mAnswer, Hex.decode("9000"));
		}
		return Hex.decode("6D00");
	}

	/** The command's two bytes, then 01 and the data, or 00 when the command fails. */
	private byte[] answer(byte[] p) {
		byte[] data;
		try {
			data = run(p);
		} catch (Exception e) {
			data = null;
		}
		byte[] head = Arrays.copyOf(p, 2);
		return data == null ? concat(head, new byte[] { 0 }) : concat(head, new byte[] { 1 }, data);
	}

	private byte[] run(byte[] p) throws Exception {
		switch (arg(p, 1)) {
		case 0x02:
			return Hex.decode(SERIAL + "FFFF");
		case 0x03:
			return Hex.decode(FIRMWARE);
		case 0x04:
			return arg(p, 2) > 128 ? null : random(arg(p, 2));
		case 0x05:
			return new byte[] { (byte) (Arrays.equals(take(p, 2, 32), mPinHash) ? 1 : 0) };
		case 0x06:
			if (!Arrays.equals(take(p, 2, 32), mPinHash)) {
				return new byte[] { 0 };
			}
			mPinHash = take(p, 34, 32);
			return new byte[] { 1 };
		case 0x07:
			return EMPTY;
		case 0x3D:
			return arg(p, 2) > 2 ? null : put("S" + arg(p, 2) + index(p, 3, 3), 16, random(16));
		case 0x3F:
			return put("S0" + index(p, 2, 3), 16, from(p, 3));
		case 0x41:
			return put("S1" + index(p, 2, 3), 16, from(p, 3));
		case 0x4B:
			return put("S2" + index(p, 2, 3), 16, from(p, 3));
		case 0x3E:
			return key("S0" + index(p, 2, 3));
		case 0x40:
			return key("S1" + index(p, 2, 3));
		case 0x4A:
			return key("S2" + index(p, 2, 3));
		case 0x3A:
			return symmetric(0, p);
		case 0x3B:
			return symmetric(1, p);
		case 0x42:
			return take(key("N" + index(p, 3, 6)), 128 * arg(p, 2), 128);
		case 0x44:
			return take(key("D" + index(p, 3, 6)), 128 * arg(p, 2), 128);
		case 0x43:
			return rsaImport("N", p);
		case 0x45:
			return rsaImport("D", p);
		case 0x5A:
			return rsaGenerate(index(p, 2, 6));
		case 0x5B:
		case 0x5D:
			return rsaOperation(p);
		case 0x5C:
			int from = Math.min(128 * arg(p, 2), mBuffer.length);
			return Arrays.copyOfRange(mBuffer, from, Math.min(from + 128, mBuffer.length));
		case 0x46:
			return key("P" + index(p, 2, 3));
		case 0x47:
			return put("P" + index(p, 2, 3), 64, from(p, 3));
		case 0x48:
			return key("Q" + index(p, 2, 3));
		case 0x49:
			return put("Q" + index(p, 2, 3), 32, from(p, 3));
		case 0x60:
			return sm2Generate(index(p, 2, 3));
		case 0x61:
			return sm2Encrypt(index(p, 3, 3), take(p, 5, arg(p, 4)));
		case 0x62:
			return sm2Decrypt(p);
		case 0x63:
			return sm2Sign(index(p, 2, 3), new BigInteger(1, take(p, 3, 32)));
		case 0x64:
			return new byte[] { (byte) (sm2Verify(index(p, 2, 3), take(p, 3, 32), take(p, 35, 64)) ? 0 : 1) };
		case 0x65:
			if (arg(p, 3) > 128) {
				return null;
			}
			byte[] part = take(p, 4, arg(p, 3));
			if (arg(p, 2) == 0) {
				mPending = part;
				return EMPTY;
			}
			return sm3(concat(mPending, part));
		case 0x67:
			if (arg(p, 2) > 128) {
				return null;
			}
			mUserData = take(p, 3, arg(p, 2));
			return EMPTY;
		case 0x68:
			return Arrays.copyOf(mUserData, Math.min(arg(p, 2), mUserData.length));
		default:
			return null;
		}
	}

	/**
	 * 3A/3B: packet 0 is KI MODE DIR LEN IV, packet 1 the data. MODE 1 CBC, 0 ECB; DIR 0
	 * encrypt, 1 decrypt. The IV is the bytes after LEN, as sent; 3DES uses K1 K2 K1 and the
	 * first 8 bytes of the IV, SM4 needs 16.
	 */
	private byte[] symmetric(int algorithm, byte[] p) throws Exception {
		if (arg(p, 2) == 0) {
			mPending = from(p, 3);
			return EMPTY;
		}
		int mode = arg(mPending, 1);
		int direct = arg(mPending, 2);
		if (mode > 1 || direct > 1) {
			return null;
		}
		byte[] key = key("S" + algorithm + index(mPending, 0, 3));
		boolean des = algorithm == 0;
		String name = des ? "DESede" : "SM4";
		if (des) {
			key = concat(key, Arrays.copyOf(key, 8));
		}
		String transformation = name + (mode == 1 ? "/CBC" : "/ECB") + "/NoPadding";
		Cipher cipher = des ? Cipher.getInstance(transformation) : Cipher.getInstance(transformation, new BouncyCastleProvider());
		int op = direct == 0 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
		if (mode == 1) {
			cipher.init(op, new SecretKeySpec(key, name), new IvParameterSpec(take(mPending, 4, des ? 8 : 16)));
		} else {
			cipher.init(op, new SecretKeySpec(key, name));
		}
		return cipher.doFinal(take(p, 3, arg(mPending, 3)));
	}

	private static int rsaSize(int index) {
		return index <= 3 ? 256 : 128;
	}

	/** 43/45 PK KI D: 128 bytes of the modulus or private exponent a packet. */
	private byte[] rsaImport(String name, byte[] p) {
		int index = index(p, 3, 6);
		int packet = arg(p, 2);
		if (128 * packet >= rsaSize(index)) {
			return null;
		}
		byte[] part = take(p, 4, 128);
		mKeys.put(name + index, packet == 0 ? part : concat(key(name + index), part));
		return EMPTY;
	}

	private byte[] rsaGenerate(int index) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(new RSAKeyGenParameterSpec(8 * rsaSize(index), RSAKeyGenParameterSpec.F4), mRandom);
		KeyPair pair = generator.generateKeyPair();
		mKeys.put("N" + index, BigIntegers.asUnsignedByteArray(rsaSize(index), ((RSAPublicKey) pair.getPublic()).getModulus()));
		mKeys.put("D" + index, BigIntegers.asUnsignedByteArray(rsaSize(index), ((RSAPrivateKey) pair.getPrivate()).getPrivateExponent()));
		return EMPTY;
	}

	/** 5B (m^e mod n, e = 65537) and 5D (m^d mod n): the result goes to the buffer after the last packet. */
	private byte[] rsaOperation(byte[] p) {
		int index = index(p, 3, 6);
		int packet = arg(p, 2);
		if (128 * packet >= rsaSize(index)) {
			return null;
		}
		mPending = packet == 0 ? take(p, 4, 128) : concat(mPending, take(p, 4, 128));
		if (mPending.length == rsaSize(index)) {
			BigInteger n = new BigInteger(1, key("N" + index));
			BigInteger exponent = arg(p, 1) == 0x5B ? RSAKeyGenParameterSpec.F4 : new BigInteger(1, key("D" + index));
			mBuffer = BigIntegers.asUnsignedByteArray(rsaSize(index), new BigInteger(1, mPending).modPow(exponent, n));
		}
		return EMPTY;
	}

	private ECPoint sm2Point(int index) {
		return SM2.getCurve().decodePoint(concat(new byte[] { 4 }, key("P" + index)));
	}

	private BigInteger sm2Private(int index) {
		return new BigInteger(1, key("Q" + index));
	}

	private byte[] sm2Generate(int index) {
		BigInteger d = BigIntegers.createRandomInRange(BigInteger.ONE, SM2.getN().subtract(BigInteger.valueOf(2)), mRandom);
		byte[] point = SM2.getG().multiply(d).normalize().getEncoded(false);
		mKeys.put("Q" + index, BigIntegers.asUnsignedByteArray(32, d));
		mKeys.put("P" + index, Arrays.copyOfRange(point, 1, point.length));
		return EMPTY;
	}

	/** 61: the buffer gets one length byte, then C1 (X, Y), C3 and C2. */
	private byte[] sm2Encrypt(int index, byte[] data) throws Exception {
		if (data.length > 128) {
			return null;
		}
		SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
		engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(sm2Point(index), SM2), mRandom));
		byte[] cipher = engine.processBlock(data, 0, data.length);
		mBuffer = concat(new byte[] { (byte) (cipher.length - 1) }, Arrays.copyOfRange(cipher, 1, cipher.length));
		return EMPTY;
	}

	/** 62 PK KI: packet 0 brings LEN and up to 128 bytes, packet 1 the rest. */
	private byte[] sm2Decrypt(byte[] p) throws Exception {
		int index = index(p, 3, 3);
		mPending = arg(p, 2) == 0 ? from(p, 4) : concat(mPending, from(p, 4));
		int length = arg(mPending, 0);
		if (mPending.length - 1 < length) {
			return EMPTY;
		}
		SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
		engine.init(false, new ECPrivateKeyParameters(sm2Private(index), SM2));
		byte[] cipher = concat(new byte[] { 4 }, take(mPending, 1, length));
		return engine.processBlock(cipher, 0, cipher.length);
	}

	/** SM2 signature (r, s) of the value e with the private key d. */
	private byte[] sm2Sign(int index, BigInteger e) {
		BigInteger n = SM2.getN();
		BigInteger d = sm2Private(index);
		while (true) {
			BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), mRandom);
			BigInteger x1 = SM2.getG().multiply(k).normalize().getAffineXCoord().toBigInteger();
			BigInteger r = e.add(x1).mod(n);
			if (r.signum() == 0 || r.add(k).equals(n)) {
				continue;
			}
			BigInteger s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
			if (s.signum() != 0) {
				return concat(BigIntegers.asUnsignedByteArray(32, r), BigIntegers.asUnsignedByteArray(32, s));
			}
		}
	}

	private boolean sm2Verify(int index, byte[] value, byte[] signature) {
		BigInteger n = SM2.getN();
		BigInteger r = new BigInteger(1, Arrays.copyOf(signature, 32));
		BigInteger s = new BigInteger(1, Arrays.copyOfRange(signature, 32, 64));
		BigInteger t = r.add(s).mod(n);
		if (r.signum() == 0 || r.compareTo(n) >= 0 || s.signum() == 0 || s.compareTo(n) >= 0 || t.signum() == 0) {
			return false;
		}
		ECPoint point = SM2.getG().multiply(s).add(sm2Point(index).multiply(t)).normalize();
		return new BigInteger(1, value).add(point.getAffineXCoord().toBigInteger()).mod(n).equals(r);
	}

	private static byte[] sm3(byte[] data) {
		SM3Digest digest = new SM3Digest();
		digest.update(data, 0, data.length);
		byte[] hash = new byte[32];
		digest.doFinal(hash, 0);
		return hash;
	}

	private byte[] random(int length) {
		byte[] bytes = new byte[length];
		mRandom.nextBytes(bytes);
		return bytes;
	}

	private byte[] put(String name, int length, byte[] value) {
		if (value.length != length) {
			return null;
		}
		mKeys.put(name, value);
		return EMPTY;
	}

	private byte[] key(String name) {
		byte[] key = mKeys.get(name);
		if (key == null) {
			throw new IllegalStateException("no key " + name);
		}
		return key;
	}

	private static int arg(byte[] p, int i) {
		return p[i] & 0xFF;
	}

	/** The key index at p[i], refused outside 1..max. */
	private static int index(byte[] p, int i, int max) {
		int index = arg(p, i);
		if (index < 1 || index > max) {
			throw new IllegalArgumentException("key index " + index);
		}
		return index;
	}

	private static byte[] take(byte[] p, int from, int length) {
		if (from + length > p.length) {
			throw new IllegalArgumentException("command too short");
		}
		return Arrays.copyOfRange(p, from, from + length);
	}

	private static byte[] from(byte[] p, int from) {
		return Arrays.copyOfRange(p, from, p.length);
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}
}
