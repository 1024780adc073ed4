package com.calnelia.ucardapp.b.b;

import android.content.Context;

import com.calnelia.ucardapp.b.SIMHelperIntefaces;
import com.calnelia.ucardapp.b.g;

/**
 * The last channel of g's list, taken when no other one initialises: it returns itself, writes
 * fail and reads give null, so g ends cleanly.
 */
public class FallbackHelper extends UnsupportedHelper {

	public FallbackHelper(g global, Context context) {
		super(global, context);
	}

	@Override
	public SIMHelperIntefaces initSIMHelper() {
		return this;
	}
}
