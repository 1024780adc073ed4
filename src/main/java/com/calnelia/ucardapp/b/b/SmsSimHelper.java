/*
 * Exchanges hex command strings with a SIM card by writing a framed record into the card's SMS
 * storage and reading the first stored message back as hex. If every SMS write fails, it falls
 * back to writing phone-book (ADN) entries through a content provider. One of the init methods
 * must run first: it creates the multi-SIM SMS manager and picks the subscription. hasCard chains
 * a write of "1002" with readCMD and checks the reply. Calls share mSubID, isMsm, slot and
 * asciiOrHex, and writeCMDSmall can change these as a side effect.
 */
package com.calnelia.ucardapp.b.b;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.telephony.SmsMessage;

import com.calnelia.ucardapp.FileManager;
import com.calnelia.ucardapp.b.SIMHelperIntefaces;
import com.calnelia.ucardapp.b.d.RefUtil;
import com.calnelia.ucardapp.b.SuperSIMController;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;

public class SmsSimHelper implements SIMHelperIntefaces{
	private String DEBUGTAG = "ucard";

	private MSimSmsManagerImp mSmsManager = null;
	private Context mMainActivity = null;
	private SuperSIMController mCore = null;
	/**
	 * Stays true while SMS writes are used; writeCMDSmall clears it after all retries fail, so
	 * later calls go straight to the phone-book path.
	 */
	private boolean isMsm = true;
	/**
	 * Subscription index passed to every SMS-on-SIM call; the write retry loop may reset it to 0.
	 */
	private int mSubID = 0;
	/**
	 * Set to 1 by initSIMHelper and 2 by initSIMHelper2; when 2, writeCMDSmall returns false
	 * instead of falling back to phone-book writes.
	 */
	private int slot = 0;//卡槽号
	/**
	 * Not touched by the getter or setter below; writeCMDSmall switches it to 1 and resets it to 0
	 * only when the encoded string contains "0000".
	 */
	public int asciiOrHex = 0;//0-Hex;1-Ascii
	
	private void appendSMS(String str){
		RefUtil.d(str);
	}
	
	private void appendADN(String str){
		RefUtil.d(str);
	}
	
	/**
	 * Always returns -1, whatever the field holds.
	 */
	public int getasciiOrHex(){
		return -1;
	}
	
	/**
	 * Has no effect on the field.
	 */
	public void setasciiOrHex(int asciiOrHex){
		
	}
	
	/**
	 * Same setup as initSIMHelper, but on a two-phone device the preferred subscription is flipped
	 * to the other card, e.g. 1 becomes (1+1)%2 = 0. Any exception from the reflective lookups is
	 * logged and yields null.
	 */
	public SIMHelperIntefaces initSIMHelper2(){
    	try {
    		this.mSmsManager= new MSimSmsManagerImp(mMainActivity);
			if(this.mSmsManager == null){
				return null;
			}
			this.isMsm = true;
			mSubID = this.mSmsManager.getImp().getPreferredSmsSubscription();	
			Class<?> MSimTelephonyManagerClass = Class.forName("android.telephony.MSimTelephonyManager");
			Method getDefaultMethod = MSimTelephonyManagerClass.getMethod("getDefault");
			Object MSimTelephonyManagerObject = getDefaultMethod.invoke(null);
			Method getPhoneCountMethod = null;
			try{
				getPhoneCountMethod = MSimTelephonyManagerClass.getMethod("getPhoneCount");
			}
			catch(NoSuchMethodException e){
				
			}
			int getPhoneCount = (Integer)getPhoneCountMethod.invoke(MSimTelephonyManagerObject);
			if (getPhoneCount == 2) {//双卡时切换到另一张卡
				mSubID = (mSubID + 1)%2;
			}
    	} catch (Exception e) {
    		mCore.appendDebug("MSim " + RefUtil.getExceptionCause(e));
    		return null;
		}

		// The channel type and slot are set only after setup succeeded.
		this.mCore.setChannelType("短信");
		slot = 2;
		return this;
    }
	
