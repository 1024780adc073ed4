/*
 * Runs every UCard_* job through UcardAPI to the SuperSimCard reached over the Open Mobile API
 * classes, and checks its answers against JCE and Bouncy Castle computations made here. open() and
 * close() give each test an opened device. SuperSimCard.get() keeps one card for the whole
 * process, so keys, the PIN hash and user data carry over from test to test; each test therefore
 * imports or creates the keys it reads, and the PIN test restores the first PIN. The last tests
 * replace the api's private device field by reflection, to lose answers, hang a channel or watch
 * retries.
 */
package com.calnelia.ucardapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.BigIntegers;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.calnelia.ucardapp.b.SIMHelperIntefaces;
import com.calnelia.ucardapp.b.SmsSimHelper;
import com.calnelia.ucardapp.b.SuperSIMController;

import standin.SuperSimCard;

/**
 * Each UCard_* job through UcardAPI, SuperSIMController, the Open Mobile API channel OMAHelper and the stand-in card.
 * The card lives as long as the test process, so each test sets the keys it uses.
 */
@RunWith(RobolectricTestRunner.class)
public class UcardAPITest {
	/**
	 * The curve the card itself uses for SM2, so points and private values made here are valid on
	 * the card.
	 */
	private static final ECDomainParameters SM2 = new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"));

	private UcardAPI api;

	@Before
	public void open() {
		api = new UcardAPI(RuntimeEnvironment.getApplication());
		assertTrue(api.UCard_OpenDev());
	}

	@After
	public void close() {
		api.UCard_CloseDev();
	}

	/**
	 * A fixed seed gives the same bytes on every call, so bytes(16, 26) twice at the start of
	 * aLostAnswerFailsTheJob imports one key for two algorithms.
	 */
	private static byte[] bytes(int length, int seed) {
		byte[] data = new byte[length];
		new Random(seed).nextBytes(data);
		return data;
	}

	private static byte[] hex(String hex) {
		return FileManager.hexToBytes(hex);
	}

	/**
	 * Flips the lowest bit of the last byte, so the input must not be empty; the copy leaves the
	 * caller's array as it was.
	 */
	private static byte[] changed(byte[] data) {
		byte[] copy = data.clone();
		copy[copy.length - 1] ^= 1;
		return copy;
	}

	private static byte[] sm3(byte[] data) throws Exception {
		return MessageDigest.getInstance("SM3", new BouncyCastleProvider()).digest(data);
	}

	/** Imports a fresh RSA pair (modulus and private exponent) at the index and gives it back. */
	private java.security.KeyPair importRsa(int index) throws Exception {
		// Indexes 1 to 3 hold 256-byte (2048-bit) keys and higher ones 128-byte keys, as the
		// card's rsaSize does. asUnsignedByteArray pads on the left, so an exponent with leading
		// zero bytes still goes over at full length.
		int size = index <= 3 ? 256 : 128;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(size * 8);
		java.security.KeyPair pair = generator.generateKeyPair();
		assertTrue(api.UCard_ImportPubKey(0, index, BigIntegers.asUnsignedByteArray(size, ((RSAPublicKey) pair.getPublic()).getModulus())));
		assertTrue(api.UCard_ImportPriKey(0, index, BigIntegers.asUnsignedByteArray(size, ((RSAPrivateKey) pair.getPrivate()).getPrivateExponent())));
		return pair;
	}

	/** Imports a fresh SM2 pair at the index; gives back the private value. */
	private BigInteger importSm2(int index) {
		// new BigInteger(255, ...) lies in 0 to 2^255 - 1, so d lies in 1 to 2^255, which is below
		// the curve order and never zero; seeding with the index repeats the key per index.
		BigInteger d = new BigInteger(255, new Random(index)).add(BigInteger.ONE);
		byte[] point = SM2.getG().multiply(d).normalize().getEncoded(false);
		// The uncompressed encoding is 04, X, Y in 65 bytes; the card stores only the 64 bytes X
		// then Y, so byte 0 is dropped.
		assertTrue(api.UCard_ImportPubKey(1, index, Arrays.copyOfRange(point, 1, 65)));
		assertTrue(api.UCard_ImportPriKey(1, index, BigIntegers.asUnsignedByteArray(32, d)));
		return d;
	}

