/*
 * Talks to a SIM application over a UICC logical channel, through a reflection wrapper around the
 * platform TelephonyManager. initSIMHelper must run first: it builds the wrapper, finds a SIM id
 * that can open a channel to the fixed AID, records support on the shared SuperSIMController and
 * closes that channel. Each writeCMDSmall reopens a channel, sends framed command APDUs, stores
 * one reply and closes again, and hasCard and readCMD use that stored reply.
 */
package com.calnelia.ucardapp.b.a;

import android.content.Context;
import android.os.Build;
import android.telephony.IccOpenLogicalChannelResponse;

import com.calnelia.ucardapp.FileManager;
import com.calnelia.ucardapp.b.SIMHelperIntefaces;
import com.calnelia.ucardapp.b.d.RefUtil;
import com.calnelia.ucardapp.b.SuperSIMController;

import java.util.Locale;

public class UiccHelper implements SIMHelperIntefaces{
	
	private String DEBUGTAG="UCARD";
	
	private Context mContext = null;
	
	private SuperSIMController mGlobal=null;
	
	private TelephonyManagerImp mTelephonyManagerImp=null;
	
	/**
	 * -1 means no channel is open; writeCMDSmall then opens one and close does nothing.
	 */
	private int mChannelID=-1;
	
	/**
	 * Last successful reply, upper-cased; a failed write leaves the previous value.
	 */
	private String mResponse=null;//指令返回值
	
	private final String AID="A000000151FEFE";
	
	public UiccHelper(SuperSIMController global,Context context){
		this.mContext  = context;
		this.mGlobal = global;
	}
	
	@Override
	public SIMHelperIntefaces initSIMHelper2()
	{
	   return initSIMHelper();
	}
	
	@Override
	public SIMHelperIntefaces initSIMHelper()
	{
		RefUtil.d("UICC initSIMHelper 开始");
		//利用反射 初始化
		mTelephonyManagerImp=new TelephonyManagerImp(mContext,RefUtil.tryClass("android.telephony.TelephonyManager"));
		RefUtil.d("反射 获取android.telephony.TelephonyManager");    
		
		Object response=null;
		
		// A null response is turned into an exception so it takes the same retry path as a thrown
		// failure.
		try{
			response=mTelephonyManagerImp.iccOpenLogicalChannel(AID);
			if (response == null) throw new Exception();
		}catch(Exception e){
			
			// With the id already -1 there is no retry; otherwise ids 1, 2 and -1 are tried in
			// turn, and the one that works stays set for later opens.
			if (mTelephonyManagerImp.getmSim1ID() ==-1){
				mGlobal.mcSupport=false;
				RefUtil.d("channel open error.");    
				return null;
			}else{
				try {
					RefUtil.d("iccOpenLogicalChannel 发送 失败 换sid=1");
					mTelephonyManagerImp.setmSim1ID(1);
					response=mTelephonyManagerImp.iccOpenLogicalChannel(AID);
					if (response == null) throw new Exception();
				} catch (Exception e1) {
					try {
						RefUtil.d("iccOpenLogicalChannel 发送 失败 换sid=2");
						mTelephonyManagerImp.setmSim1ID(2);
						response=mTelephonyManagerImp.iccOpenLogicalChannel(AID);
						if (response == null) throw new Exception();
					} catch (Exception e2) {
						try {
							RefUtil.d("iccOpenLogicalChannel 发送 失败 不使用sid");
							mTelephonyManagerImp.setmSim1ID(-1);
							response=mTelephonyManagerImp.iccOpenLogicalChannel(AID);
							if (response == null) throw new Exception();
						} catch (Exception e3) {
							mGlobal.appendDebug("UICC "+RefUtil.getExceptionCause(e3));
							mGlobal.mcSupport=false;
							return null;
						}
					}
				}
			}
			
		}

		RefUtil.d("iccOpenLogicalChannel 发送成功");
	   
		McOpenLogicalChannelResponseImp channelResponseImp=null;
		
		try{
			channelResponseImp=new McOpenLogicalChannelResponseImp(mContext, response);
			
				if (channelResponseImp == null) RefUtil.d("channelResponseImp ==null"); 
			
				if(channelResponseImp.getImp().getStatus()!=IccOpenLogicalChannelResponse.STATUS_NO_ERROR)
				{  
					mGlobal.mcSupport=false;
					RefUtil.d("channel statu != STATUS_NO_ERROR");    
					return null;
				}
				mChannelID=channelResponseImp.getImp().getChannel();
				mGlobal.appendDebug("cid:"+mChannelID+",simid:"+mTelephonyManagerImp.getmSim1ID());
		}catch(Exception e){
			mGlobal.appendDebug("getChannel error"+RefUtil.getExceptionCause(e));
			mGlobal.mcSupport=false;
			return null;
		}
		// Closing resets mChannelID to -1, so this probe channel is not reused; writeCMDSmall
		// opens its own.
		close();
		mGlobal.setChannelType("UICC");

		mGlobal.mcSupport=true;
		
		RefUtil.d("UICC 方式成功");   
		return this;
	}	
	