	/**
	 * Uses the preferred SMS subscription as is, and sets slot 1 so phone-book fallback stays
	 * allowed.
	 */
	public SIMHelperIntefaces initSIMHelper(){
    	try {
    		this.mSmsManager= new MSimSmsManagerImp(mMainActivity);
			if(this.mSmsManager == null){
				return null;
			}
			this.isMsm = true;
			mSubID = this.mSmsManager.getImp().getPreferredSmsSubscription();	
    	} catch (Exception e) {
    		mCore.appendDebug("MSim " + RefUtil.getExceptionCause(e));
    		return null;
		}
		this.mCore.setChannelType("短信");
		slot = 1;
		return this;
    }
	

	public SmsSimHelper(SuperSIMController core, Context mainActivity) {
		this.mMainActivity = mainActivity;
		this.mCore = core;
	}
	
	/**
	 * Reads the SIM messages first as an access check: an exception or null list sets the
	 * permission flag and returns false. It then sends the probe "1002" and parses the reply.
	 */
	public boolean hasCard(){
		ArrayList<SmsMessage> messages = null;
		try {
			messages = this.mSmsManager.getImp().getAllMessagesFromIcc(mSubID);
		} catch (Exception e) {
        	mCore.appendDebug("MSim hasCard " + RefUtil.getExceptionCause(e));
        	hasPermissionProblem = true;
			return false;
		}
		if(null== messages){
			hasPermissionProblem = true;
			return false;
		}
		
		if (!writeCMDSmall("1002")) {
			return false;
		}
		
		String r = readCMD();
		if(null == r){
			return false;
		}
		r = r.toLowerCase();
		if(!r.contains("fefef8")){
			return false;
		}
		
		if(r.indexOf("fefef8")>= 0){
			// Skips "fefef8" plus two more bytes (10 hex characters), so the next two characters
			// are the length byte. Example: "fefef80101031002012a…" leaves "031002012a…", len is
			// 3, and the next 6 characters "100201" give true.
			r = r.substring(r.indexOf("fefef8") + 10);
			int len = FileManager.hexToInt(r.substring(0, 2), 0);
			if(len == 0){
				return false;
			}
			if(r.substring(2, 2 + 2 * len).startsWith("100201"))
			{
				return true;
			}
		}

		return false;
	}
	
	
	/**
	 * Turns the hex into bytes and hands them to the manager's updateMessageOnIcc with 1, 2 and
	 * the current subscription; the result is whatever the manager reports.
	 */
	private boolean writeCMDraw(String r){
		byte[] raw = FileManager.hexToBytes(r);

		appendSMS("MSim updateMessageOnIcc begin"  );
		return mSmsManager.getImp().updateMessageOnIcc(1, 2, raw, mSubID);
	}
	