	@Test
	public void openDevFindsTheCardAgainAfterCloseDev() {
		// The card answers the serial followed by FF FF, so an equal result shows that padding is
		// removed before the text comes back.
		assertEquals(SuperSimCard.SERIAL, api.UCard_ReadSDSN());
		api.UCard_CloseDev();
		assertFalse(api.getDevStatus());
		// A closed device answers the empty string rather than throwing, and a second
		// UCard_OpenDev must find the card again.
		assertEquals("", api.UCard_ReadSDSN());
		assertTrue(api.UCard_OpenDev());
		assertEquals(SuperSimCard.SERIAL, api.UCard_ReadSDSN());
	}

	@Test
	public void getFirmwareGivesTheVersionBytes() {
		assertArrayEquals(hex(SuperSimCard.FIRMWARE), api.UCard_GetFirmware());
	}

	@Test
	public void getRndGivesFreshBytesOfTheLength() {
		String first = api.UCard_GetRnd(128);
		// 128 random bytes come back as hex text, two characters a byte, so 256 characters.
		assertEquals(256, first.length());
		assertNotEquals(first, api.UCard_GetRnd(128));
	}

	@Test
	public void loginTakesOnlyTheCardsPin() {
		assertTrue(api.UCard_Login(SuperSimCard.FIRST_PIN));
		// A wrong PIN, the right PIN with a digit more, the empty string and null all fail, since
		// the card compares SM3 hashes of the PIN bytes.
		assertFalse(api.UCard_Login("654321"));
		assertFalse(api.UCard_Login(SuperSimCard.FIRST_PIN + "7"));
		assertFalse(api.UCard_Login(""));
		assertFalse(api.UCard_Login(null));
		assertTrue(api.UCard_Logout());
	}

	@Test
	public void changePinNeedsTheOldPin() {
		// Before any login, a wrong old PIN is refused.
		assertFalse(api.UCard_ChangePin("999999", "654321"));
		assertTrue(api.UCard_Login(SuperSimCard.FIRST_PIN));
		assertFalse(api.UCard_ChangePin("", "654321"));
		assertTrue(api.UCard_ChangePin(SuperSimCard.FIRST_PIN, "654321"));
		try {
			assertTrue(api.UCard_Login("654321"));
			assertFalse(api.UCard_Login(SuperSimCard.FIRST_PIN));
		} finally {
			// Runs even when an assertion fails; the card outlives this test, and without it every
			// later login with FIRST_PIN would fail.
			assertTrue(api.UCard_ChangePin("654321", SuperSimCard.FIRST_PIN));
		}
	}

	@Test
	public void createKeyPutsANewKeyForEachAlgorithm() {
		// Algorithms 0, 1 and 2 map to the card's key slots S0, S1 and S2; index 3 is the highest
		// symmetric index the card takes.
		for (int algorithm = 0; algorithm < 3; algorithm++) {
			assertTrue(api.UCard_3DES_SM4_AESCreateKey(algorithm, 3));
			byte[] first = api.UCard_3DES_SM4_AESExportKey(algorithm, 3);
			assertEquals(16, first.length);
			assertTrue(api.UCard_3DES_SM4_AESCreateKey(algorithm, 3));
			assertFalse(Arrays.equals(first, api.UCard_3DES_SM4_AESExportKey(algorithm, 3)));
		}
	}

	@Test
	public void importedKeysExportUnchanged() {
		for (int algorithm = 0; algorithm < 3; algorithm++) {
			byte[] key = bytes(16, algorithm);
			assertTrue(api.UCard_3DES_SM4_AESImportKey(key, algorithm, 2));
			assertArrayEquals(key, api.UCard_3DES_SM4_AESExportKey(algorithm, 2));
		}
	}

