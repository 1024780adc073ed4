/*
 * Loads the class by name, takes the object its static getDefault returns, and lets Imp's three
 * calls reach that object through RefProxy. Without the class, construction throws.
 */
package com.calnelia.ucardapp.b.b;

import android.content.Context;
import android.telephony.SmsMessage;

import com.calnelia.ucardapp.b.d.RefProxy;

import java.util.ArrayList;

/**
 * android.telephony.MSimSmsManager of multi-SIM phones, reached by reflection.
 */
public class MSimSmsManagerImp extends RefProxy<MSimSmsManagerImp.Imp> {

	public static interface Imp
	{
		int getPreferredSmsSubscription();
		ArrayList<SmsMessage> getAllMessagesFromIcc(int subscription);
		boolean updateMessageOnIcc(int messageIndex, int newStatus, byte[] pdu, int subscription);
	}

	public MSimSmsManagerImp(Context context) throws Exception {
		this(Class.forName("android.telephony.MSimSmsManager"));
	}

	private MSimSmsManagerImp(Class<?> cls) throws Exception {
		// invoke(null) works because getDefault is static.
		super(Imp.class, cls, cls.getMethod("getDefault").invoke(null));
	}
}