	/**
	 * Pads odd input with 'f' and prefixes FE FE FE F8 plus a length byte. Example: "123" becomes
	 * "123f", giving FE FE FE F8 02 12 3F.
	 */
	public byte[] packageCMD(String cmd){
		if(cmd.length() % 2 == 1){
			cmd += "f";
		}
		byte[] arr = FileManager.hexToBytes(cmd);
		byte[] ret = new byte[arr.length + 5];
		ret[0] = (byte)0xFE;
		ret[1] = (byte)0xFE;
		ret[2] = (byte)0xFE;
		ret[3] = (byte)0xF8;
		ret[4] = (byte)arr.length;
		for (int i = 0; i < arr.length; i++) {
			ret[i + 5] = arr[i];
		}
		return ret;
	}
	/**
	 * Returns "" when nothing can be read. An exception, a null list or an empty list also sets
	 * the permission flag; a null first message does not.
	 */
	public String readCMD(){
		String r = "";
		appendSMS("MSim readCMD" );
		ArrayList<SmsMessage> messages = null;
		try {
			appendSMS("MSim readCMD begin"  );
			messages = this.mSmsManager.getImp().getAllMessagesFromIcc(mSubID);
			appendSMS("MSim readCMD end"  );
		} catch (Exception e) {
        	mCore.appendDebug("ConStellationV hasCard " + RefUtil.getExceptionCause(e));
        	hasPermissionProblem = true;
			return "";
		}
		if(null == messages){
			//无数据
			appendSMS("readCMD messages == null" );
			hasPermissionProblem = true;
			return "";
		}
		if(messages.size() ==0){
			//无数据
			appendSMS("readCMD messages.size() == 0");
			hasPermissionProblem = true;
			return "";
		}
		SmsMessage message = messages.get(0);
		
		if(null == message){
			//无数据
			appendSMS("readCMD message == null" );
			return "";
		}
		
		byte[] data = myGetPDU(message);
		if(null != data){
			r = FileManager.bytesToHex(data);
		}
		
		appendSMS("readCMD message.getPdu" + r );
		return r;
	}
	
	/**
	 * Uses the raw PDU when present. Otherwise it reads the user data as a signed big-endian
	 * integer, shifts it left by 3 bits and re-serializes it, e.g. {0x01} becomes {0x08}.
	 */
	private byte[] myGetPDU(SmsMessage message){
		if(message == null){
			return null;
		}
		byte[] data = message.getPdu();
		if(null != data){
			return data;
		}
		else{
			byte[] udata = message.getUserData();
			BigInteger a = new BigInteger(udata);
			a = a.shiftLeft(3);
			return a.toByteArray();
		}
	}
	