	/** 3DES runs in the card (K1 K2 K1, the IV's first 8 bytes); AES runs here with the exported key. */
	@Test
	public void tripleDesAndAesInCbcMatchJce() throws Exception {
		byte[] key = bytes(16, 7);
		byte[] iv = bytes(16, 8);
		// Indexed by algorithm: 3DES takes only 8 bytes of IV, and slot 1 stays unused because SM4
		// has its own test.
		byte[][] ivs = { Arrays.copyOf(iv, 8), null, iv };
		byte[] data = bytes(32, 9);
		// copyOf pads to 24 bytes, then K1 is copied into bytes 16 to 23, giving K1 K2 K1 as the
		// card builds it.
		byte[] key24 = Arrays.copyOf(key, 24);
		System.arraycopy(key, 0, key24, 16, 8);
		Cipher[] ciphers = { Cipher.getInstance("DESede/CBC/NoPadding"), null, Cipher.getInstance("AES/CBC/NoPadding") };
		ciphers[0].init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key24, "DESede"), new IvParameterSpec(ivs[0]));
		ciphers[2].init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		for (int algorithm : new int[] { 0, 2 }) {
			assertTrue(api.UCard_3DES_SM4_AESImportKey(key, algorithm, 1));
			byte[] encrypted = api.UCard_3DES_SM4_AESSymmetric(1, data, ivs[algorithm], 0, 1, algorithm);
			assertArrayEquals(ciphers[algorithm].doFinal(data), encrypted);
			assertArrayEquals(data, api.UCard_3DES_SM4_AESSymmetric(1, encrypted, ivs[algorithm], 1, 1, algorithm));
		}
	}

	@Test
	public void sm4InTheCardMatchesTheStandardAndPadsShortData() {
		// Key and plaintext are the same 16 bytes, for which the expected block is the well-known
		// SM4 result; mode 0 with a null IV runs in ECB.
		byte[] standard = hex("0123456789ABCDEFFEDCBA9876543210");
		assertTrue(api.UCard_3DES_SM4_AESImportKey(standard, 1, 1));
		assertArrayEquals(hex("681EDF34D206965E86B3E94F536E4246"), api.UCard_SM4Symmetric(1, standard, null, 0, 0));
		byte[] iv = bytes(16, 3);
		// Three data bytes followed by 80 and zeros up to 16 bytes; decryption gives back this
		// padded block, not just the three bytes.
		byte[] padded = hex("01020380000000000000000000000000");
		BlockCipher cbc = CBCBlockCipher.newInstance(new SM4Engine());
		cbc.init(true, new ParametersWithIV(new KeyParameter(standard), iv));
		byte[] expected = new byte[16];
		cbc.processBlock(padded, 0, expected, 0);
		byte[] encrypted = api.UCard_3DES_SM4_AESSymmetric(1, hex("010203"), iv, 0, 1, 1);
		assertArrayEquals(expected, encrypted);
		assertArrayEquals(padded, api.UCard_3DES_SM4_AESSymmetric(1, encrypted, iv, 1, 1, 1));
	}

	@Test
	public void privateKeysReadBackWhole() {
		// A 256-byte exponent at index 1 crosses in two 128-byte packets, the 128-byte one at
		// index 4 in one, and an SM2 private value is 32 bytes.
		byte[] exponent = bytes(256, 1);
		assertTrue(api.UCard_ImportPriKey(0, 1, exponent));
		assertArrayEquals(exponent, api.UCard_GetPriKeyInfo(0, 1));
		byte[] shortExponent = bytes(128, 4);
		assertTrue(api.UCard_ImportPriKey(0, 4, shortExponent));
		assertArrayEquals(shortExponent, api.UCard_GetPriKeyInfo(0, 4));
		byte[] sm2 = bytes(32, 5);
		assertTrue(api.UCard_ImportPriKey(1, 1, sm2));
		assertArrayEquals(sm2, api.UCard_GetPriKeyInfo(1, 1));
	}

	@Test
	public void generatedKeyPairsSignAndVerify() {
		byte[] value = bytes(128, 14);
		// A zero first byte keeps the value below the generated modulus, whose top bit is set, so
		// signing loses nothing to reduction.
		value[0] = 0;
		assertTrue(api.UCard_GenerateKeyPair(0, 5));
		assertEquals(128, api.UCard_GetPubKeyInfo(0, 5).length);
		byte[] signature = api.UCard_PriKeySignature(0, 5, value);
		assertTrue(api.UCard_PubKey_VerifySignature(0, 5, value, signature));

		byte[] hash = bytes(32, 15);
		assertTrue(api.UCard_GenerateKeyPair(1, 3));
		// SM2 public keys are X then Y, 64 bytes, and signatures are r then s, 64 bytes.
		assertEquals(64, api.UCard_GetPubKeyInfo(1, 3).length);
		signature = api.UCard_PriKeySignature(1, 3, hash);
		assertEquals(64, signature.length);
		assertTrue(api.UCard_PubKey_VerifySignature(1, 3, hash, signature));
	}

	@Test
	public void rsaOperationsFollowTheKey() throws Exception {
		java.security.KeyPair pair = importRsa(3);
		BigInteger n = ((RSAPublicKey) pair.getPublic()).getModulus();
		assertArrayEquals(BigIntegers.asUnsignedByteArray(256, n), api.UCard_GetPubKeyInfo(0, 3));
		byte[] message = bytes(256, 16);
		message[0] = 0;
		byte[] encrypted = api.UCard_PubKeyOperation(0, 3, message);
		// The card always uses public exponent 65537, so the result is computed here from the
		// modulus alone.
		assertArrayEquals(BigIntegers.asUnsignedByteArray(256, new BigInteger(1, message).modPow(BigInteger.valueOf(65537), n)), encrypted);
		// The result stays in the card's buffer and reads back equal to what the operation
		// returned.
		assertArrayEquals(encrypted, api.UCard_GetRSABuff(2));
		assertArrayEquals(message, api.UCard_PriKeyOperation(0, 3, encrypted));
	}

	@Test
	public void sm2EncryptionOpensWithThePrivateKey() throws Exception {
		BigInteger d = importSm2(2);
		byte[] point = SM2.getG().multiply(d).normalize().getEncoded(false);
		assertArrayEquals(Arrays.copyOfRange(point, 1, 65), api.UCard_GetPubKeyInfo(1, 2));
		byte[] data = bytes(20, 17);
		byte[] encrypted = api.UCard_PubKeyOperation(1, 2, data);
		// C1 as X and Y (64 bytes), the 32-byte C3 hash and 20 bytes of C2; the card's leading
		// length byte is not part of the result.
		assertEquals(64 + 32 + 20, encrypted.length);
		SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
		engine.init(false, new ECPrivateKeyParameters(d, SM2));
		// Bouncy Castle expects C1 in uncompressed form, so the 04 marker is put back in front.
		byte[] c = new byte[encrypted.length + 1];
		c[0] = 4;
		System.arraycopy(encrypted, 0, c, 1, encrypted.length);
		assertArrayEquals(data, engine.processBlock(c, 0, c.length));
		assertArrayEquals(data, api.UCard_PriKeyOperation(1, 2, encrypted));
		byte[] longData = bytes(128, 18);
		byte[] longEncrypted = api.UCard_PubKeyOperation(1, 2, longData);
		// 64 + 32 + 128 = 224 bytes, more than one 128-byte packet, so decryption sends the
		// ciphertext in two packets.
		assertEquals(224, longEncrypted.length);
		assertArrayEquals(longData, api.UCard_PriKeyOperation(1, 2, longEncrypted));
	}

	@Test
	public void sm3MatchesTheDigestInOneAndTwoPackets() throws Exception {
		byte[] shortData = bytes(10, 19);
		// 10 bytes fit in one packet; 200 bytes take two, since the card hashes at most 128 bytes
		// a packet.
		assertArrayEquals(sm3(shortData), api.UCard_SM3(shortData));
		byte[] longData = bytes(200, 20);
		assertArrayEquals(sm3(longData), api.UCard_SM3(longData));
	}

	@Test
	public void sha256GivesTheStandardDigest() {
		// The expected value is the SHA-256 digest of the three bytes of "abc".
		assertArrayEquals(hex("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD"), api.UCard_SHA256("abc".getBytes()));
	}

	@Test
	public void userDataReadsBackUpToTheLength() {
		byte[] data = bytes(5, 21);
		assertTrue(api.UCard_ImportUserData(5, data));
		// Asking for more than is stored gives only the 5 stored bytes; asking for 3 gives the
		// first 3.
		assertArrayEquals(data, api.UCard_ExportUserData(128));
		assertArrayEquals(Arrays.copyOf(data, 3), api.UCard_ExportUserData(3));
	}

	@Test
	public void jobsOnACardNotOpenedAnswerTheirFailureValue() {
		// Never opened, so every job answers its failure value: the empty string for text, null
		// for bytes, false for yes-or-no jobs.
		UcardAPI closed = new UcardAPI(RuntimeEnvironment.getApplication());
		assertEquals("", closed.UCard_ReadSDSN());
		assertEquals("", closed.UCard_GetRnd(8));
		assertNull(closed.UCard_GetFirmware());
		assertNull(closed.UCard_3DES_SM4_AESExportKey(1, 1));
		assertNull(closed.UCard_SM3(bytes(10, 0)));
		assertFalse(closed.UCard_Login(SuperSimCard.FIRST_PIN));
		assertFalse(closed.UCard_ImportUserData(5, bytes(5, 0)));
	}

	private static void assertNothingSent(Runnable job) {
		// The log is cleared first so that only this job's lines are checked; any line under the
		// UCARD tag that begins with writeCMDSmall fails it.
		ShadowLog.clear();
		job.run();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UCARD")) {
			assertFalse(item.msg, item.msg.startsWith("writeCMDSmall"));
		}
	}

	@Test
	public void outOfRangeInputIsRefusedBeforeItIsSent() {
		// Each argument lies just outside its range: 129 bytes where 128 is the most, key index 0
		// or one past the highest, a 15-byte key, a 31-byte hash, or 257 bytes where two packets
		// hold 256.
		assertNothingSent(() -> assertEquals("", api.UCard_GetRnd(129)));
		assertNothingSent(() -> assertNull(api.UCard_3DES_SM4_AESExportKey(1, 0)));
		assertNothingSent(() -> assertFalse(api.UCard_3DES_SM4_AESCreateKey(2, 4)));
		assertNothingSent(() -> assertFalse(api.UCard_3DES_SM4_AESImportKey(bytes(15, 0), 0, 1)));
		assertNothingSent(() -> assertNull(api.UCard_GetPriKeyInfo(0, 7)));
		assertNothingSent(() -> assertFalse(api.UCard_ImportPubKey(0, 4, bytes(256, 0))));
		assertNothingSent(() -> assertNull(api.UCard_PubKeyOperation(1, 4, bytes(16, 0))));
		assertNothingSent(() -> assertNull(api.UCard_SM4Symmetric(1, bytes(129, 0), null, 0, 0)));
		assertNothingSent(() -> assertNull(api.UCard_3DES_SM4_AESSymmetric(1, bytes(129, 0), null, 0, 0, 0)));
		assertNothingSent(() -> assertNull(api.UCard_SM3(bytes(257, 0))));
		assertNothingSent(() -> assertNull(api.UCard_PriKeySignature(1, 1, bytes(31, 0))));
		assertNothingSent(() -> assertFalse(api.UCard_ImportUserData(5, bytes(129, 0))));
	}

	@Test
	public void aFailingCardAnswerFailsTheJob() throws Exception {
		importSm2(1);
		// 120 random bytes are not a valid SM2 ciphertext, so the card's decryption throws, it
		// answers a failure flag and the job gives null.
		assertNull(api.UCard_PriKeyOperation(1, 1, bytes(120, 22)));
		byte[] hash = bytes(32, 24);
		byte[] signature = api.UCard_PriKeySignature(1, 1, hash);
		// A changed signature or a changed hash must both fail verification.
		assertFalse(api.UCard_PubKey_VerifySignature(1, 1, hash, changed(signature)));
		assertFalse(api.UCard_PubKey_VerifySignature(1, 1, changed(hash), signature));
		importRsa(4);
		byte[] value = bytes(128, 23);
		value[0] = 0;
		signature = api.UCard_PriKeySignature(0, 4, value);
		assertTrue(api.UCard_PubKey_VerifySignature(0, 4, value, signature));
		assertFalse(api.UCard_PubKey_VerifySignature(0, 4, value, changed(signature)));
	}

	/** Puts the SuperSIMController into the api in place of the one that it built. */
	private void use(SuperSIMController device) throws Exception {
		// Found by name, so renaming UcardAPI's device field breaks every test that calls use.
		Field field = UcardAPI.class.getDeclaredField("device");
		field.setAccessible(true);
		field.set(api, device);
	}

	/** Puts in a SuperSIMController that loses the card's answer to the given read (counted from 1), as a failing channel would. */
	private void loseAnswer(int lost) throws Exception {
		SuperSIMController device = new SuperSIMController(RuntimeEnvironment.getApplication()) {
			// The counter starts at zero in each new controller, so every job needs its own
			// loseAnswer call before it.
			private int reads;

			@Override
			public String readCMD() {
				String answer = super.readCMD();
				// Example: with lost 2 the first read is passed on, the second returns null and
				// later reads are passed on.
				return ++reads == lost ? null : answer;
			}
		};
		// Picks a channel before the controller goes in, the same pair of calls the hang test
		// makes.
		device.ChannelFilter(0);
		device.findNextChannel_Filter();
		use(device);
	}

	@Test
	public void aLostAnswerFailsTheJob() throws Exception {
		byte[] data = bytes(16, 25);
		assertTrue(api.UCard_3DES_SM4_AESImportKey(bytes(16, 26), 0, 1));
		assertTrue(api.UCard_3DES_SM4_AESImportKey(bytes(16, 26), 1, 1));
		byte[] modulus = bytes(256, 27);
		// Setting the top bit makes a full 2048-bit modulus, so the message with a zero first byte
		// lies below it.
		modulus[0] |= (byte) 0x80;
		byte[] exponent = bytes(256, 28);
		assertTrue(api.UCard_ImportPubKey(0, 2, modulus));
		assertTrue(api.UCard_ImportPriKey(0, 2, exponent));
		byte[] message = bytes(256, 29);
		message[0] = 0;
		importSm2(3);
		// All keys and the SM2 ciphertext are made before any answer is lost, so each failure
		// below comes only from the lost read.
		byte[] sm2Cipher = api.UCard_PubKeyOperation(1, 3, bytes(128, 30));
		// The answer to the second packet carries the result.
		loseAnswer(2);
		assertNull(api.UCard_3DES_SM4_AESSymmetric(1, data, null, 0, 0, 0));
		loseAnswer(2);
		assertNull(api.UCard_SM4Symmetric(1, data, null, 0, 0));
		loseAnswer(2);
		assertNull(api.UCard_PriKeyOperation(1, 3, sm2Cipher));
		loseAnswer(2);
		assertNull(api.UCard_SM3(data));
		// The answer to the first packet.
		loseAnswer(1);
		// A 256-byte modulus takes two packets; losing the answer to the first must fail the job
		// even though the second packet would succeed.
		assertFalse(api.UCard_ImportPubKey(0, 2, modulus));
		loseAnswer(1);
		assertFalse(api.UCard_ImportPriKey(0, 2, exponent));
		loseAnswer(1);
		assertNull(api.UCard_PubKeyOperation(0, 2, message));
		loseAnswer(1);
		assertNull(api.UCard_PriKeyOperation(0, 2, message));
	}

	/** A channel that hangs on each write, or that takes a write only in the plain-string mode. */
	private static class TestChannel implements SIMHelperIntefaces {
		private final boolean hangs;
		/**
		 * Records every write, retries included, so a test can see what was sent and in which
		 * order.
		 */
		private final List<String> sent = new ArrayList<>();
		private int asciiOrHex;

		TestChannel(boolean hangs) {
			this.hangs = hangs;
		}

		@Override
		public boolean writeCMDSmall(String pData) {
			sent.add(pData);
			try {
				// A one-minute sleep stands for a write that never returns; an interrupt ends it
				// as a failed write.
				if (hangs) Thread.sleep(60000);
			} catch (InterruptedException e) {
				return false;
			}
			// A write succeeds only in mode 1, so the first write in the default mode 0 fails.
			return asciiOrHex == 1;
		}

		@Override public SIMHelperIntefaces initSIMHelper() { return this; }
		@Override public SIMHelperIntefaces initSIMHelper2() { return this; }
		@Override public int getasciiOrHex() { return asciiOrHex; }
		@Override public void setasciiOrHex(int asciiOrHex) { this.asciiOrHex = asciiOrHex; }
		@Override public boolean isSupport() { return true; }
		@Override public boolean hasPermissionProblem() { return false; }
		@Override public boolean hasCard() { return true; }
		@Override public String readCMD() { return null; }
		@Override public void close() { }
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aChannelThatHangsGivesWayToTheNext() throws Exception {
		SuperSIMController device = new SuperSIMController(RuntimeEnvironment.getApplication());
		device.ChannelFilter(0);
		Field filter = SuperSIMController.class.getDeclaredField("mLists_filter");
		filter.setAccessible(true);
		((List<SIMHelperIntefaces>) filter.get(device)).add(0, new TestChannel(true));
		device.findNextChannel_Filter();
		// The short timeout abandons the hanging write, and the serial read must then succeed over
		// the next channel.
		device.setTIMEOUT_TIME(1);
		use(device);
		assertEquals(SuperSimCard.SERIAL, api.UCard_ReadSDSN());
	}

	@Test
	public void theContactBookRetrySendsTheCurrentCommand() {
		SuperSIMController device = new SuperSIMController(RuntimeEnvironment.getApplication());
		TestChannel channel = new TestChannel(false);
		device.setChannel(channel);
		// The contact-book channel type, the one whose writes are retried.
		device.setChannelType("通信录");
		assertTrue(device.writeCMDSmall("1002"));
		// The first write fails in mode 0 and the retry succeeds, so the mode was switched to 1
		// between them and both sends carry the same command "1002".
		assertEquals(Arrays.asList("1002", "1002"), channel.sent);
	}

	/** A SIM whose message store holds one message. */
	@Implements(SmsManager.class)
	public static class ShadowSimWithAMessage {
		@Implementation
		protected ArrayList<SmsMessage> getAllMessagesFromIcc() {
			// Only the list's size of one matters; the entry itself is null.
			return new ArrayList<>(Collections.singletonList(null));
		}
	}

	@Test
	@Config(shadows = ShadowSimWithAMessage.class)
	public void readingTheSimsMessagesClearsThePermissionProblem() {
		// A fresh controller with no channel is enough, since only the SMS helper's own read is
		// exercised.
		SmsSimHelper sms = new SmsSimHelper(new SuperSIMController(RuntimeEnvironment.getApplication()), RuntimeEnvironment.getApplication());
		sms.initSIMHelper();
		sms.readCMD();
		assertFalse(sms.hasPermissionProblem());
	}
}
