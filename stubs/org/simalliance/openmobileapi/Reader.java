/*
 * Stand-in for the Open Mobile API's Reader (org.simalliance.openmobileapi): the reader of the
 * stand-in card, which is always inserted.
 */
package org.simalliance.openmobileapi;

public class Reader {

	private final SEService mService;

	Reader(SEService service) {
		mService = service;
	}

	public boolean isSecureElementPresent() {
		return true;
	}

	public Session openSession() {
		mService.checkConnected();
		return new Session(mService);
	}
}