	/**
	 * Rejects null or empty input, pads odd length with 'f' and caps the payload at 200 bytes (400
	 * hex characters).
	 */
	public boolean writeCMDSmall(String r){
		if(r == null){
			return false;
		}
		if(r.length() ==0){
			return false;
		}
		if(r.length() % 2 == 1){
			r += "f";
		}
		if(r.length() /2 > 200){
			return false;
		}
		
		if(this.isMsm){
			appendSMS("writeCMDSmall isMsm " + mSubID);
			int i = 3;
			// The frame is "FEFEF80101", the byte count from FileManager.IntToByteOneHex, then the
			// data. This is the layout hasCard parses.
			String valueTemp = "FEFEF80101" + FileManager.IntToByteOneHex(r.length() / 2) + r;
			boolean result = false;
			appendSMS("Msim writeCMDSmall isMsm " + mSubID  +"begin");
			result = writeCMDraw(valueTemp);
			appendSMS("Msim writeCMDSmall isMsm " + mSubID  +"end");
			if(result == false){
				// Starting from i = 3, this makes three more writes; the last one first resets
				// mSubID to 0. If that also fails, isMsm is cleared and control falls through to
				// the phone-book path.
				do{
					if(i == 1) mSubID = 0;
					if(i == 0){
						this.isMsm = false;
						break;
					}
					i--;
					appendSMS("Msim writeCMDSmall isMsm2 " + mSubID  +"begin");
					result = writeCMDraw(valueTemp);
				}while(result == false);
				if(result == true){
					appendSMS("Msim writeCMDSmall isMsm2 " + mSubID  +"end");
					return result;
				}
			}
			else{
				return result;
			}
		}
		if(slot == 2) return false;
		this.mCore.setChannelType("通信录");
		appendSMS("Msim writeCMDSmall isADN " + mSubID  +"begin");
		
		try{
			int hexLen = 0;
			int splitLen = 0;//每段长度：Hex方式19，ASCII方式40
			String hexStr = "";
			// The switch to ASCII persists for later calls unless reset after the write.
			if(r.contains("0000") || android.os.Build.BRAND.equalsIgnoreCase("samsung")){//数据含0000或三星手机时用ASCII方式传递
				asciiOrHex = 1;
			}
			
			// In hex mode the bytes become a UCS2 string cut into 19-character records, and hexLen
			// is the byte count. In ASCII mode the hex text itself is cut into 40-character
			// records, and hexLen is its length.
			if(asciiOrHex == 0){
				byte[] rawDataTemp = FileManager.hexToBytes(r);
				hexLen = rawDataTemp.length;
				hexStr = RefUtil.byte2UCS2(rawDataTemp);	
				splitLen = 19;
			}
			else{
				hexLen = r.length();
				hexStr = r;
				splitLen = 40;
			}
			
			// Ceiling division: for 90 characters and splitLen 40, n = (89/40)+1 = 3.
			int n = ((hexStr.length() - 1) / splitLen) + 1;
			if(n == 1){
				// The number field is "0001", "01", "08", then total and index "0101", a 4-digit
				// length and a 2-digit mode. For 2 bytes in hex mode: "000101080101000200".
				String cmdData = "0001" + "01" + "08" + "0101" + String.format("%04d", hexLen) + String.format("%02d", asciiOrHex);
				ContentValues values = new ContentValues();
				values.put("tag", hexStr);
				values.put("number", cmdData);
				
				boolean result = writeCMDSmallraw(values);
				// Only a "0000" in the data restores hex mode; a switch caused by the brand check
				// stays at ASCII.
				if(hexStr.contains("0000") && asciiOrHex == 1){//恢复默认的Hex方式
					asciiOrHex = 0;
				}

				return result;
			}
			else{
				// Records 1 to n-1 are full segments whose key carries total, index, length (38 in
				// hex mode, 40 in ASCII) and mode. The first failure returns false, and records
				// already written stay written.
				String preStr = "0001" +"01" + "08" + intToString(n);
				for(int i = 1; i < n; i++){
					String key = "";
					if(asciiOrHex == 0){
						key =  preStr + intToString(i) + String.format("%04d", splitLen * 2)+ String.format("%02d", asciiOrHex);
					}
					else{
						key =  preStr + intToString(i) + String.format("%04d", splitLen)+ String.format("%02d", asciiOrHex);
					}
				
					String data = hexStr.substring((i - 1) * splitLen, i * splitLen);
					ContentValues values = new ContentValues();
					values.put("tag", data);
					values.put("number", key);
					
					boolean result = writeCMDSmallraw(values);
					
					if(result == false){
						return false;
					}
				}
			}
			
			// The last record takes the remainder. Example in ASCII mode: 90 characters give
			// characters 80–89 and the number "00010108030300" + "0010" + "01".
			String key = hexStr.substring((n - 1) * splitLen);
			ContentValues values2 = new ContentValues();
			values2.put("tag", key);
			
			if(asciiOrHex == 0){
				if(hexLen % 2 > 0)
				values2.put("number", "0001" +"01" + "08" + intToString(n) +  intToString(n) + String.format("%04d", key.length() * 2 - 1)+ String.format("%02d", asciiOrHex));//字节数为奇数时最后一段长度减一
				else
				values2.put("number", "0001" +"01" + "08" + intToString(n) +  intToString(n) + String.format("%04d", key.length() * 2)+ String.format("%02d", asciiOrHex));
			}
			else{
				values2.put("number", "0001" +"01" + "08" + intToString(n) +  intToString(n) + String.format("%04d", key.length())+ String.format("%02d", asciiOrHex));
			}
			boolean result2 = writeCMDSmallraw(values2);
			if(hexStr.contains("0000") && asciiOrHex == 1){//恢复默认的Hex方式
				asciiOrHex = 0;
			}
			return result2;
		}catch(Exception e){
			return false;
		}
	}
	
	/**
	 * Example: 7 gives "07" and 123 gives "23", so counts above 99 wrap.
	 */
	private String intToString(int i){//取十位和个位两位数字
		return i / 10 % 10 + "" +  i % 10;	
	}
	
	
	
