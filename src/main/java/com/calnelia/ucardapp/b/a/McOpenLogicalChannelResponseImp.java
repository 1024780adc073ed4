/*
 * Lets a logical channel response object be read through Imp's getStatus and getChannel, which are
 * looked up by reflection on the response's own class.
 */
package com.calnelia.ucardapp.b.a;

import android.content.Context;

import com.calnelia.ucardapp.b.d.RefProxy;

public class McOpenLogicalChannelResponseImp extends RefProxy<McOpenLogicalChannelResponseImp.Imp> {

	public static interface Imp
	{
		int getStatus();
		int getChannel();
	}

	public McOpenLogicalChannelResponseImp(Context context, Object response) {
		super(Imp.class, response.getClass(), response);
	}
}
