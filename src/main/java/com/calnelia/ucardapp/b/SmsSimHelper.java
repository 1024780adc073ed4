/*
 * Exchanges short hex commands with a SIM card through Android telephony storage on the card. An
 * init method must run first: it picks a subscription by SIM slot, resolves hidden SmsManager
 * methods by reflection and saves the current SMSC address. writeCMDSmall then frames the data
 * into an SMS record on the card; after repeated failure it spreads the data over phone-book (ADN)
 * records through the icc content provider. readCMD returns the first stored SMS as hex, and
 * hasCard chains one write and one read. State shared across calls includes isMsm, the asciiOrHex
 * mode, hasPermissionProblem and the controller that receives the active channel label.
 */
package com.calnelia.ucardapp.b;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

import com.calnelia.ucardapp.FileManager;
import com.calnelia.ucardapp.b.d.RefUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class SmsSimHelper implements SIMHelperIntefaces {
	
	private String DEBUGTAG = "ucard";
	/**
	 * Every reflective call is invoked on this manager. Init replaces it with the per-subscription
	 * manager when that lookup succeeds.
	 */
	private SmsManager mSmsManager = null;
	private Context mMainActivity = null;
	/**
	 * Receives the label of the channel in use. Both init methods and writeCMDSmall call it, so it
	 * must not be null.
	 */
	private SuperSIMController channelSetter = null; 
	
    private void appendSMS(String str)
    {
    	RefUtil.d(str);
    }

    /**
     * Hidden SmsManager methods resolved in the init methods. Each stays null when its lookup
     * fails.
     */
    private Method _updateMessageOnIcc = null;
	private Method _getAllMessagesFromIcc = null;
	private Class<?> mClass = null;
	private Method _getSmscAddressFromIcc = null;
	private Method _setSmscAddressToIcc = null;
	
	/**
	 * SMSC address read once at init, or null if it could not be read. writeBySmsCenter reuses the
	 * type after its comma and restores the address afterwards.
	 */
	private String smsCenterBak = null;
	
	/**
	 * Subscription id used in the phone-book URI. It stays 1 when no active subscription matches
	 * the wanted slot.
	 */
	private  int mSubID = 1;
	
	/**
	 * True while the SMS-record channel is in use. It is cleared when method lookup fails at init,
	 * when an update call throws, or after four failed writes. Only an init method sets it back.
	 */
	private boolean isMsm = true;
	private int slot = 0;
	
    /**
     * Same steps as initSIMHelper, but it binds the subscription in SIM slot index 1 and records
     * slot 2.
     */
    @Override
	public SIMHelperIntefaces initSIMHelper2()
    {
    	mSmsManager = SmsManager.getDefault();
    	isMsm = true;
    	try {
    		appendSMS("Class.forName SmsManager");
    		mClass = Class.forName("android.telephony.SmsManager");
    		
    		_updateMessageOnIcc = mClass. getMethod("updateMessageOnIcc", 
                    int.class, int.class, byte[].class);
    		
    		_getAllMessagesFromIcc = mClass.getMethod("getAllMessagesFromIcc");
    		
    		{
    			int mySubId = 1;
    			
    			try {
    				Class<?> mSubClass = Class.forName("android.telephony.SubscriptionManager");
    				Class<?> mSubInfoClass = Class.forName("android.telephony.SubscriptionInfo");
    				
    				Method mSubFromMethod =  mSubClass.getDeclaredMethod("from", Context.class);
    				Method mSubActiveList =  mSubClass.getMethod("getActiveSubscriptionInfoList");

    				Method getSimSlotIndex =  mSubInfoClass.getMethod("getSimSlotIndex");
    				Method getSubscriptionId =  mSubInfoClass.getMethod("getSubscriptionId");
    				Object mSubInstance =  mSubFromMethod.invoke(null, this.mMainActivity);
    				List<?> simInfos = (List<?>) mSubActiveList.invoke(mSubInstance);
    				
    				int size = simInfos.size();
    				for (int i=0;i<size;i++) {
    					Object infoObj = simInfos.get(i);
    					int aSlotIndex = (Integer) getSimSlotIndex.invoke(infoObj);
    					// Keeps the last matching entry. If no entry has slot index 1, or the
    					// SubscriptionManager reflection throws, the id stays 1.
    					if (aSlotIndex == 1) {
    						mySubId = (Integer) getSubscriptionId.invoke(infoObj);
    					}
    				}
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    			mSubID = mySubId;
    			
    			// Tries the factory getSmsManagerForSubscriptionId first, then
    			// getSmsManagerForSubscriber. If both fail, the default manager set at the start
    			// is kept.
    			try {
	    			Method getSmsManagerForSubscriptionId = mClass.getMethod("getSmsManagerForSubscriptionId", 
	                        int.class);
	    			mSmsManager = (SmsManager) getSmsManagerForSubscriptionId.invoke(null, mySubId);
    			} catch (Exception ex) {
        			appendSMS("getSmsManagerForSubscriptionId catch:" + ex.getMessage());
    				try {
    					Method getSmsManagerForSubscriptionId = mClass.getMethod("getSmsManagerForSubscriber", 
    			                        int.class);
    	    			mSmsManager = (SmsManager) getSmsManagerForSubscriptionId.invoke(null, mySubId);    					
    				} catch (Exception ex2) {
            			appendSMS("getSmsManagerForSubscriber catch:" + ex2.getMessage());
    				}
    			}
    		}
    		
    		
		} catch(Exception e) {
			isMsm = false;
			if (e instanceof InvocationTargetException) {
	             Log.e(DEBUGTAG, ((InvocationTargetException)e).getTargetException().toString());
	         } else {
	             Log.e(DEBUGTAG, e.toString());
	         }
			appendSMS("catch:" + e.getMessage());
		}
    	
    	if (mClass != null) {
    		try {
    				_getSmscAddressFromIcc = mClass.getMethod("getSmscAddressFromIcc");
    				_setSmscAddressToIcc = mClass.getMethod("setSmscAddressToIcc", String.class);
    		} catch(Exception e) {
    			Log.d(DEBUGTAG, "not getSmscAddressFromIcc or setSmscAddressToIcc");
    		}
    		if (_getSmscAddressFromIcc != null) {
    			smsCenterBak = getSmscAddressFromIcc();
    		}
    	}
    	// set default 
    	channelSetter.setChannelType("短信");
    	slot = 2;
    	return this;
    }
    /**
     * Returns false when the call throws, which includes the case where the setter was never
     * resolved and the Method is null.
     */
    private boolean setSmscAddressToIcc(String smsc)
    {
    	boolean ret = false;
    	try {
    		ret = (Boolean) _setSmscAddressToIcc.invoke(mSmsManager, smsc);
    		Log.d("ucard", "smsc:"+smsc);
    	} catch(Exception e) {
    		
    	}
    	return ret;
    }
    
    /**
     * Returns null on any failure, including an unresolved getter.
     */
    private String getSmscAddressFromIcc()
    {
    	String str = null;
    	try {
    		str = (String) _getSmscAddressFromIcc.invoke(mSmsManager);
    	} catch(Exception e) {
    		
    	}
    	return str;
    }
	
	/**
	 * Only stores its arguments. The context is later used for SubscriptionManager and the content
	 * resolver.
	 */
	public SmsSimHelper(SuperSIMController channelSetter, Context context)
	{
		this.mMainActivity = context;
		this.channelSetter = channelSetter;
		
	}
	
    /**
     * Writes probe command "1002" and reads the first SMS record back. The reply must contain
     * marker "fefef8". The 10 hex characters from the marker on are skipped (the marker plus
     * "0101", as writeCMDSmall frames). The next byte gives the payload length, and the payload
     * must start with "100201". Example: "fefef80101031002017f" gives length 3 and payload
     * "100201", so the result is true.
     */
    public boolean hasCard() {
    	if (_getAllMessagesFromIcc() == null) {
    		return false;
    	}
    	if (!writeCMDSmall("1002"))
    		return false;
    	String data = readCMD();
    	if (data == null) {
    		return false;
    	}
    	
    	// Lower-casing lets the marker match in either case.
    	data = data.toLowerCase();
    	
    	if (!data.contains("fefef8")) {
    		return false;
    	}
    	if (data.indexOf("fefef8") >= 0) {
    		String subData = data.substring(data.indexOf("fefef8")+10);
    		int  dataLen = FileManager.hexToInt(subData.substring(0,2), 0); 
    		if (dataLen == 0) {
    			return false;
    		}
    		subData = subData.substring(2, 2+2*dataLen);
    		if (subData.startsWith("100201")) {
    			return true;
    		}
    	}
    	return false;
    	
    }
    
	/**
	 * Reads every SMS stored on the SIM. A non-empty result clears hasPermissionProblem and an
	 * empty one sets it. On any exception the flag is left as it was and an empty list is
	 * returned.
	 */
	private ArrayList<SmsMessage> _getAllMessagesFromIcc()
	{
		ArrayList<SmsMessage> messages = new ArrayList<SmsMessage>();
		try {
			appendSMS("android 5 _getAllMessagesFromIcc begin");
			messages = (ArrayList<SmsMessage>) _getAllMessagesFromIcc.invoke(mSmsManager);
			appendSMS("android 5 _getAllMessagesFromIcc end");
			if (messages != null) {
				hasPermissionProblem = false;
	    		appendSMS("_getAllMessagesFromIcc objects.size:"+messages.size());
			}
			if (messages.size() == 0) {
                hasPermissionProblem = true;
			}
    	} catch(Exception e) {
    		 if (e instanceof InvocationTargetException) {
    			Log.e(DEBUGTAG, ((InvocationTargetException)e).getTargetException().toString());
    		 } else {
    			Log.e(DEBUGTAG, e.toString());
    		 }
    		appendSMS("_getAllMessagesFromIcc catch");
    		messages = new ArrayList<SmsMessage>();
    	}
    	return messages;
	}
	
	/**
	 * Returns false without touching isMsm when the method was not resolved. An exception from the
	 * call clears isMsm, so later writeCMDSmall calls skip the SMS-record channel.
	 */
	private boolean _updateMessageOnIcc(int messageIndex,
			int newStatus, byte[] pdu)
	{
		if (_updateMessageOnIcc == null) {
			return false;
		}
	
		try {
			appendSMS("_updateMessageOnIcc messageIndex:"+messageIndex+" newStatus:"+newStatus+" pdu:"+FileManager.bytesToHex(pdu));
			return  (Boolean)  _updateMessageOnIcc.invoke(mSmsManager, messageIndex,newStatus,pdu);
    	} catch(Exception e) {
    		isMsm = false;
    		if (e instanceof InvocationTargetException) {
    			Log.e(DEBUGTAG, ((InvocationTargetException)e).getTargetException().toString());
    		} else {
    			Log.e(DEBUGTAG, e.toString());
    		}
    		appendSMS("_updateMessageOnIcc catch");
    		return false;
    	}
	}
	
    /**
     * Overwrites the SIM SMS record at index 1 with status value 2, using the hex string decoded
     * to bytes as the PDU.
     */
    public boolean writeCMDraw(String pData) {
    	 return _updateMessageOnIcc(1, 2, FileManager.hexToBytes(pData));
    }
    
    /**
     * Returns the first SMS on the SIM as hex. The result is an empty string when there are no
     * messages or no PDU bytes.
     */
    public String readCMD() {
    	String result = "";
    	appendSMS("SMS readCMD begin");
    	List<SmsMessage> messages = _getAllMessagesFromIcc();
    	appendSMS("SMS readCMD end");
    	if (messages == null) {
    		appendSMS("readCMD messages == null");
    		return "";
    	}
    	if (messages.size() == 0) {
    		appendSMS("readCMD messages.size() == 0");
    		return "";
    	}
    	SmsMessage message = messages.get(0);
    	if (message == null) {
    		appendSMS("readCMD message == null");
    		return result;
    	}
    	appendSMS("SMS myGetPDU begin");
    	byte[] data = myGetPDU(message);
    	appendSMS("SMS myGetPDU end");
    	if (data != null) {
    		result = FileManager.bytesToHex(data);
    	}
		appendSMS("readCMD message.getPdu" + result);   	
    	return result;
    }
    
    /**
     * When the message has no raw PDU, bytes are rebuilt from the user data. The user data is read
     * as a signed big-endian integer, multiplied by 8 through the 3-bit shift, and turned back
     * into two's-complement bytes, so the length can change. Example: user data 0x20 becomes
     * 0x100, returned as bytes 01 00.
     */
    private byte[] myGetPDU(SmsMessage message)
    {
    	if (message == null) {
    		return null;
    	}
    	byte[] _pdu = message.getPdu();
    	if (_pdu == null) {
    		// no raw PDU available, rebuild it from the user data
    		byte[] _byteuserdata  = message.getUserData();
    		BigInteger userData = new BigInteger(_byteuserdata);
    		_pdu = userData.shiftLeft(3).toByteArray();
    	}
    	return _pdu;
    }
    
	/**
	 * Gives the last two decimal digits, zero-padded: 3 gives "03", 12 gives "12" and 123 gives
	 * "23". These digits fill the count and index fields of multi-record phone-book numbers.
	 */
	private String intToString(int a)
	{
		return  (a/10 % 10 + "") + (a % 10 + "");
	}
	
	
	/**
	 * Indexed by the result of charToTableChar. Values 0 to 8 map to the same digit, 9 to 15 map
	 * to two-digit entries starting with 9, and 16 (from 'x') maps to a lone 9. The output
	 * therefore contains only the digits 0-9.
	 */
	private final static	String[] DECODE_TABLE =
		{"0", "1", "2", "3", "4", "5", "6", "7", "8", "90",
		 "91", "92", "93", "94", "95", "96", "9"};
	
	/**
	 * Longest address body, in characters, that writeBySmsCenter puts into one SMSC update before
	 * starting the next.
	 */
	private final static	int	    SEND_LEN				= 20;
	
	/**
	 * Writes one phone-book record through the icc provider for mSubID. If the book has no rows,
	 * the values are inserted. Otherwise the first row returned is overwritten, so repeated calls
	 * keep replacing that same record. Returns false when the query gives no cursor, when the
	 * insert into an empty book fails, or when the fallback insert after a failed update fails.
	 */
	private boolean writeCMDSmallraw(ContentValues values)
	{
		Uri uri = Uri.parse("content://icc/adn/subId/" + mSubID);
		if (uri != null) {
			appendADN(uri.toString());
		}
		
    	if (uri == null) {
    		uri = Uri.parse("content://icc/adn");
    		appendADN("//icc/adn");
    	}
    	if (uri == null) {
    		uri = Uri.parse("content://icc0/adn");
    		appendADN("//icc0/adn");
    	}
    	if (uri == null) {
    		uri = Uri.parse("content://icc1/adn");
    		appendADN("//icc1/adn");
    	}
    	
    	appendADN("writeCMDSmallraw");
		
		int ret = 0;
		Cursor nowCursor = null;
		// query.................................
		if ((nowCursor = mMainActivity.getContentResolver().query(uri, null, null, null,
				null)) == null) {
			appendADN("writeCMDSmallraw 1");
			return false;
		} else if (nowCursor.getCount() == 0) {
			appendADN("writeCMDSmallraw nowCursor.getCount() == 0");
			nowCursor.close();
			if (mMainActivity.getContentResolver().insert(uri, values) == null) {
				appendADN("writeCMDSmallraw insert false");
				return false;
			}
			appendADN("writeCMDSmallraw insert true");
			return true;
		}
		
		appendADN("writeCMDSmallraw nowCursor.getCount() ！= 0");
		
		// A fresh cursor sits before the first row, where isLast is false, so this moves onto the
		// first row.
		if (!nowCursor.isLast()) {
			nowCursor.moveToNext();
		}
		String oldTag = nowCursor.getString(nowCursor.getColumnIndex("name")); // 得到这个号码在数据库中对应的tag
		String oldNumber = nowCursor.getString(nowCursor.getColumnIndex("number")); // 得到这个号码在数据库中对应的number
		
		// The requested tag and number move to newTag and newNumber. The first row's values take
		// their place as the entry to replace.
		values.put("newTag", values.getAsString("tag"));
		values.put("newNumber", values.getAsString("number"));
		values.put("tag", oldTag);
		values.put("number", oldNumber);
		try {
			appendADN("writeCMDSmallraw update");
			// A zero update count is turned into an exception so it shares the delete-then-insert
			// fallback below.
			if ((ret = mMainActivity.getContentResolver().update(uri, values, null, null)) == 0) {
				throw new Exception();
			}
		} catch (Exception e) {
			String where = "tag='" + values.getAsString("tag") + "'";
			where += " AND number='" + values.getAsString("number") + "'";
			mMainActivity.getContentResolver().delete(uri, where, null);// 先删除掉已经存在的，避免重复

			// After the old entry is removed, the requested tag and number go back under their
			// normal keys for the insert.
			values.put("tag", values.getAsString("newTag"));
			values.put("number", values.getAsString("newNumber"));
			if (mMainActivity.getContentResolver().insert(uri, values) == null) {
				ret = -1;
			} else {
				ret = 1;
			}
			appendADN("writeCMDSmallraw update catch:"+e.getMessage()+" ret:"+ret);
		} finally {
			if (nowCursor != null) {
				nowCursor.close();
				nowCursor = null;
			}
		}

		return  ((ret >= 0) ? true : false);
	}
	
	/**
	 * Maps one hex digit of either case to 0-15 and 'x' to 16. Any other character maps to 0, the
	 * same as '0'.
	 */
	private char charToTableChar(char achar)
	{
		// 0-9
		if (achar >= '0' && achar <= '9')
		{
			return (char) (achar - '0');
		}

		// A-F
		if (achar >= 'A' && achar <= 'F')
		{
			return (char) (achar - 'A' + 10);
		}

		// a-f
		if (achar >= 'a' && achar <= 'f')
		{
			return (char) (achar - 'a' + 10);
		}
		
		if (achar == 'x') {
			return  (char)16;
		}

		return 0;
	}
	
	/**
	 * Sends data by rewriting the SIM's SMSC address several times. The method appends "xx" to the
	 * data and encodes each pair of characters through DECODE_TABLE. The digits go into address
	 * bodies of at most SEND_LEN characters, the first starting with "98". Each body is written in
	 * quotes with a type suffix, ",145" unless the saved address has its own. Example: "1a" gives
	 * "1axx", written once as "\"9819199\",145". The saved address is then restored, and the
	 * result of that restore is ignored.
	 */
	private boolean writeBySmsCenter(String pData)
	{
		boolean result =true;
		//int包号
		int i = 0;
		//smsCenter
		String smsCenter = "98";
		//接收方,messageText
		String receiver = ",145", messageText = pData + "xx";
		String oldsmsCenter = smsCenterBak;
		if (oldsmsCenter != null) {
			String[] tmp = oldsmsCenter.split(",");
			if (tmp.length == 2) {
				receiver = "," + tmp[1]; 
			}
		}
		
		//包重组
		String newPUD = "";
		for (i = 0; i < messageText.length() / 2; newPUD = "")
		{
			char tmp = messageText.charAt(i * 2);
			char tmp2 = messageText.charAt(i * 2 + 1);
			newPUD = smsCenter + DECODE_TABLE[charToTableChar(tmp)]
					+ DECODE_TABLE[charToTableChar(tmp2)];
			// If this pair would push the body past SEND_LEN, the body built so far is written and
			// cleared. i is not advanced, so the same pair starts the next body.
			if (newPUD.length() > SEND_LEN)
			{
				// The non-short-circuit & still writes every later body after one fails, but the
				// overall result stays false.
				result = result & setSmscAddressToIcc("\"" + smsCenter + "\"" + receiver) ;
				smsCenter = "";
			}
			else
			{
				smsCenter = newPUD;
				i++;
			}
		}
		result = result & setSmscAddressToIcc("\"" + smsCenter + "\"" + receiver) ;
		
		if (oldsmsCenter != null)
			setSmscAddressToIcc(oldsmsCenter);
		return result;
	}
	
	/**
	 * Writes a hex command and returns whether the chosen channel accepted it. Odd input is padded
	 * with "f" (for example, "123" becomes "123f"). Input longer than 200 bytes after padding is
	 * rejected. The SMS-record channel is tried while isMsm holds. After it fails, the data goes
	 * to phone-book records and the channel label is switched.
	 */
	public boolean writeCMDSmall(String pData) {
		if (pData == null) {
			return false;
		}
		if (pData.length() == 0) {
			return false;
		}
		if (pData.length()%2 == 1) {
			pData = pData + "f";
		}
		if (pData.length()/2 > 200) {
			return false;
		}
		
		if (isMsm) {
			appendSMS("android 5 writeCMDSmall isMsm");
			// There is one attempt plus up to three retries: times counts 3, 2 and 1 before
			// reaching 0. At that point isMsm is cleared, so later calls go straight to the
			// phone-book path.
			int times = 3;
			
			boolean bFlag = false;
			int dataLen = pData.length()/2;
			// The frame is marker FEFEF8, then 0101, a one-byte length from IntToByteOneHex, and
			// then the payload. hasCard parses replies with this same layout.
			String newData = "FEFEF80101" + FileManager.IntToByteOneHex(dataLen) + pData;
			
			appendSMS("android 5 writeCMDSmall isMsm begin");
			bFlag = writeCMDraw(newData);
			if (bFlag) {
				appendSMS("android 5 writeCMDSmall isMsm end");
				return bFlag;
			}
			
			while(!bFlag) {
				if (times-- == 0) {
					isMsm = false;
					break;
				}
				appendSMS("android 5 writeCMDSmall isMsm2 begin");
				bFlag = writeCMDraw(newData);
			}
			if (bFlag) {
				appendSMS("android 5 writeCMDSmall isMsm2 end");
				return bFlag;
			}
		}
		
		_setSmscAddressToIcc = null;
		
		if (_setSmscAddressToIcc != null) {
			appendSMS("android 5 writeCMDSmall writeBySmsCenter begin");
			boolean bs =  writeBySmsCenter(pData);
			appendSMS("android 5 writeCMDSmall writeBySmsCenter end");
			if (bs) {
				channelSetter.setChannelType("短信中心");
				return true;
			} else {
				_setSmscAddressToIcc = null;
			}
		}
		
		channelSetter.setChannelType("通信录");
		appendSMS("android 5 writeCMDSmall isADN begin");
		// adn
		String newtag = "";
		int myasciiOrHex = 0;
		int BYTES_PER_RECORD = 19;
		int len;

		// Hex-text mode (1) is forced when the data contains "0000" or for the brand checked in
		// Build.BRAND. The resets after each write apply only when the data contains "0000", so a
		// brand-forced 1 stays set for later calls.
		if (pData.contains("0000") || Build.BRAND.equalsIgnoreCase("samsung"))
			asciiOrHex = 1;
			
		// Mode 0 converts the bytes with RefUtil.byte2UCS2, counts len in bytes and packs 19
		// characters per record. Any other mode stores the hex text itself, counts len in hex
		// characters and packs 40 characters per record.
		if (asciiOrHex == 0) {
			byte[] data = FileManager.hexToBytes(pData);
			len = data.length;
			newtag = RefUtil.byte2UCS2(data);
			myasciiOrHex = 0;
			BYTES_PER_RECORD = 19;
		} else {
			len = pData.length();
			newtag = pData;
			myasciiOrHex = asciiOrHex;
			BYTES_PER_RECORD = 40;
		}
		
		// Ceiling division: 90 characters at 40 per record gives (89 / 40) + 1 = 3 records.
		int size = (newtag.length() - 1) / BYTES_PER_RECORD + 1;

		if (size == 1) {

			// Number layout: "00010108", a two-digit record count, a two-digit index, a four-digit
			// length and a two-digit mode. A single 4-byte payload in mode 0 gives
			// "000101080101000400".
			String head = "00";

			head += "01";
			head += "01";
			head += "08";
			head += "01";
			head += "01";

			head += String.format("%04d", len);
			head += String.format("%02d", myasciiOrHex);

			ContentValues values = new ContentValues();
			values.put("tag", newtag);
			values.put("number", head);

			boolean ret = writeCMDSmallraw(values);

			// This resets the mode to 0 whenever the data contains "0000" and the mode is 1, even
			// when that 1 came from setasciiOrHex.
			if ((pData.contains("0000")) && asciiOrHex == 1) {
				asciiOrHex = 0;
			}
			
			// When enabled, defaultADN writes a fixed record through the same first-row path after
			// the data record.
			defaultADN();
			return ret;
		}

		String head = "00";

		head += "01";
		head += "01";
		head += "08";

		// Multi-record headers carry the total record count. Each record then adds its own index.
		head += intToString(size);

		String substr = "";

		// Records 1 to size-1 are full. Their length field is 38 in mode 0 (two per character) and
		// 40 otherwise. With 90 hex characters in mode 1, the numbers are "000101080301004001" and
		// "000101080302004001".
		for (int i = 1; i < size; i++) {
			String number = "";
			if (myasciiOrHex == 0) {
				number = head + intToString(i)
						+ String.format("%04d", BYTES_PER_RECORD * 2)
						+ String.format("%02d", myasciiOrHex);
			} else {
				number = head + intToString(i)
						+ String.format("%04d", BYTES_PER_RECORD)
						+ String.format("%02d", myasciiOrHex);
			}
			// An exception from substring is not caught here and would propagate out of
			// writeCMDSmall.
			substr = newtag.substring((i - 1) * BYTES_PER_RECORD, i
					* BYTES_PER_RECORD);			
			
			ContentValues values = new ContentValues();
			values.put("tag", substr);
			values.put("number", number);
			
			boolean ret = writeCMDSmallraw(values);
			// Stops at the first failed record and leaves the records already written in place. A mode
			// forced by "0000" is reset first.
			if (!ret) {
				if ((pData.contains("0000")) && asciiOrHex == 1) {
					asciiOrHex = 0;
				}
				return false;
			}
		}

		String number = "";
		// The last record takes the remainder. In the 90-character example it holds 10 characters,
		// and its number is "000101080303001001".
		substr = newtag.substring((size - 1) * BYTES_PER_RECORD);
		ContentValues values2 = new ContentValues();
		values2.put("tag", substr);
		if (myasciiOrHex == 0) {
			// In mode 0 the length counts two per character, minus one when the original byte
			// count is odd.
			if (len % 2 > 0) {
				number = "00" + "01" + "01" + "08" + intToString(size)
						+ intToString(size)
						+ String.format("%04d", substr.length() * 2 - 1)
						+ String.format("%02d", myasciiOrHex);
			} else {
				number = "00" + "01" + "01" + "08" + intToString(size)
						+ intToString(size)
						+ String.format("%04d", substr.length() * 2)
						+ String.format("%02d", myasciiOrHex);
			}
		} else {
			number = "00" + "01" + "01" + "08" + intToString(size)
					+ intToString(size) + String.format("%04d", substr.length())
					+ String.format("%02d", myasciiOrHex);
		}

		values2.put("number", number);
		
		boolean ret = writeCMDSmallraw(values2);
		
		if ((pData.contains("0000")) && asciiOrHex == 1) {
			asciiOrHex = 0;
		}
		defaultADN();
		return ret;
	}
    
	@Override
	public void close() {
		
	}
	
	/**
	 * Set by each SMS read: true after a read that returned an empty list, false after one that
	 * returned messages.
	 */
	private boolean hasPermissionProblem = false;
    public boolean hasPermissionProblem() {
    	return hasPermissionProblem;
    }
	
    private void appendADN(String str)
    {
    	RefUtil.d(str);
    }
 
	@Override
	public boolean isSupport() {

		// Supported from API level 21 on. This check does not confirm that the reflective methods
		// exist.
		if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.LOLLIPOP) {
	        return true;
		}
		return false;
	}
	
	/**
	 * When RefUtil.defaultADN is set, writes a fixed tag and number as one phone-book record
	 * through writeCMDSmallraw and ignores the result.
	 */
	public void defaultADN()
	{
		if (!RefUtil.defaultADN) {
			return;
		}
		String tag = "SmartSIM";
		String number = "000000000101000000";
		
		ContentValues values2 = new ContentValues();
		values2.put("tag", tag);		
		values2.put("number", number);
		
		writeCMDSmallraw(values2);
	}
	
	/**
	 * Phone-book encoding mode: 0 means bytes converted to UCS2 text, and any other value means
	 * raw hex text. writeCMDSmall may force this to 1 and later reset it.
	 */
	public	int asciiOrHex = 0;

	@Override
	public int getasciiOrHex() {
		return asciiOrHex;
	}

	@Override
	public void setasciiOrHex(int asciiOrHex) {
		this.asciiOrHex = asciiOrHex;
	}

	/**
	 * Prepares the helper for SIM slot index 0 and records slot 1. It resolves updateMessageOnIcc
	 * and getAllMessagesFromIcc, picks the matching subscription, and binds a per-subscription
	 * SmsManager when a factory exists. It also looks up the SMSC getter and setter, saves the
	 * current address and reports the SMS channel label. If either SMS method is missing, isMsm is
	 * cleared, but the SMSC methods are still looked up once the class has loaded.
	 */
	@Override
	public SIMHelperIntefaces initSIMHelper() {
		mSmsManager = SmsManager.getDefault();
    	isMsm = true;
    	try {
    		appendSMS("Class.forName SmsManager");
    		mClass = Class.forName("android.telephony.SmsManager");
    		
    		_updateMessageOnIcc = mClass. getMethod("updateMessageOnIcc", 
                    int.class, int.class, byte[].class);
    		
    		_getAllMessagesFromIcc = mClass.getMethod("getAllMessagesFromIcc");
    		
    		{
    			int mySubId = 1;
    			
    			try {
    				Class<?> mSubClass = Class.forName("android.telephony.SubscriptionManager");
    				Class<?> mSubInfoClass = Class.forName("android.telephony.SubscriptionInfo");
    				
    				Method mSubFromMethod =  mSubClass.getDeclaredMethod("from", Context.class);
    				Method mSubActiveList =  mSubClass.getMethod("getActiveSubscriptionInfoList");

    				Method getSimSlotIndex =  mSubInfoClass.getMethod("getSimSlotIndex");
    				Method getSubscriptionId =  mSubInfoClass.getMethod("getSubscriptionId");
    				Object mSubInstance =  mSubFromMethod.invoke(null, this.mMainActivity);
    				List<?> simInfos = (List<?>) mSubActiveList.invoke(mSubInstance);
    				
    				int size = simInfos.size();
    				for (int i=0;i<size;i++) {
    					Object infoObj = simInfos.get(i);
    					int aSlotIndex = (Integer) getSimSlotIndex.invoke(infoObj);
    					// Keeps the last entry in slot index 0. If there is none, or the
    					// reflection throws, the id stays 1.
    					if (aSlotIndex == 0) {
    						mySubId = (Integer) getSubscriptionId.invoke(infoObj);
    					}
    				}
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    			mSubID = mySubId;
    			
    			try {
	    			Method getSmsManagerForSubscriptionId = mClass.getMethod("getSmsManagerForSubscriptionId", 
	                        int.class);
	    			mSmsManager = (SmsManager) getSmsManagerForSubscriptionId.invoke(null, mySubId);
    			} catch (Exception ex) {
        			appendSMS("getSmsManagerForSubscriptionId catch:" + ex.getMessage());
    				try {
    					Method getSmsManagerForSubscriptionId = mClass.getMethod("getSmsManagerForSubscriber", 
    			                        int.class);
    	    			mSmsManager = (SmsManager) getSmsManagerForSubscriptionId.invoke(null, mySubId);    					
    				} catch (Exception ex2) {
            			appendSMS("getSmsManagerForSubscriber catch:" + ex2.getMessage());
    				}
    			}
    		}
    		
    		
		} catch(Exception e) {
			isMsm = false;
			if (e instanceof InvocationTargetException) {
	             Log.e(DEBUGTAG, ((InvocationTargetException)e).getTargetException().toString());
	         } else {
	             Log.e(DEBUGTAG, e.toString());
	         }
			appendSMS("catch:" + e.getMessage());
		}
    	
    	if (mClass != null) {
    		try {
    				_getSmscAddressFromIcc = mClass.getMethod("getSmscAddressFromIcc");
    				_setSmscAddressToIcc = mClass.getMethod("setSmscAddressToIcc", String.class);
    		} catch(Exception e) {
    			Log.d(DEBUGTAG, "not getSmscAddressFromIcc or setSmscAddressToIcc");
    		}
    		if (_getSmscAddressFromIcc != null) {
    			smsCenterBak = getSmscAddressFromIcc();
    		}
    	}
    	// set default 
    	channelSetter.setChannelType("短信");
    	slot  = 1;
    	return this;
	}
}