	@Override
	public boolean writeCMDSmall(String str)
	{
		if(mTelephonyManagerImp==null)
		{
			RefUtil.d("mTelephonyManagerImp == null");
			return false;
		}
		
		try {
			// Reopens with the same AID and the SIM id kept on the wrapper.
			if(mChannelID==-1){
				Object response=mTelephonyManagerImp.iccOpenLogicalChannel(AID);
				if(response==null)
				{  
					RefUtil.d("channel open error.");
					return false;
				}
				McOpenLogicalChannelResponseImp channelResponseImp
				=new McOpenLogicalChannelResponseImp(mContext, response);
				if(channelResponseImp.getImp().getStatus()!=IccOpenLogicalChannelResponse.STATUS_NO_ERROR)
				{
					RefUtil.d("channel statu != STATUS_NO_ERROR");
					return false;
				}
				mChannelID=channelResponseImp.getImp().getChannel();
			}
			
			//存一条指令内容
			String perCommand;
			//发送指令返回值
			String resp = null;
			//count存放执行指令长度
			int count=0;
			//P4，拼指令要用的丶
			int P4=0;
			
			//小米手机有指令长度限制
			if(Build.BRAND.equalsIgnoreCase("xiaomi")){
				//设置每次发送指令长度
				int eachCMDLength=112;
				//指令内容太长要截取，此值表示总截取次数
				int allCount=(((str.length())/2-1)/eachCMDLength)+1;
				//记录剩余指令长度
				int restLen=str.length()/2;
				//分多次发送指令
				P4=(allCount&0x0F)<<4;
				// Lengths are in bytes, two hex characters each; P4 holds the chunk count, masked
				// to four bits, in its high nibble and the 1-based chunk index in its low nibble.
				// Example: 300 characters is 150 bytes and allCount = (149/112)+1 = 2, so frames
				// go with P4 0x21 and 112 bytes, then 0x22 and 38.
				RefUtil.d("allCount："+allCount+"\nrestLen: "+restLen+"\nP4: "+P4);
				for(int i=0;i<allCount;i++){
						P4+=1;
					    // An empty str still sends one frame of length 0, because (0/2-1)/112
					    // truncates to 0.
					    if(restLen<eachCMDLength){
					    	//剩余指令过小，拼接指令长度即为剩余指令长度
					    	perCommand="FEFEF801"+FileManager.IntToByteOneHex(P4)+FileManager.IntToByteOneHex(restLen)
									+str.substring(count, count+restLen*2);
							
							// Sent with class 0, instruction 220, P1 1, P2 4 and P3 equal to the
							// frame length; a null reply aborts the write.
							resp = mTelephonyManagerImp.iccTransmitApduLogicalChannel(mChannelID, 0, 220, 1, 4, perCommand.length()/2,perCommand);
							RefUtil.d("发送指令返回值："+resp+"\n发送长度"+perCommand.length()/2+"\n发送数据"+perCommand);
							if(resp==null)
							{
								return false;
							}

					    }else{
					    	perCommand="FEFEF801"+FileManager.IntToByteOneHex(P4)+FileManager.IntToByteOneHex(eachCMDLength)
									+str.substring(count, count+eachCMDLength*2);
							//下次截取位置
							count+=eachCMDLength*2;
							//剩余长度丶
							restLen-=eachCMDLength;
							
							resp = mTelephonyManagerImp.iccTransmitApduLogicalChannel(mChannelID, 0, 220, 1, 4, perCommand.length()/2,perCommand);
							RefUtil.d("发送指令返回值："+resp+"\n发送长度"+perCommand.length()/2+"\n发送数据"+perCommand);
							if(resp==null)
							{
								return false;
							}
					    }
				}
			}else{
				// Other brands send one frame: header FEFEF801, P4 01, payload byte length,
				// payload.
				count=str.length();
				perCommand="FEFEF80101"+FileManager.IntToByteOneHex(count/2)
						+str;
				resp = mTelephonyManagerImp.iccTransmitApduLogicalChannel(mChannelID, 0, 220, 1, 4, perCommand.length()/2,perCommand);
				RefUtil.d("发送指令返回值："+resp+"\n发送长度"+perCommand.length()/2+"\n发送数据"+perCommand);
				if(resp==null)
				{
					return false;
				}
			}
			
			// One read APDU, instruction 178 with P3 255 and no data, fetches the reply.
			String l_response=mTelephonyManagerImp.iccTransmitApduLogicalChannel(mChannelID, 0, 178, 1, 4, 255, null);
			if(l_response!=null){
				mResponse=l_response.toUpperCase(Locale.US);
				RefUtil.d("接收指令返回值："+l_response);
			} else {
				close();
				return false;
			}
			close();
			return true;

		} catch(Exception e){
			RefUtil.printfException(e);
			mGlobal.appendDebug("writeCMDSmall "+e.getMessage());
			return false;
		}finally{
			// Runs on every exit; it is a no-op once mChannelID is -1.
			close();
		}
	}

