/*
 * Runs the card calls once under Robolectric, in a fixed order: open the device, read the serial
 * and 8 random bytes, log in with a PIN, create a key, encrypt one block and decrypt the result,
 * then close.
 */
package com.calnelia.ucardapp;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part: open the card, read it, log in, make an SM4 key and use it, close.
 * Run with: mvn -B test -Dtest=UcardExample
 */
@RunWith(RobolectricTestRunner.class)
public class UcardExample {

	@Test
	public void run() {
		Context context = RuntimeEnvironment.getApplication();
		UcardAPI card = new UcardAPI(context);
		System.out.println("open: " + card.UCard_OpenDev());
		System.out.println("serial: " + card.UCard_ReadSDSN());
		System.out.println("random: " + card.UCard_GetRnd(8));
		System.out.println("login with 123456: " + card.UCard_Login("123456"));
		System.out.println("SM4 key at 1: " + card.UCard_3DES_SM4_AESCreateKey(1, 1));
		// Thirty-two hex digits become 16 bytes, because hexToBytes reads two digits for each
		// byte.
		byte[] data = FileManager.hexToBytes("00112233445566778899AABBCCDDEEFF");
		byte[] cipher = card.UCard_3DES_SM4_AESSymmetric(1, data, null, 0, 1, 1);
		System.out.println("SM4 CBC encrypt " + FileManager.bytesToHex(data) + ": " + FileManager.bytesToHex(cipher));
		// The arguments match the encrypt call except the fourth, which is 0 there and 1 here. The
		// cipher from the encrypt call goes in as the data.
		byte[] plain = card.UCard_3DES_SM4_AESSymmetric(1, cipher, null, 1, 1, 1);
		System.out.println("SM4 CBC decrypt: " + FileManager.bytesToHex(plain));
		// Close comes last, after every card call.
		card.UCard_CloseDev();
		System.out.println("closed");
	}
}
