/*
 * Stand-in for the Open Mobile API's SEService (org.simalliance.openmobileapi), which no registry
 * serves: only the members that the library calls. It connects at once to one reader, "SIM1",
 * holding the stand-in card standin.SuperSimCard.
 */
package org.simalliance.openmobileapi;

import android.content.Context;

public class SEService {

	public interface CallBack {
		void serviceConnected(SEService service);
	}

	private boolean mConnected = true;

	private final Reader[] mReaders = { new Reader(this) };

	public SEService(Context context, CallBack listener) {
		listener.serviceConnected(this);
	}

	public boolean isConnected() {
		return mConnected;
	}

	public Reader[] getReaders() {
		checkConnected();
		return mReaders.clone();
	}

	public void shutdown() {
		mConnected = false;
	}

	void checkConnected() {
		if (!mConnected) {
			throw new IllegalStateException("service not connected");
		}
	}
}
