/*
 * Contract for a SIM command channel: set-up, support and card checks, writing hex commands,
 * reading replies back, and the phone-book encoding mode.
 */
package com.calnelia.ucardapp.b;

public interface SIMHelperIntefaces {
	SIMHelperIntefaces initSIMHelper();
	SIMHelperIntefaces initSIMHelper2();
	
    int getasciiOrHex();
	void setasciiOrHex(int asciiOrHex);

    boolean isSupport();
    boolean hasPermissionProblem();


    boolean hasCard();
    String readCMD();
    boolean writeCMDSmall(String pData);
    void close();
}
