/*
 * Each call looks up a method by name and parameter types on cls and invokes it on the
 * TELEPHONY_SERVICE system service. mSim1ID picks the overload and, when it is not -1, becomes the
 * first argument.
 */
package com.calnelia.ucardapp.b.a;

import android.content.Context;

/**
 * Reaches TelephonyManager's logical channel methods by reflection. While the SIM id is not -1,
 * the forms that take a subscription id first are used.
 */
public class TelephonyManagerImp {

	private Object mManager = null;

	private Class<?> mClass = null;

	/**
	 * Starts at 0, so the subscription forms are used until setmSim1ID(-1) is called.
	 */
	private int mSim1ID = 0;

	public TelephonyManagerImp(Context context, Class<?> cls) {
		this.mClass = cls;
		this.mManager = context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public int getmSim1ID() {
		return mSim1ID;
	}

	public void setmSim1ID(int mSim1ID) {
		this.mSim1ID = mSim1ID;
	}

	/**
	 * The IccOpenLogicalChannelResponse, or null.
	 */
	public Object iccOpenLogicalChannel(String aid) throws Exception {
		if (mSim1ID == -1) {
			return call("iccOpenLogicalChannel", new Class<?>[] { String.class }, aid);
		}
		// A fixed 0 fills the last int parameter of this overload.
		return call("iccOpenLogicalChannel", new Class<?>[] { int.class, String.class, int.class }, mSim1ID, aid, 0);
	}

	public String iccTransmitApduLogicalChannel(int channel, int cla, int instruction, int p1, int p2, int p3,
			String data) throws Exception {
		// A short name for the six or seven int parameter types below.
		Class<?> i = int.class;
		if (mSim1ID == -1) {
			return (String) call("iccTransmitApduLogicalChannel", new Class<?>[] { i, i, i, i, i, i, String.class },
					channel, cla, instruction, p1, p2, p3, data);
		}
		return (String) call("iccTransmitApduLogicalChannel", new Class<?>[] { i, i, i, i, i, i, i, String.class },
				mSim1ID, channel, cla, instruction, p1, p2, p3, data);
	}

	public boolean iccCloseLogicalChannel(int channel) throws Exception {
		if (mSim1ID == -1) {
			return (Boolean) call("iccCloseLogicalChannel", new Class<?>[] { int.class }, channel);
		}
		return (Boolean) call("iccCloseLogicalChannel", new Class<?>[] { int.class, int.class }, mSim1ID, channel);
	}

	private Object call(String name, Class<?>[] types, Object... args) throws Exception {
		// getMethod finds only public methods. A missing overload throws NoSuchMethodException,
		// and an error inside the method arrives wrapped in InvocationTargetException.
		return mClass.getMethod(name, types).invoke(mManager, args);
	}
}
