package com.calnelia.ucardapp.b.b;

import android.content.Context;

import com.calnelia.ucardapp.b.SIMHelperIntefaces;
import com.calnelia.ucardapp.b.SuperSIMController;

/**
 * The last channel of SuperSIMController's list, taken when no other one initialises: it returns
 * itself, writes fail and reads give null, so SuperSIMController ends cleanly.
 */
public class FallbackHelper extends UnsupportedHelper {

	public FallbackHelper(SuperSIMController global, Context context) {
		super(global, context);
	}

	@Override
	public SIMHelperIntefaces initSIMHelper() {
		return this;
	}
}
