/*
 * Stand-in for the Open Mobile API's Session (org.simalliance.openmobileapi): a logical channel
 * opens only on the stand-in card's applet.
 */
package org.simalliance.openmobileapi;

import java.util.Arrays;
import java.util.NoSuchElementException;

import standin.SuperSimCard;

public class Session {

	private final SEService mService;

	Session(SEService service) {
		mService = service;
	}

	public Channel openLogicalChannel(byte[] aid) {
		mService.checkConnected();
		if (!Arrays.equals(aid, SuperSimCard.AID)) {
			throw new NoSuchElementException("no applet with this AID");
		}
		return new Channel(mService);
	}
}
