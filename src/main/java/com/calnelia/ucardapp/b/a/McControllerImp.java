/*
 * Reflection proxy type whose nested Imp interface yields an instance and card objects.
 */
package com.calnelia.ucardapp.b.a;

import com.calnelia.ucardapp.b.d.RefProxy;

public class McControllerImp extends RefProxy {

	public static interface Imp
	{
		Object getInstance();
		Object[] getUiccCards();
	}
}
