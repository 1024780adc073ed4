/*
 * Stand-in for the Open Mobile API's Channel (org.simalliance.openmobileapi): hands each APDU to
 * the stand-in card.
 */
package org.simalliance.openmobileapi;

import standin.SuperSimCard;

public class Channel {

	private final SEService mService;

	private boolean mClosed = false;

	Channel(SEService service) {
		mService = service;
	}

	public byte[] transmit(byte[] command) {
		mService.checkConnected();
		if (mClosed) {
			throw new IllegalStateException("channel closed");
		}
		return SuperSimCard.get().transmit(command);
	}

	public void close() {
		mClosed = true;
	}
}
