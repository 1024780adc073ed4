/*
 * Gives every channel call a failure or no-op result. Both inits return null, the checks return
 * false, reads return null and the encoding is -1. SuperSIMController's list walks check isSupport
 * first, so they pass over it.
 */
package com.calnelia.ucardapp.b.b;

import android.content.Context;

import com.calnelia.ucardapp.b.SIMHelperIntefaces;
import com.calnelia.ucardapp.b.SuperSIMController;

/**
 * A channel with no phone API behind it: it reports no support and does not initialise.
 */
public class UnsupportedHelper implements SIMHelperIntefaces {

	public UnsupportedHelper(SuperSIMController global, Context context) {
	}

	@Override
	public SIMHelperIntefaces initSIMHelper() {
		// FallbackHelper overrides only this method, returning itself, and inherits the rest.
		return null;
	}

	@Override
	public SIMHelperIntefaces initSIMHelper2() {
		return null;
	}

	@Override
	public int getasciiOrHex() {
		return -1;
	}

	@Override
	public void setasciiOrHex(int asciiOrHex) {
	}

	@Override
	public boolean isSupport() {
		return false;
	}

	@Override
	public boolean hasPermissionProblem() {
		return false;
	}

	@Override
	public boolean hasCard() {
		return false;
	}

	@Override
	public String readCMD() {
		return null;
	}

	@Override
	public boolean writeCMDSmall(String pData) {
		return false;
	}

	@Override
	public void close() {
	}
}