	@Override
	public boolean hasCard() {
		// The reply must contain FEFEF8, and the 16 characters from its first occurrence must end
		// with the echoed 1002, e.g. FEFEF8, six more hex characters, then 1002.
		if(!writeCMDSmall("1002") ){
			return false;
		}
		String sResponse=mResponse.toUpperCase(Locale.US);

		if(!sResponse.contains("FEFEF8"))
		{
			return false;
		}

		int pos=sResponse.indexOf("FEFEF8");
		if((pos+16)>sResponse.length())
		{
			return false;
		}

		if(!sResponse.substring(pos, pos+16).endsWith("1002"))
		{
			return false;
		}

		return true;
	}
	
	@Override
	public String readCMD() {
		return mResponse;
	}
	
	@Override
	public void close(){
		try{
			// mChannelID is reset even when the platform reports failure, but stays set if the
			// call throws.
			if(mTelephonyManagerImp!=null
					&&(mChannelID!=-1)){
			
				boolean closed=mTelephonyManagerImp.iccCloseLogicalChannel(mChannelID);
				if(closed) RefUtil.d("UICC 通道关闭成功");
				else RefUtil.d("UICC 通道关闭失败");
				mChannelID=-1;
			}
		}catch(Exception e){
			RefUtil.d("UICC 通道关闭失败");
		}
	}
	
	@Override
	public boolean hasPermissionProblem(){
		return false;
	}
	
	@Override
	public boolean isSupport(){
		//低于21的版本不支持 
		if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			mGlobal.appendDebug("UICC "+"Build.VERSION.SDK_INT  < 21");
			return false;
		}

		// Support also needs TelephonyManager to load and to have iccCloseLogicalChannel; the
		// first failed check is logged.
		Class<?>cls=RefUtil.tryClass("android.telephony.TelephonyManager");
		if(cls==null) 
		{
			mGlobal.appendDebug("UICC "+"TelephonyManager not fount.");
			return false;
		}
		if(RefUtil.classHassMethod(cls, "iccCloseLogicalChannel")==false)
		{
			mGlobal.appendDebug("UICC "+"iccCloseLogicalChannel not found.");
			return false;
		}
		return true;
	}

	@Override
	public int getasciiOrHex() {
		// No ASCII/hex mode is kept here: -1 is returned and the setter ignores its argument.
		return -1;
	}

	@Override
	public void setasciiOrHex(int asciiOrHex) {
		
	}

}