	public void close(){
		
	}

	/**
	 * Set by hasCard and readCMD when the SIM message list can't be read or is empty; nothing in
	 * this class resets it.
	 */
	private boolean hasPermissionProblem = false;
	public boolean hasPermissionProblem(){
		return this.hasPermissionProblem;
	}
	
	
	/**
	 * Queries the SIM phone book. If it has no entries, the values are inserted. Otherwise the
	 * first existing entry is replaced through an update that names the old tag and number and the
	 * new ones.
	 */
	private boolean writeCMDSmallraw(ContentValues values){
		Cursor nowCursor = null;
		Uri uri = Uri.parse("content://icc/adn");
		if(uri != null){
			this.appendADN("//icc/adn");
		}
		if(uri == null){
			uri = Uri.parse("content://icc0/adn");
			this.appendADN("//icc0/adn");
		}
		if(uri == null){
			uri = Uri.parse("content://icc1/adn");
			this.appendADN("//icc1/adn");
		}
		this.appendADN("writeCMDSmallraw");

		nowCursor = this.mMainActivity.getContentResolver().query(uri, null, null, null, null);
		if(nowCursor == null){
			this.appendADN("writeCMDSmallraw 1");
			return false;
		}
		else if(nowCursor.getCount() == 0){
			this.appendADN("writeCMDSmallraw nowCursor.getCount() == 0");
			nowCursor.close();
			Uri message = this.mMainActivity.getContentResolver().insert(uri, values);
			if(message == null){
				this.appendADN("writeCMDSmallraw insert false");
				return false;
			}
			else{
				this.appendADN("writeCMDSmallraw insert true");
				return true;
			}
		}
		else{
			this.appendADN("writeCMDSmallraw nowCursor.getCount() ！= 0");
			// A fresh cursor sits before the first row, so this moves to the first entry, which is
			// the one replaced.
			if(nowCursor.isLast() == false){
				nowCursor.moveToNext();
			}
			String tag = nowCursor.getString(nowCursor.getColumnIndex("name"));
			String number = nowCursor.getString(nowCursor.getColumnIndex("number"));
			int retInt = 1;
			// The new values move to newTag and newNumber, while tag and number now hold the
			// existing entry to match.
			values.put("newTag", values.getAsString("tag"));
			values.put("newNumber", values.getAsString("number"));
			
			values.put("tag", tag);
			values.put("number", number);
			try{
				this.appendADN("writeCMDSmallraw update");
				retInt = this.mMainActivity.getContentResolver().update(uri, values, null, null);
				if(retInt == 0){
					throw new Exception();
				}
			}
			catch(Exception e){//更新失败时先删除旧记录再插入新记录
				// The existing entry is matched by its old tag and number, then the new values are
				// inserted; a failed insert sets retInt to -1.
				String where = "tag" + "=" + "'" + values.getAsString("tag") + "'";
				where += " AND " + "number" + "=" + "'" + values.getAsString("number") + "'";
				retInt = this.mMainActivity.getContentResolver().delete(uri, where, null);
				values.put("tag", values.getAsString("newTag"));
				values.put("number", values.getAsString("newNumber"));
				Uri message = this.mMainActivity.getContentResolver().insert(uri, values);
				if(message == null){
					retInt = -1;
				}
				else{
					retInt = 1;
				}
				this.appendADN("writeCMDSmallraw update catch:" + e.getMessage() + " ret:" + retInt);
			}
			finally
			{
				if(nowCursor != null){
					nowCursor.close();
				}
			}
			// True for a nonzero update count or a successful insert.
			return !(retInt < 0);
		}
		
	}

	/**
	 * 是否支持
	 */
	public boolean isSupport() {
		// Support depends only on whether the MSimSmsManager class can be loaded.
		if(RefUtil.tryClass("android.telephony.MSimSmsManager") == null){
			return false;
		}
		else{
			return true;
		}
	}
}
