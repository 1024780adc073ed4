/*
 * Wraps a SuperSIMController so that each card operation is one method call. The method builds a
 * hex command string (a two-byte function code, then parameter and data fields) and sends it with
 * writeCMDSmall. It then reads the reply through getRet, which unwraps it, and checks that the
 * reply starts with the function code plus status 01. The constructor picks slot 0 and searches
 * for a channel, and UCard_OpenDev must succeed before most operations run, since they return an
 * empty, null or false result while isopendev is false. Larger payloads go out as numbered packets
 * 00 and 01, and RSA and SM2 results are read back afterwards through UCard_GetRSABuff.
 */
package com.calnelia.ucardapp;

import android.content.Context;

import com.calnelia.ucardapp.a.AESUtil;
import com.calnelia.ucardapp.a.SM4Util;
import com.calnelia.ucardapp.b.d.RefUtil;
import com.calnelia.ucardapp.b.SuperSIMController;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.SM3Digest;

/*
 * @description 封装调用U卡接口的类，此接口类是对SuperSIMController.class的进一步封装。
 *              将调用接口的组包流程以及返回结果的解析流程进行合并，简化了调用难度。
 */
public class UcardAPI {

    /**
     * Shared by every card operation: created in the constructor and used for all command writes
     * and reply reads. Most methods read the reply through getRet right after each write, which
     * keeps each request paired with its reply.
     */
    private SuperSIMController device;

    // 参考用法:无(不要修改)
    public UcardAPI(Context ctx) 
    { 
        // Field initializers run before this body even though they are declared below it. So
        // slotid is first -1 and this assignment leaves it at 0 for ChannelFilter; createSimple is
        // already true and both flags are already false here.
        slotid = 0;
        
        // Any exception while building the controller, filtering channels or searching leaves
        // IsFindChannel false. The flag becomes true only when all of these steps finish without
        // throwing.
        try
        {
        	mContext = ctx;

        	// 初始化超级SIM控制类对象
        	device = new SuperSIMController(mContext);
        	
        	// 按槽位号过滤超级SIM通道
        	device.ChannelFilter(slotid);
        	
        	// 查找有效通道
        	if(createSimple)
        	{
        		// createSimple is only assigned at its declaration in this class, so a channel
        		// search always happens at construction. UCard_OpenDev and UCard_Login can search
        		// again through checkModeAndReset.
        		device.findNextChannel_Filter();
        	}
        	
        	// 标识是否查找到超级SIM有效通道，true=找到，false没找到
        	IsFindChannel = true;
        }
        catch(Exception ex)
        {
        	IsFindChannel = false;
        }
    }

    // 不要修改
    Context  mContext = null;
    // 打开或关闭超级SIM设备
    private boolean isopendev = false;
    //标识是否查找到超级SIM有效通道
    private boolean IsFindChannel = false;
    
    //创建对象时是否查找有效通道
    private boolean createSimple = true;

    // slotid  超级SIM槽位号，构造时设为0
    private int  slotid = -1;


    private SuperSIMController getDevice(){
    	return device;
    }

	/**
	 * @description 读取卡SDSN
	 * @return 返回卡序列号(hex)
	 */
    public  String UCard_ReadSDSN()
    {
    	// An empty string means the device is not open, the write failed or getRet threw. The
    	// value 1003 means a reply arrived but its status was wrong or it carried no data after
    	// the six-character header.
    	RefUtil.d("====Ucard_ReadSDSN == ");
		boolean ret;
		String hexRet =  "";
		String resultData="";
		//
		if(isopendev == false)
		{
			return "";
		}
		//组指令
		String sCMD = "1002";
		ret = device.writeCMDSmall(sCMD);
		if(!ret)
		{
			// 向超级SIM写指令失败
			return "";
		}

		try
		{
			// 解析返回码内容
			hexRet = getRet();
		}
		catch (Exception e)
		{
			// 返回码错误
			return "";
		}
		// A good reply is the function code 1002 followed by status 01; everything after those six
		// characters is the serial number.
		if(hexRet.startsWith("100201"))
		{
			// 从返回码中解析序列号数据
			resultData = hexRet.substring(6);
			if(resultData == null ||  "".equals(resultData) )
			{
				// 数据错误
				return "1003";
			}
			// Every f and F is removed wherever it appears, not only at the end. So 1234FFFF
			// becomes 1234 and 12F4 becomes 124.
			resultData = resultData.replaceAll("f","");
			resultData = resultData.replaceAll("F","");

		}
		else
		{
			// 返回码错误
			return "1003";
		}
		//
		return resultData;

	}

	/**
	 * @description  获取随机数
	 * @param rndlen 随机数长度(不超过128)
	 * @return 返回随机数(hex)
	 */
	public String UCard_GetRnd(int rndlen)
    {
		// Returns the random bytes as the hex text that follows the 100401 header. An empty string
		// means a closed device, a length above 128, a failed write, an unreadable reply or a
		// wrong status.
		RefUtil.d("====UCard_GetRnd == ");
        boolean ret;
		String hexRet =  "";
		String resultData="";
		//
		if(isopendev == false)
		{
			return "" ;
		}
		//
		if(rndlen > 128)
		{
			return "";
		}
		//组指令
		String sCMD = "1004" + FileManager.IntToByteOneHex(rndlen);
		// The command is 1004 followed by rndlen as one byte, formatted by IntToByteOneHex.
		ret = device.writeCMDSmall(sCMD);
		if(!ret)
		{
			return "";
		}
		try
		{
			hexRet = getRet();
		}
		catch (Exception e)
		{
			return "";
		}
		if(hexRet.startsWith("100401"))
		{
			resultData = hexRet.substring(6);
			if(resultData == null && "".equals(resultData))
			{
				return "" ;
			}

		}
		else
		{
			return "";
		}
		//
		return resultData;
	}

	/**
	 * @description 超级SIM连接 内部调用，无需关心
	 */
	private boolean connect()
	{
		// Sends the same 1002 command that UCard_ReadSDSN uses and checks only that the reply
		// starts with 100201; the serial is discarded. It has no isopendev check because
		// UCard_OpenDev calls it before isopendev is set.
		boolean ret;
		String hexRet =  "";
		//组指令
		String sCMD = "1002";
		ret = device.writeCMDSmall(sCMD);
		if(!ret)
		{
			// 向超级SIM下发指令失败
			return false;
		}

		try
		{
			// 解析返回码内容
			hexRet = getRet();
		}
		catch (Exception e)
		{
			// 返回码或数据异常
			return false;
		}
		if(hexRet.startsWith("100201"))
		{

			// 返回码正常
		}
		else
		{
			// 数据错误
			return false;
		}
		//
		return true;
	}

    // UCard_OpenDev打开超级SIM设备
	public  boolean UCard_OpenDev()
	{
		// setOpenDev(true) wraps the open sequence. It is reset to false on both the failure and
		// the success path, so it is true only while checkModeAndReset and connect run.
		device.setOpenDev(true);
		RefUtil.d("====UCard_OpenDev begin== ");
		//检查当前通道模式，必要时重置通道
    	checkModeAndReset();
    	RefUtil.d("====connect() begin== slot："+slotid);
		// The channel check runs first, so the probe command goes out only after a channel of the
		// excluded types has been cleared and a new search has run.
		if(!connect())
		{
			RefUtil.d("====connect() 失败== slot："+slotid);
			device.setOpenDev(false);
			return false;
		}
		RefUtil.d("====connect() 成功== slot："+slotid);
		// Only a successful probe sets isopendev. Every method guarded by that flag stays disabled
		// until this point.
		isopendev = true;

		device.setOpenDev(false);
		return true;
	}

    // UCard_CloseDev关闭超级SIM设备
	public void UCard_CloseDev()
	{
		// isopendev is cleared before close, so later calls are refused even if close throws.
		// Exceptions from close are swallowed, and device is not set to null.
		RefUtil.d("====Ucard_CloseDev == ");
		isopendev = false;
		if(device!=null) {
            try {
                device.close();
            }catch(Exception e){

            }
        }
	}

	/**
	 * Reports only the local isopendev flag and sends nothing to the card. It reflects the last
	 * UCard_OpenDev or UCard_CloseDev outcome, not the live channel.
	 */
	public boolean getDevStatus()
	{
		RefUtil.d("====getDevStatus == ");
		return isopendev;
	}
	
	/**
	 * @description 获取超级SIM固件版本
	 * @return  返回本BYTE数组
	 */
	public byte[] UCard_GetFirmware()
	{
		// Same request and reply pattern as UCard_ReadSDSN but with function code 1003. The hex
		// after the 100301 header is converted to bytes, and every failure returns null.
		RefUtil.d("====UCard_GetFirmware == ");
		boolean ret;
		String hexRet =  "";
		String resultData="";
		//
		if(isopendev == false)
		{
			return null;
		}

		//组指令
		String sCMD = "1003";
		ret = device.writeCMDSmall(sCMD);
		if(!ret)
		{
			return null;
		}

		try
		{
			hexRet = getRet();
		}
		catch (Exception e)
		{
			return null;
		}
		if(hexRet.startsWith("100301"))
		{
			resultData = hexRet.substring(6);
			if(resultData == null && "".equals(resultData))
			{
				return null ;
			}

		}
		else
		{
			return null;
		}
		//
		return FileManager.hexToBytes(resultData);
	}


	/**
	 * 使用导出的SM4密钥在本地进行加解密
	 * @param pSM4Key SM4密钥
	 * @param inData 待处理数据
	 * @param pIV 初始化向量
	 * @param inDataExternLen 处理方式标志，0或1
	 * @param direct 方向，0：加密，1：解密
	 * @return 处理结果，失败返回null
	 */
	private byte[] UCard_SM4Symmetric(byte[] pSM4Key,byte[] inData,byte[] pIV,int inDataExternLen,int direct)
	{
		// inDataExternLen picks the mode (0 = ECB, 1 = CBC) and direct picks encrypt (0) or
		// decrypt (1). A closed device, a null key, another value, a null helper result or an
		// exception from SM4Util each gives null. pIV is passed to the ECB helpers too.
		RefUtil.d("====UCard_SM4Symmetric== ");
		byte[] _mESFSData;

		if(isopendev ==false)
		{
			return null;
		}
		if(pSM4Key ==null)
		{
			return null;
		}

		if(direct != 0 && direct != 1)
		{
			return null;
		}

		try
		{
			if(inDataExternLen == 0)
			{
				if(direct == 0)
				{
					//加密
					_mESFSData = SM4Util.encryptECB(inData,pSM4Key,pIV);

				}
				else
				{
					//解密
					_mESFSData = SM4Util.decryptECB(inData,pSM4Key,pIV);
				}
				//
				if(_mESFSData!=null)
				{
					return _mESFSData;
				}

			}
			else if(inDataExternLen == 1)
			{
				//
				if(direct == 0)
				{
					//加密
					_mESFSData = SM4Util.encryptCBC(inData,pSM4Key,pIV);

				}
				else
				{
					//解密
					_mESFSData = SM4Util.decryptCBC(inData,pSM4Key,pIV);
				}
				//
				if(_mESFSData!=null)
				{
					return _mESFSData;
				}
			}
			else
			{
				return null;
			}
		}
		catch (Exception e)
		{
			return null;
		}

		return null;
	}
	/**
	 * 使用导出的3DES密钥在本地进行加解密
	 * @param pTDESKey 3DES密钥
	 * @param inData 待处理数据
	 * @param pIV 初始化向量
	 * @param inDataExternLen 1：CBC模式，0：ECB模式
	 * @param direct 0:加密 1：解密
	 * @return 处理结果，失败返回null
	 */

	private byte[] UCard_3DESSymmetric(byte[] pTDESKey,byte[] inData,byte[] pIV,int inDataExternLen,int direct)
	{
		// inDirect starts as ENCRYPT_MODE and only direct == 1 changes it, so any direct value
		// other than 1 encrypts.
		RefUtil.d("====UCard_3DESSymmetric Encrypt== ");
		int inDirect = Cipher.ENCRYPT_MODE;
		if(direct == 0)
		{
			inDirect = Cipher.ENCRYPT_MODE;//加密
		}
		if(direct == 1)
		{
			inDirect = Cipher.DECRYPT_MODE;//解密
		}
		try
		{
			// DESedeKeySpec needs at least 24 key bytes. This is why UCard_3DES_SM4_AESSymmetric
			// widens a 16-byte exported key to 24 bytes before calling here.
			if(inDataExternLen == 1)
			{
				//CBC模式
                DESedeKeySpec spec = new DESedeKeySpec(pTDESKey);
                SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DESede");
                SecretKey sKey = secretKeyFactory.generateSecret(spec);
                // With NoPadding, inData must already be a whole number of 8-byte blocks.
                // Otherwise doFinal throws, and the empty catch below leads to the final null.
                Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
				IvParameterSpec iv = new IvParameterSpec(pIV);
                cipher.init(inDirect,sKey,iv);
				return  cipher.doFinal(inData);//返回处理后的数据

			}
			else if(inDataExternLen ==0)
			{
				//ECB模式
				String trans = "DESede/ECB/NoPadding";
				SecretKeySpec key = new SecretKeySpec(pTDESKey,"DESede");
				Cipher cipher = Cipher.getInstance(trans);
				cipher.init(inDirect,key);
				return  cipher.doFinal(inData);
			}

			// Only inDataExternLen values 0 and 1 select a mode; anything else returns null
			// without touching the cipher.
			return null;

		} catch (Exception e) {
		}

		return null;
	}
	/**
	 * TDES卡内加解密 多包方式
	 *
	 * @param keyindex 密钥索引
	 * @param inData   待处理数据
	 * @param Iv       向量
	 * @param direct   加解密方向
	 * @param flag     模式标志
	 * @return 处理结果，失败返回null
	 */
	private byte[] UCard_3DESSymmetric(int keyindex, byte[] inData, byte[] Iv, int direct, int flag)
	{
		// Runs TDES on the card with the key stored at keyindex, in two packets. Packet 00 carries
		// the key index, flag, direction, padded data length and IV; packet 01 carries the padded
		// data. The data after each reply's 103A01 header is appended, and the result is converted
		// to bytes.
		boolean ret;
		String retData = "";
		//
		if (isopendev == false)
		{
			return null;
		}
		//
		if (inData.length > 128)
		{
			// Input above 128 bytes is refused, which keeps the padded data within 256 hex
			// characters.
			return null;
		}
		// If the hex is not a whole number of 8-byte blocks, 80 is appended and then 00 pairs up
		// to the next block boundary. Block-aligned input, including empty input, gets no padding.
		// Example: 5 bytes give 10 hex characters, 80 makes 12 and two 00 pairs make 16, so 8
		// bytes are sent.
		String hexData = FileManager.bytesToHex(inData);
		//
		if (hexData.length() % 16 != 0)
		{
			hexData = hexData + "80";
		}
		//
		while (hexData.length() < 256)
		{
			//按8字节分组用00补齐
			if (hexData.length() % 16 == 0)
			{
				break;
			}
			hexData = hexData + "00";
		}
		//
		if(Iv == null)
		{
			//未传向量时使用全0向量
			Iv = FileManager.hexToBytes("00000000000000000000000000000000");
		}
		//
		try
		{
			// Packet 00 (the header) is always written before packet 01 (the data). A failed
			// write, a reply not starting with 103A, or a status other than 01 ends the method
			// with null.
			for (int i = 0; i < 2; i++)
			{
				//组包
				String cmd = "103a";
				String strPackID = FileManager.IntToByteOneHex(i);
				String strDataLen = "";

				//
				if (0 == i)
				{
					// The length field is the padded byte count, half the hex length. A 5-byte
					// input is announced as 8 bytes.
					strDataLen = FileManager.IntToByteOneHex(hexData.length() / 2);
					//
					cmd = cmd + strPackID + FileManager.IntToByteOneHex(keyindex) + FileManager.IntToByteOneHex(flag) + FileManager.IntToByteOneHex(direct) + strDataLen + FileManager.bytesToHex(Iv);
				}
				else
				{
					cmd = cmd + strPackID + hexData;
				}
				//
				ret = device.writeCMDSmall(cmd);
				if (!ret)
				{
					return null;
				}

				String resultMsg = "";
				try
				{
					resultMsg = getRet();
					// The reply is checked with uppercase 103A even though the command was built
					// with lowercase 103a.
					if (!resultMsg.startsWith("103A"))
					{
						return null;
					}
					String _code = resultMsg.substring(0, 6);
					if (!_code.equals("103A01"))
					{
						return null;
					}
					//only catch data.
					String _retData = resultMsg.substring(6);
					retData = retData + _retData;
				}
				catch (Exception e)
				{
					// 解析异常，直接返回
					return null;
				}
			}
		} catch (Exception ex)
		{

		}
		//
		return FileManager.hexToBytes(retData);
	}
	//是否在卡内完成对称运算
	private boolean bInCard = true;	
	/** 对称加解密，数据按包拆分后发送到卡内处理。
	 * @param keyindex 密钥索引
	 * @param inData    待处理数据
	 * @param Iv   向量
	 * @param direct  方向参数
	 * @param mode   模式参数
	 * @param algorithm 0x00 :		TDES
	 * 0x01:		SM4
	 * 0x02 :		AES
	 * @return  返回处理结果
	 */

	public   byte[] UCard_3DES_SM4_AESSymmetric(int keyindex,byte[] inData,byte[] Iv,int direct,int mode,int algorithm)
	{
		// algorithm 0 is TDES, 1 is SM4 and 2 is AES; other values return null. bInCard is only
		// assigned at its declaration in this class, so the TDES and SM4 branches take the in-card
		// paths. The export-then-compute-locally branches after them are reached only if that flag
		// is changed. AES always exports the key and computes locally.
		RefUtil.d("====UCard_3DES_SM4_AESSymmetric== ");
		if(algorithm == 0)
		{
			if(bInCard)
			{
             return UCard_3DESSymmetric(keyindex,inData,Iv,direct,mode);
			}
			//
			byte[] _data = UCard_3DESExportKey(keyindex);//选择密钥
			if(_data != null && _data.length > 0)
			{
				String hexData = FileManager.bytesToHex(_data);
				// A 16-byte two-key TDES key is widened to the 24-byte K1 K2 K1 form that
				// DESedeKeySpec accepts. Its first 16 hex characters (8 bytes) are appended, so 32
				// hex characters become 48.
				if (_data.length == 16)//16字节密钥需扩展为24字节
				{
					String _pre = hexData.substring(0, 16);//追加密钥的前8字节
					hexData = hexData + _pre;
					_data = FileManager.hexToBytes(hexData);
				}
				return UCard_3DESSymmetric(_data,inData,Iv,direct,mode);
			}
		}
		else if(algorithm == 1)//SMS4
		{
			if(bInCard)
			{
             return UCard_SM4Symmetric(keyindex,inData,Iv,direct,mode);
			}
			else
			{
				return UCard_SM4Symmetric(UCard_SM4ExportKey(keyindex),inData,Iv,direct,mode);
			}
		}
		else if(algorithm == 2)
		{
			// Export needs an open device and keyindex 1 to 3. Otherwise _data is null and is
			// passed on as it is.
			byte[] _data = UCard_3DES_SM4_AESExportKey(algorithm,keyindex);//选择密钥
            // mode is passed as inDataExternLen (1 = CBC, 0 = ECB) and direct as the direction.
            return UCard_AESSymmetric(_data,inData,Iv,mode,direct);
		}
		//
		return null;
	}
	// 内部调用，使用导出的AES密钥在本地进行加解密
	private byte[] UCard_AESSymmetric(byte[] pAESKey,byte[] inData,byte[] pIV,int inDataExternLen,int direct)
	{
		// inDataExternLen 1 uses CBC with pIV and 0 uses ECB without an IV; direct 0 encrypts and
		// 1 decrypts. Any other value, or any exception from AESUtil, gives null.
		RefUtil.d("====UCard_AESSymmetric Encrypt== ");
		try
		{
			if(inDataExternLen == 1)
			{
				if(direct ==0)
				{
					//Encrypted
					return  AESUtil.encryptCBC(inData,pAESKey,pIV);
				}
				else if(direct ==1)
				{
					//Decrypt
					return  AESUtil.decryptCBC(inData,pAESKey,pIV);
				}
				else
				{
					return null;
				}

			}
			else if(inDataExternLen ==0)
			{
				if(direct ==0)
				{
					//Encrypted
					return  AESUtil.encryptECB(inData,pAESKey);
				}
				else if(direct ==1)
				{
					//Decrypt
					return  AESUtil.decryptECB(inData,pAESKey);
				}
				else
				{
					return null;
				}
			}
			//
			return null;
		}
		catch (Exception e)
		{

		}
		//
		return null;
	}

	//SM4卡内加解密，数据按包拆分后发送到卡内处理
	public byte[] UCard_SM4Symmetric(int keyindex,byte[] inData,byte[] Iv,int direct,int mode) {

		// Same two-packet exchange as the in-card TDES method, but with function code 103b and
		// padding to 16-byte blocks. Example: 20 bytes give 40 hex characters, 80 makes 42, and 00
		// pairs fill to 64, so 32 bytes are sent and announced in the length field.
		boolean ret;
		String retData = "";
		//
		if (isopendev == false) {
			return null;
		}
		//
		if (inData.length > 128) {
			return null;
		}
		String hexData = FileManager.bytesToHex(inData);

		//按16字节分组补齐
		if(hexData.length() % 32 !=0)
		{
			hexData = hexData + "80";
		}

		// Input already a multiple of 16 bytes, including empty input, leaves this loop at once
		// with no padding added.
		while( hexData.length() <256)
		{
			//不足一组的用00补齐
			if(hexData.length() % 32 ==0)
			{
				break;
			}
			hexData = hexData + "00";
		}
		//
		if (Iv == null) {
			// Without a caller IV, a 16-byte vector of zeros goes into the header packet.
			Iv = FileManager.hexToBytes("00000000000000000000000000000000");
		}
		try {
			for (int i = 0; i < 2; i++)
			{
				String cmd = "103b";
				String strDataLen = "";
				String strPackID = FileManager.IntToByteOneHex(i);//包序号
				if (0 == i)
				{
					strDataLen = FileManager.IntToByteOneHex(hexData.length() / 2);//数据长度
					cmd = cmd + strPackID + FileManager.IntToByteOneHex(keyindex) + FileManager.IntToByteOneHex(mode) +
					 FileManager.IntToByteOneHex(direct) + strDataLen + FileManager.bytesToHex(Iv);
				} else {
					cmd = cmd + strPackID + hexData;
				}
				ret = device.writeCMDSmall(cmd);
				if (!ret) {
					return null;
				}
				//
				String resultMsg = "";
				try {
					resultMsg = getRet();
					// Replies are matched on uppercase 103B although the command uses lowercase
					// 103b; each reply's data after 103B01 is appended in packet order.
					if (!resultMsg.startsWith("103B")) {
						return null;
					}
					String _code = resultMsg.substring(0, 6);
					if (!_code.equals("103B01")) {
						return null;
					}
					//only catch data.
					String _retData = resultMsg.substring(6);
					retData = retData + _retData;
				} catch (Exception e) {
					// 解析异常，直接返回
					return null;
				}
			}
		} catch (Exception ex) {

		}
		return FileManager.hexToBytes(retData);
	}

	//导入对称密钥，索引1-3，3DES密钥长度16byte
	private boolean UCard_3DESImportKey(byte[] keyIndex,int cardIndex)
	{
		// Writes 103f, the slot number and the 16 key bytes in one command; keyIndex holds the key
		// bytes and cardIndex the slot (1 to 3). Only a reply starting with 103F01 returns true; a
		// 103F reply with another status, or any other reply, returns false.
		RefUtil.d("====UCard_3DESImportKey== ");
		boolean ret;
		if(isopendev ==false)
		{
			return false;
		}
		//
		if(cardIndex < 1 || cardIndex > 3)
		{
			return  false;
		}
        //
		if(keyIndex.length != 16 )
		{
			return  false;
		}
		//
		String cmd = "103f";
		cmd = cmd + FileManager.IntToByteOneHex(cardIndex);
		cmd = cmd + FileManager.bytesToHex(keyIndex);
		ret = device.writeCMDSmall(cmd);
		//
		if(!ret)
		{
			return  false;
		}
		//
		String resultMsg = "";
		try {
			resultMsg = getRet();
		} catch (Exception e) {
			return false;
		}
		if (resultMsg.startsWith("103F")) {
			if(!resultMsg.startsWith("103F01")) {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}
	//导入对称密钥，索引1-3，SM4密钥长度16byte
	private boolean UCard_SM4ImportKey(byte[] keyIndex,int cardIndex)
	{
		// Same layout and checks as the TDES import but with function code 1041. The reply must
		// start with 104101.
		RefUtil.d("====UCard_SM4ImportKey== ");
		boolean ret;
		//
		if(isopendev ==false)
		{
			return false;
		}
		//
		if(cardIndex < 1 || cardIndex > 3)
		{
			return  false;
		}
		//
		if(keyIndex.length != 16 )
		{
			return  false;
		}
		//
		String cmd = "1041";
		cmd = cmd + FileManager.IntToByteOneHex(cardIndex);
		cmd = cmd + FileManager.bytesToHex(keyIndex);
		//
		ret = device.writeCMDSmall(cmd);
		if(!ret)
		{
			return  false;
		}
		String resultMsg = "";
		try {
			resultMsg = getRet();
		} catch (Exception e) {
			return false;
		}

		if (resultMsg.startsWith("1041")) {
			if(!resultMsg.startsWith("104101")) {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}
	// 导入对称密钥，索引1-3，AES密钥长度16byte
	private boolean UCard_AESImportKey(byte[] keyIndex,int cardIndex)
	{
		// Same layout and checks as the TDES import but with function code 104b. The reply must
		// start with 104B01.
		boolean ret;
		//
		if(isopendev ==false)
		{
			return false;
		}
		//
		if(cardIndex < 1 || cardIndex > 3)
		{
			return  false;
		}
		//
		if(keyIndex.length != 16 )
		{
			return  false;
		}
		//
		String cmd = "104b";
		cmd = cmd + FileManager.IntToByteOneHex(cardIndex);
		cmd = cmd + FileManager.bytesToHex(keyIndex);
		//
		ret = device.writeCMDSmall(cmd);
		if(!ret)
		{
			return  false;
		}
		//
		String resultMsg = "";
		try {
			resultMsg = getRet();
		} catch (Exception e) {
			return false;
		}
		if (resultMsg.startsWith("104B")) {
			if(!resultMsg.startsWith("104B01")) {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * algorithm ：		0x00 = 3DES
	 * 0x01 = SM4
	 * 0x02 = AES
	 * 密钥长度16字节，只能导入到1，2，3区.
	 */

	public boolean UCard_3DES_SM4_AESImportKey(byte[] keyIndex,int algorithm,int cardIndex)
	{
		// An unknown algorithm value skips all three branches, so ret stays false.
		boolean ret = false;
		if(algorithm == 0)
		{
		   ret = UCard_3DESImportKey(keyIndex,cardIndex);
		}
		else if(algorithm == 1)
		{
			ret = UCard_SM4ImportKey(keyIndex,cardIndex);
		}
		else if(algorithm == 2)
		{
			ret = UCard_AESImportKey(keyIndex,cardIndex);
		}
		//
		return ret;
	}

	// 超级SIM中获取密钥
	public  byte[] UCard_3DES_SM4_AESExportKey(int algorithm,int keyindex)
	{

		// Dispatches on algorithm (0 TDES, 1 SM4, 2 AES); any other value returns null without
		// sending a command.
		if(algorithm == 0)
		{
			return UCard_3DESExportKey(keyindex);
		}
		else if(algorithm == 1)
		{
			return UCard_SM4ExportKey(keyindex);
		}
		else if(algorithm == 2)
		{
			return UCard_AESExportKey(keyindex);
		}
		return null;

	}
	//从超级SIM导出3DES密钥
    private byte[] UCard_3DESExportKey(int keyindex)
	{
		// Sends 103e plus the slot (1 to 3). On a 103E01 header it returns all bytes after those
		// six characters as the key, whatever their length.
		boolean ret;
		String hexRet =  "";
		if(isopendev ==false)
		{
			return null;
		}
		//
		if(keyindex < 1 || keyindex > 3)
		{
			return  null;
		}
		//组指令
		String cmd = "103e";
		cmd = cmd + FileManager.IntToByteOneHex(keyindex);
		ret = device.writeCMDSmall(cmd);
		//
		if(!ret)
		{
			return  null;
		}

		try
		{
			// 解析返回码内容
			hexRet = getRet();

			if(hexRet.startsWith("103E"))
			{
				// The first six characters hold the function code and status; only status 01 goes
				// on to return key data.
				String head= hexRet.substring(0, 6);
				if (!("103E01".equals(head))) {
					//
					return null;
				}
				hexRet = hexRet.substring(6);
				return FileManager.hexToBytes(hexRet);
				//
			}
			else
			{
				// 返回码错误
				return null;
			}
		}
		catch (Exception e)
		{
			// 返回码或数据异常
			return  null;
		}

	}
	//从超级SIM导出SM4密钥
	private byte[] UCard_SM4ExportKey(int keyindex )
	{
		// Same as the TDES export but with function code 1040 and success header 104001.
		boolean ret;
		String hexRet =  "";
		if(isopendev ==false)
		{
			return null;
		}
		//
		if(keyindex < 1 || keyindex > 3)
		{
			return  null;
		}
		//组指令
		String cmd = "1040";
		cmd = cmd + FileManager.IntToByteOneHex(keyindex);
		ret = device.writeCMDSmall(cmd);
		//
		if(!ret)
		{
			return null;
		}

		try
		{
			// 解析返回码内容
			hexRet = getRet();
			//
			if(hexRet.startsWith("1040"))
			{
				String head = hexRet.substring(0, 6);
				if (!("104001".equals(head))) {
					//
					return null;
				}
				hexRet = hexRet.substring(6);
				return FileManager.hexToBytes(hexRet);
			}
			else
			{
				// 返回码错误
				return null;
			}
		}
		catch (Exception e)
		{
			// 返回码或数据异常
			return null;
		}
	}
	//从超级SIM导出AES密钥
	private byte[] UCard_AESExportKey(int keyindex)
	{
		// Same as the TDES export but with function code 104a and success header 104A01.
		boolean ret;
		String hexRet =  "";
		//
		if(isopendev ==false)
		{
			return null;
		}
		//
		if(keyindex < 1 || keyindex > 3)
		{
			return  null;
		}
		//组指令
		String cmd = "104a";
		cmd = cmd + FileManager.IntToByteOneHex(keyindex);
		ret = device.writeCMDSmall(cmd);

		//
		if(!ret)
		{
			return null;
		}

		try
		{
			// 解析返回码内容
			hexRet = getRet();
			//
			if(hexRet.startsWith("104A"))
			{
				String head = hexRet.substring(0, 6);
				if (!("104A01".equals(head))) {

					return null;
				}
				hexRet = hexRet.substring(6);
				return FileManager.hexToBytes(hexRet);
			}
			else
			{
				// 返回码错误
				return null;
			}
		}
		catch (Exception e)
		{
			// 返回码或数据异常
			return null;
		}
	}

	/**
	 * 在卡内生成对称密钥
	 * @param algorithm 0=TDES  1=SM4  2=AES
	 * @param keyType   密钥区范围1-3
	 * @return 成功返回true
	 */
	public boolean UCard_3DES_SM4_AESCreateKey(int algorithm,int keyType)
	{
		// algorithm 0, 1 and 2 map to the TDES, SM4 and AES create methods; other values return
		// false.
		RefUtil.d("====UCard_3DES_SM4_AESCreateKey== ");
		if(algorithm == 0)
		{
			return UCard_3DESCreateKey(keyType);
		}
		else if(algorithm == 1)
		{
			return UCard_SM4CreateKey(keyType);
		}
		else if(algorithm == 2)
		{
			return UCard_AESCreateKey(keyType);
		}
		return false;
	}

	// 生成3DES对称密钥
	private boolean UCard_3DESCreateKey(int keyindex)
			{
				// All three create methods share function code 103d. The next byte picks the
				// algorithm (00 TDES, 01 SM4, 02 AES) and the one after it is the slot 1 to 3, so
				// the success prefix 103D01 is the same for each.
				RefUtil.d("====UCard_3DESCreateKey== ");
		boolean ret;
				//
		if(isopendev ==false)
		{
			return false;
		}
				//
		if(keyindex < 1 || keyindex > 3)
		{
			return  false;
		}
				//组指令
		String cmd = "103d";
		cmd = cmd +"00"+ FileManager.IntToByteOneHex(keyindex);
		ret = device.writeCMDSmall(cmd);
		//
        if(!ret)
		{
			return false;
			}
		String resultMsg = "";
		try {
			resultMsg = getRet();
		} catch (Exception e) {
			return false;
		}
		if (resultMsg.startsWith("103D")) {
			if(!resultMsg.startsWith("103D01")) {
				return false;
			}
		} else {
			return false;
	}
		return true;
	}
	// 生成SM4对称密钥
	private boolean UCard_SM4CreateKey(int keyindex)
		{
			// SM4 variant: algorithm byte 01 after 103d, same slot range and success prefix.
			RefUtil.d("====UCard_SM4CreateKey== ");
			boolean ret;
			//
			if(isopendev ==false)
			{
				return false;
			}
			//
			if(keyindex < 1 || keyindex > 3)
			{
				return  false;
			}
			//组指令
			String cmd = "103d";
			cmd = cmd +"01"+ FileManager.IntToByteOneHex(keyindex);
			ret = device.writeCMDSmall(cmd);
			//
		if(!ret)
		{
			return false;
			}
			String resultMsg = "";
		try {
			resultMsg = getRet();
		} catch (Exception e) {
			return false;
		}
		if (resultMsg.startsWith("103D")) {
			if(!resultMsg.startsWith("103D01")) {
				return false;
		}
	} else {
		return false;
	}
		return true;
}
	// 生成AES对称密钥
	private boolean UCard_AESCreateKey(int keyindex) {
		// AES variant: algorithm byte 02 after 103d, same slot range and success prefix.
		RefUtil.d("====UCard_AESCreateKey== ");
		boolean ret;
		//
		if (isopendev == false) {
			return false;
		}
		//
		if(keyindex < 1 || keyindex > 3)
				{
				return  false;
				}
				//组指令
		String cmd = "103d";
		cmd = cmd +"02"+ FileManager.IntToByteOneHex(keyindex);
		ret = device.writeCMDSmall(cmd);
		//
		if(!ret)
				{
				return false;
				}
		String resultMsg = "";
		try {
		resultMsg = getRet();
		} catch (Exception e) {
		return false;
		}
		if (resultMsg.startsWith("103D")) {
		if(!resultMsg.startsWith("103D01")) {
				return false;
				}
				} else {
				return false;
				}
				return true;
}

	/**
	 * RSA：密钥索引1-3长度256字节，4-6长度128字节
	 */
		//导入公钥
		public  boolean UCard_ImportPubKey(int algorithm,int cardIndex,byte[] infoCfg)
		{
			// algorithm 0 goes to RSA and 1 to SM2; anything else returns false without touching
			// the card.
			RefUtil.d("====UCard_ImportPubKey== ");
			if(algorithm == 0)
			{
				//RSA
				return UCard_ImportPubKeyRSA(cardIndex,infoCfg);
			}
			else if(algorithm == 1)
			{
				//SM2
				return UCard_ImportPubKeySM2(cardIndex,infoCfg);
			}
			else
			{
				return false;
			}
		}
		// RSA导入
		private boolean UCard_ImportPubKeyRSA(int cardIndex,byte[] infoCfg)
		{
			// Slots 1 to 3 need exactly 256 bytes, sent as two packets; slots 4 to 6 need exactly
			// 128 bytes, sent as one. Each packet is 1043, the packet number, the slot, then 128
			// bytes (256 hex characters) of key data.
			boolean ret;
			//
			if(isopendev ==false)
			{
				return false;
			}

			if(cardIndex < 1 || cardIndex > 6)
			{
				return  false;
			}

			if(cardIndex <= 3 && cardIndex >= 1)
			{
				if(infoCfg.length != 256)
				{
					return false;
				}
			}

			if(cardIndex <= 6 && cardIndex >= 4)
			{
				if(infoCfg.length != 128)
				{
					return false;
				}
			}
			//
			String cmd = "1043";
			String strData = FileManager.bytesToHex(infoCfg);
			// 收到成功返回码前视为失败
			int  nErr = 1;
			//
			for(int i =0;i<2;i++)
			{
				String strPackID = FileManager.IntToByteOneHex(i);

				// For slots 4 to 6 the loop stops after packet 00, whose 256-character slice
				// already holds the whole 128-byte key.
				if(1 == i  && cardIndex <= 6 && cardIndex >=4)
				{
					break;
				}

				String cmdN;
				if(0 == i)
				{

					// Example for slot 2: the 256-byte key is 512 hex characters. Packet 00
					// carries characters 0 to 255 and packet 01 characters 256 to 511.
					String strData1 = strData.substring(0,256);
					cmdN = cmd + strPackID + FileManager.IntToByteOneHex(cardIndex) + strData1;
				}
				else
				{
					String strData2 = strData.substring(256);
					cmdN = cmd + strPackID + FileManager.IntToByteOneHex(cardIndex) + strData2;
				}
				//
				ret = device.writeCMDSmall(cmdN);
				//
				if(!ret)
				{
					return false;
				}
				//
				String resultMsg = "";
				try
				{
					// 解析返回码内容
					resultMsg= getRet();
					if(resultMsg.startsWith("1043"))
					{
						if(resultMsg.startsWith("104301"))
						{
							nErr = 0;
							//no error for recv.
						}
						else
						{
							return false;
						}

					}
					else
					{
						return false;
					}
				}
				catch (Exception e)
				{
					return false;
				}

			}
			// nErr becomes 0 only after a 104301 reply, and any bad reply returns at once. So
			// reaching here with nErr 0 means every packet sent was acknowledged.
			if(nErr != 0)
			{
				return false;
			}
			//
			return true;
		}
		// SM2导入
		private boolean UCard_ImportPubKeySM2(int cardIndex,byte[] infoCfg)
		{
			// The SM2 public key must be exactly 64 bytes and the slot 1 to 3, and it goes in one
			// 1047 command. A reply not starting with 1047 skips the if and reaches the final
			// return false.
			boolean ret;
			if(isopendev ==false)
			{
				return false;
			}
			//
			if(infoCfg.length != 64)
			{
				return  false;
			}
			//
			if(cardIndex < 1 || cardIndex > 3)
			{
				return  false;
			}
			//
			String cmd = "1047";
			//
			cmd = cmd + FileManager.IntToByteOneHex(cardIndex) + FileManager.bytesToHex(infoCfg);
			//
			ret = device.writeCMDSmall(cmd);
			if(!ret)
			{
				return  false;
			}
			//
			String resultMsg = "";
			try
			{
				// 解析返回码内容
				resultMsg= getRet();
				if(resultMsg.startsWith("1047"))
				{
					if(resultMsg.startsWith("104701"))
					{
						//
						return  true;
					}
					else
					{
						return false;
					}

				}

			}
			catch (Exception e)
			{
				return false;
			}
			return false;
		}

		/**
		 * Any algorithm other than 0 is treated as SM2. A zero-length key is refused here, the
		 * helpers then enforce their own length and slot rules, and any exception they throw
		 * becomes false.
		 */
		public boolean UCard_ImportPriKey(int algorithm,int cardIndex,byte[] infoCfg)
		{
			if(isopendev ==false)
			{
				return false;
			}
			//
			if(infoCfg.length <= 0)
			{
				return false;
			}
			//
			try
			{
				if(algorithm ==0)
				{
					// RSA
					return UCard_ImportPriKeyRSA(cardIndex,infoCfg);
				}
				else
				{
					return UCard_ImportPriKeySM2(cardIndex,infoCfg);
				}
			}
			catch (Exception e)
			{
			}
			//
			return false;
		}

		/**
		 * Same slot rules and packet split as the RSA public-key import: 256 bytes in two packets
		 * for slots 1 to 3, 128 bytes in one packet for slots 4 to 6. Function code is 1045 and
		 * the success prefix is 104501.
		 */
		private boolean UCard_ImportPriKeyRSA(int cardIndex,byte[] strData)
		{
			boolean ret;
			//
			if(isopendev ==false)
			{
				return false;
			}
			//
			if(cardIndex < 1 || cardIndex > 6)
			{
				return  false;
			}
            //
			if(cardIndex <= 3 && cardIndex >= 1)
			{
				if (strData.length != 256) {
					return false;
				}
			}

			if(cardIndex <= 6 && cardIndex >= 4)
			{
				if (strData.length != 128) {
					return false;
				}
			}
			//
			String cmd = "1045";
			String strHex = FileManager.bytesToHex(strData);
			// 收到成功返回码前视为失败
			int  nErr = 1;
			for(int i =0;i<2;i++)
			{
				String strPackID = FileManager.IntToByteOneHex(i);
				if(1 == i  && cardIndex <= 6 && cardIndex >=4)
				{
					break;
				}
				//
				// 发送数据包
				String cmdN;
				if(0 == i)
				{
					String strHex1 = strHex.substring(0,256);
					cmdN = cmd + strPackID + FileManager.IntToByteOneHex(cardIndex) + strHex1;
				}
				else
				{
					String strHex2 = strHex.substring(256);
					cmdN = cmd + strPackID + FileManager.IntToByteOneHex(cardIndex) + strHex2;
				}
				//
				ret = device.writeCMDSmall(cmdN);
				if(!ret)
				{
					// 发送失败
					return false;
				}
				//
				String resultMsg = "";
				try
				{
					// 解析返回码内容
					resultMsg= getRet();
					if(resultMsg.startsWith("1045"))
					{
						if(resultMsg.startsWith("104501"))
						{
							nErr = 0;
						}
						else
						{
							// 返回码错误
							return false;
						}

					}
					else
					{
						//返回码不匹配，直接返回
						return false;
					}
				}
				catch (Exception e)
				{
					// 解析返回码异常，直接返回
					return false;
				}
			}
			if(nErr != 0)
			{
				return false;
			}
			//
			return true;
		}
		//
		private boolean UCard_ImportPriKeySM2(int cardIndex,byte[] infoCfg)
		{
			// The SM2 private key must be exactly 32 bytes with slot 1 to 3, and it goes in a
			// single 1049 command. Only a reply starting with 104901 returns true; every other
			// reply reaches the final false.
			boolean ret;
			//
			if(isopendev ==false)
			{
				return false;
			}
			//
			if(infoCfg.length != 32)
			{
				return false;
			}
			//
			if(cardIndex < 1 || cardIndex > 3)
			{
				return  false;
			}
			//
			String cmd = "1049";
			String strHex = FileManager.bytesToHex(infoCfg);
			cmd = cmd + FileManager.IntToByteOneHex(cardIndex) + strHex;
			ret = device.writeCMDSmall(cmd);
			if(!ret)
			{
				return  false;
			}

			//
			String resultMsg = "";
			try
			{
				//
				resultMsg = getRet();
				//
				if(resultMsg.startsWith("1049"))
				{
					if(resultMsg.startsWith("104901"))
					{
						return true;
					}
				}
			}
			catch (Exception e)
			{
				//
				return false;
			}
			//
			return false;
		}
		//
		public  byte[] UCard_GetPriKeyInfo(int algorithm,int cardIndex)
		{
			// algorithm 0 reads an RSA private key and 1 an SM2 one; other values return null.
			if(algorithm == 0)
			{
				return UCard_GetPriKeyInfo_RSA(cardIndex);
			}
			else if(algorithm == 1)
			{
				return UCard_GetPriKeyInfo_SM2(cardIndex);
			}
			//
			return  null;
		}
		// RSA 获取超级SIM的私钥
		private byte[] UCard_GetPriKeyInfo_RSA(int cardIndex)
		{
			// Requests data with 1044 plus the packet number and slot, joining the data after each
			// 104401 header. Slots 1 to 3 use packets 00 and 01, while slots 4 to 6 use only 00.
			// Any failed write or bad reply returns null at once.
			boolean ret;
			if(isopendev ==false)
			{
				return null;
			}
			//
			if(cardIndex < 1 || cardIndex > 6)
			{
				return  null;
			}
			//
			String cmd = "1044";
			int  nErr = 0;
			String strHex = "";
            //
			for(int i =0;i<2;i++)
			{
				if(1 == i && cardIndex <= 6 && cardIndex >= 4)
				{
					break;
				}
				String strPackID = FileManager.IntToByteOneHex(i);
				String strCardID = FileManager.IntToByteOneHex(cardIndex);
				String cmdN = cmd + strPackID + strCardID;
				ret = device.writeCMDSmall(cmdN);
				if(!ret)
				{
					// 下发包失败，直接返回
					return null;
				}

				String resultMsg = "";
				try
				{
					// 解析返回码内容
					resultMsg = getRet();

					//
					if(resultMsg.startsWith("1044"))
					{
						//
						String _hexRet = resultMsg.substring(0,6);
						//
						if(_hexRet.equals("104401"))
						{

							nErr = 0;
							//取返回的数据
							String _strHex = resultMsg.substring(6);
							strHex = strHex  + _strHex;

						}
						else
						{
							//返回码错误，直接返回
							return null;
						}

					}
					else
					{
						// 返回码错误，直接返回
						return null;
					}

				}
				catch (Exception ex)
				{
					//返回码解析错误，直接返回
					return null;
				}

			}
			//
			if(nErr != 0)
			{
				return null;
			}
			//
			return FileManager.hexToBytes(strHex);
		}
		//SM2 获取超级SIM内部私钥
		private byte[] UCard_GetPriKeyInfo_SM2(int cardIndex)
		{
			// A single 1048 command with slot 1 to 3; the bytes after the 104801 header are
			// returned.
			boolean ret;
			if(isopendev ==false)
			{
				return null;
			}
			//
			if(cardIndex < 1 || cardIndex > 3)
			{
				return  null;
			}
			//
			String cmd = "1048";
			cmd = cmd + FileManager.IntToByteOneHex(cardIndex);
			ret = device.writeCMDSmall(cmd);
			if(!ret)
			{
				return  null;
			}

			//
			String resultMsg = "";
			String strHex  = "";
			try
			{
				// 解析返回码内容
				resultMsg= getRet();
				//
				if(resultMsg.startsWith("1048"))
				{
					//
					String _hexRet = resultMsg.substring(0,6);
					if(_hexRet.equals("104801"))
					{
						//取返回的数据
						strHex = resultMsg.substring(6);
					}
					else
					{
						// 返回码错误，直接返回
						return null;
					}

				}
				else
				{
					// 返回码错误，直接返回
					return null;
				}
			}
			catch (Exception e)
			{
				//返回码解析错误，直接返回
				return  null;
			}
			//
			return FileManager.hexToBytes(strHex);
		}

		/**
		 * algorithm 0 generates an RSA pair at slots 1 to 6 (105a) and 1 an SM2 pair at slots 1 to
		 * 3 (1060); other values return false. Only a success flag is returned, and the keys are
		 * read with the GetPubKeyInfo and GetPriKeyInfo methods.
		 */
		public boolean  UCard_GenerateKeyPair(int algorithm,int cardIndex)
		{
			//   RSA，cardIndex=1-6
			if(isopendev ==false)
			{
				return false;
			}
			//
			if(algorithm == 0)
			{
				return  UCard_GenerateKeyPair_RSA(cardIndex);
			}

			if(algorithm == 1)
			{
				return  UCard_GenerateKeyPair_Sm2(cardIndex);
			}

			return false;
		}
		//SM2 generate key pair 
		private boolean UCard_GenerateKeyPair_Sm2(int cardIndex)
		{
			// Success is judged on the 106001 prefix alone; any other reply or an exception from
			// getRet gives false.
			RefUtil.d("====UCard_GenerateKeyPair_Sm2 == ");
			boolean ret;
			if(isopendev ==false)
			{
				return false;
			}
			//
			if(cardIndex < 1 || cardIndex > 3)
			{
				return  false;
			}
			//
			String cmd = "1060";
			cmd = cmd + FileManager.IntToByteOneHex(cardIndex);
			ret = device.writeCMDSmall(cmd);
            //
			if(!ret)
			{
				return  false;
			}
			String resultMsg = "";
			try
			{
				// 解析返回码内容
				resultMsg= getRet();
				if(resultMsg.startsWith("106001"))
				{
					return true;
				}
				else
				{
					return  false;
				}
			}
			catch (Exception e)
			{
				// 返回码或数据异常
				return false;
			}

		}
		//RSA 1-6
		private boolean UCard_GenerateKeyPair_RSA(int cardIndex)
		{
			// Checks the reply directly against 105A01 with no separate 105A test, which gives the
			// same result as the two-step check elsewhere.
			RefUtil.d("====UCard_GenerateKeyPair_RSA == ");
			boolean ret;
			if(isopendev ==false)
			{
				return false;
			}
			//
			if(cardIndex < 1 || cardIndex > 6)
			{
				return  false;
			}
			//
			String cmd = "105a";
			cmd = cmd + FileManager.IntToByteOneHex(cardIndex);
			ret= device.writeCMDSmall(cmd);
            //
			if(!ret)
			{
				return  false;
			}
			String resultMsg = "";
			try
			{	//
				resultMsg= getRet();
				//
				if(resultMsg.startsWith("105A01"))
				{
					return true;
				}
				else
				{
					return  false;
				}
			}
			catch (Exception e)
			{
				//
				return false;
			}
		}


	/**
	 * 私钥签名
	 * @param  algorithm RSA=0  SM2=其他
	 * @param  cardIndex RSA=1-6 SM2=1-3
	 * @param  inData 待签名数据
	 * @return 签名结果
	 */
	public byte[] UCard_PriKeySignature(int algorithm,int cardIndex,byte[] inData)
	{
		// Any algorithm other than 0 signs with SM2, which needs exactly 32 bytes of input. RSA
		// signing is the raw private-key operation and needs a full 256- or 128-byte block
		// matching the slot.
		RefUtil.d("====UCard_PriKeySignature== ");
		if(inData != null) {
			RefUtil.d("====UCard_PriKeySignature inData length== " + inData.length);
		}
		if(algorithm == 0)
		{
			//RSA
			return UCard_PriKeySignature_RSA(cardIndex,inData);
		}
		else
		{
			//SM2
			return UCard_PriKeySignature_SM2(cardIndex,inData);
		}

	}

	// RSA私钥签名，即RSA私钥运算
	private byte[] UCard_PriKeySignature_RSA(int cardIndex,byte[] inData)
	{
		return UCard_PriKeyOperation_RSA(cardIndex,inData);
	}

	/***
	 * 使用卡内私钥对数据进行运算，不用传私钥。
	 * @param algorithm 0=rsa 其他=sm2
	 * @param keyIndex 密钥索引，rsa则范围1-6，若为SM2密钥索引1-3
	 * @param inData  用户数据
	 * @return 运算结果
	 */

	public  byte[] UCard_PriKeyOperation(int algorithm,int keyIndex,byte[] inData)
	{
		// Non-zero algorithm values go to the SM2 operation; 0 goes to RSA.
		RefUtil.d("====UCard_PriKeyOperation== ");
		if(inData != null) {
			RefUtil.d("====UCard_PriKeyOperation inData length== " + inData.length);
		}
		if(algorithm == 0)
		{
			//RSA
			return UCard_PriKeyOperation_RSA(keyIndex,inData);
		}
		else
		{
			//SM2
			return UCard_PriKeyOperation_SM2(keyIndex,inData);
		}
	}

	//
	private byte[] UCard_PriKeyOperation_RSA(int keyIndex,byte[] inData)
	{
		// Works in two phases. The input block is sent with 105D in one or two packets, each reply
		// checked only for 105D01, and the result is then read separately through
		// UCard_GetRSABuff. Input length must equal the key size for the slot: 256 bytes for 1 to
		// 3, 128 bytes for 4 to 6.
		boolean ret;
		if(isopendev ==false)
		{
			return null;
		}
		//
		if(inData == null)
		{
			return  null;
		}
		//
		if(keyIndex < 1 || keyIndex > 6)
		{
			return  null;
		}
		//
		if(keyIndex >= 1 && keyIndex <= 3)
		{
			if(inData.length != 256)
			{
				return null;
			}
		}
		if(keyIndex >= 4 && keyIndex <= 6)
		{
			if(inData.length != 128)
			{
				return null;
			}
		}
		//
		String cmd = "105D";
		String strHex = FileManager.bytesToHex(inData);
		for(int i = 0; i < 2; i++)
		{
			// Slots 4 to 6 send only packet 00, which already holds all 128 bytes (256 hex
			// characters).
			if(( 1 == i ) && (keyIndex >= 4) && (keyIndex <= 6 ))
			{
				break;
			}

			String strPackID = FileManager.IntToByteOneHex(i);
			String strData = "";
			String cmdN;
			if( 0 == i )
			{
				//
				strData = strHex.substring(0,256);
				cmdN = cmd + strPackID + FileManager.IntToByteOneHex(keyIndex) + strData;
			}
			else
			{
				strData = strHex.substring( 256 );
				cmdN = cmd + strPackID + FileManager.IntToByteOneHex(keyIndex) + strData;
			}
			//
			ret = device.writeCMDSmall(cmdN);
			if(!ret)
			{
				return  null;
			}

			//
			String resultMsg = "";
			try
			{
				// 解析返回码内容
				resultMsg= getRet();

				if(!resultMsg.startsWith("105D"))
				{
					// 返回码错误，直接返回
					return null;
				}
				if(!resultMsg.startsWith("105D01"))
				{
					//返回码错误，直接返回
					return null;
				}
				//OK，结果数据最后统一读取
			}
			catch (Exception e)
			{
				//返回码解析异常，直接返回
				return null;
			}
		}
		//
		int  nRet = 2;
		// The result is read in as many packets as the input was sent in: 2 for slots 1 to 3, 1
		// for slots 4 to 6.
		if((keyIndex >= 4) && (keyIndex <= 6 ))
		{
			nRet = 1;
		}
		//发送0X5C，读取运算结果
		return UCard_GetRSABuff(nRet);
	}
	//
	public byte[] UCard_GetRSABuff(int nRet)
	{
		// Reads the card's result buffer with 105c plus the packet number for packets 0 to nRet-1,
		// appending the data after each 105C01 header. The RSA operations and the SM2 public-key
		// operation call it after their input has been accepted. With nRet 0 or less no command is
		// sent and an empty string is converted.
		boolean ret;
		//
		if(isopendev ==false)
		{
			return null;
		}
		//
		String cmd = "105c";
		int  nErr = 0;
		String strHex = "";
		//
		for(int i= 0;i<nRet;i++)
		{
			String strPackID = FileManager.IntToByteOneHex(i);
			String cmdN = cmd + strPackID;
			ret = device.writeCMDSmall(cmdN);
			if(!ret)
			{
				// 下发包失败，直接返回
				return null;
			}

			//
			String resultMsg = "";
			try
			{
				// 解析返回码内容
				resultMsg= getRet();

				if(resultMsg.startsWith("105C"))
				{
					String _hexRet = resultMsg.substring(0,6);
					if(_hexRet.equals("105C01"))
					{
						//表示解析返回码成功
						nErr = 0;
						//取返回的数据
						String _strHex = resultMsg.substring(6);
						strHex = strHex + _strHex;

					}
					else
					{
						// 返回码错误，直接返回
						return null;
					}

				}
				else
				{
					// 返回码错误，直接返回
					return null;
				}
			}
			catch (Exception e)
			{
				//返回码解析错误，直接返回
				return null;
			}

		}
		//
		if(nErr != 0)
		{
			return null;
		}
		//
		return FileManager.hexToBytes(strHex);
	}
	//
	private byte[] UCard_PriKeyOperation_SM2(int keyIndex,byte[] inData)
	{
		// Input of up to 224 bytes with slot 1 to 3. Up to 128 bytes go in one 1062 packet: packet
		// number 00, slot, one length byte, then the data. Longer input puts the length byte in
		// front of the data hex and splits that combined string after 258 characters, so packet 00
		// keeps the same layout as the single-packet form.
		boolean ret;
		String hexRet =  "";
		if(isopendev ==false)
		{
			return null;
		}
		//
		if(inData == null)
		{
			return  null;
		}
		//
		if(inData.length > 224)
		{
			return null;
		}
		//
		if(keyIndex < 1 || keyIndex > 3)
		{
			return  null;
		}
		//
		if(inData.length <= 128 )
		{
			String cmd = "1062";
			String strHex = FileManager.bytesToHex(inData);
			//
			cmd = cmd + FileManager.IntToByteOneHex(0) + FileManager.IntToByteOneHex(keyIndex) + FileManager.IntToByteOneHex(inData.length) + strHex;
			//
			ret = device.writeCMDSmall(cmd);
			if(!ret)
			{
				return  null;
			}
			//
			String resultMsg = "";
			try
			{
				// 解析返回码内容
				resultMsg= getRet();
				//
				if(resultMsg.startsWith("1062"))
				{
					//
					if(resultMsg.startsWith("106201"))
					{
						//取返回的数据
						String _strHex = resultMsg.substring(6);
						hexRet = hexRet + _strHex;
					}
					else
					{
						//返回码错误，直接返回
						return null;
					}

				}
				else
				{
					// 返回码错误，直接返回
					return null;
				}
			}
			catch (Exception e)
			{
				//返回码解析错误，直接返回
				return null;
			}
		}
		else
		{
			for(int i =0;i<2;i++)
			{
				String cmd = "1062";
				// 数据前加1字节长度
				String strHex = FileManager.IntToByteOneHex(inData.length) + FileManager.bytesToHex(inData);
				//
				String strPackID = FileManager.IntToByteOneHex(i);

				String cmdN;
				if(0 == i)
				{
					// Example with 200 bytes: the combined string is 2 + 400 = 402 hex characters.
					// Packet 00 carries 258 of them (the length byte and 128 data bytes) and
					// packet 01 the remaining 144 (72 data bytes).
					cmdN = cmd + strPackID + FileManager.IntToByteOneHex(keyIndex) + strHex.substring(0,258);
				}
				else
				{
					cmdN = cmd + strPackID + FileManager.IntToByteOneHex(keyIndex) + strHex.substring(258);
				}
				//
				ret = device.writeCMDSmall(cmdN);
				if(!ret)
				{
					return null;
				}

				String resultMsg = "";
				try
				{
					resultMsg = getRet();
					//
					if(resultMsg.startsWith("1062"))
					{
						if(resultMsg.startsWith("106201"))
						{
							//取返回的数据
							String _strHex = resultMsg.substring(6);
							// The data after 106201 in each reply is appended, so a two-packet
							// call returns both parts joined in order.
							hexRet = hexRet + _strHex;

						}
						else
						{
							// 返回码错误，直接返回
							return null;
						}

					}
					else
					{
						// 返回码错误，直接返回
						return null;
					}
				}
				catch (Exception e)
				{
					return null;
				}
			}
		}
		//
		return FileManager.hexToBytes(hexRet);
	}


	/***
	 * 非对称密钥公钥运算
	 * @param algorithm 算法 RSA=0  SM2=1
	 * @param keyIndex 密钥索引  RSA = 1,2,3,4,5,6， SM2=1,2,3，
	 * @param inData 传入的数据
	 * @return  成功返回数据
	 */
	public byte[] UCard_PubKeyOperation(int algorithm,int keyIndex,byte[] inData)
	{
		// algorithm 0 runs the RSA public-key operation and 1 the SM2 one; other values return
		// null.
		RefUtil.d("====UCard_PubKeyOperation== ");
		if(inData != null) {
			RefUtil.d("====UCard_PubKeyOperation inData length== " + inData.length);
		}
		if(algorithm == 0)
		{
			return UCard_PubKeyOperation_RSA(keyIndex,inData);
		}
		else if(algorithm == 1)
		{
			return UCard_PubKeyOperation_SM2(keyIndex,inData);
		}
		return  null;
	}

	// RSA公钥运算，密钥索引1-3数据长度256字节，4-6数据长度128字节
	private byte[] UCard_PubKeyOperation_RSA(int keyIndex,byte[] inData)
	{
		// Mirrors UCard_PriKeyOperation_RSA with function code 105b: same length rules, same
		// packet split, and the result is also read back through UCard_GetRSABuff.
		boolean ret;
		if(isopendev ==false)
		{
			return null;
		}
		//
		if(inData == null)
		{
			return  null;
		}
		//
		if(keyIndex < 1 || keyIndex > 6)
		{
			return  null;
		}
		//
		if(keyIndex >= 1 && keyIndex <= 3)
		{
			if(inData.length != 256)
			{
				return null;
			}
		}
		if(keyIndex >= 4 && keyIndex <= 6)
		{
			if(inData.length != 128)
			{
				return null;
			}
		}
		//
		String cmd = "105b";
		String strHex = FileManager.bytesToHex(inData);
		for(int i = 0; i < 2; i++)
		{
			if(( 1 == i ) && (keyIndex >= 4) && (keyIndex <= 6 ))
			{
				break;
			}

			String strPackID = FileManager.IntToByteOneHex(i);
			String strData = "";
			String cmdN;
			if( 0 == i )
			{
				//
				strData = strHex.substring(0,256);
				cmdN = cmd + strPackID + FileManager.IntToByteOneHex(keyIndex) + strData;
			}
			else
			{
				strData = strHex.substring( 256 );
				cmdN = cmd + strPackID + FileManager.IntToByteOneHex(keyIndex) + strData;
			}
			//
			ret = device.writeCMDSmall(cmdN);
			if(!ret)
			{
				return  null;
			}

			//
			String resultMsg = "";
			try
			{
				// 解析返回码内容
				resultMsg= getRet();

				if(!resultMsg.startsWith("105B"))
				{
					// 返回码错误，直接返回
					return null;
				}
				if(!resultMsg.startsWith("105B01"))
				{
					//返回码错误，直接返回
					return null;
				}
				//OK，结果数据最后统一读取
			}
			catch (Exception e)
			{
				//返回码解析异常，直接返回
				return null;
			}
		}
		//
		int  nRet = 2;
		if((keyIndex >= 4) && (keyIndex <= 6 ))
		{
			nRet = 1;
		}
		//发送0X5C，读取运算结果
		return UCard_GetRSABuff(nRet);

	}
	/**
	 * SM2 超级SIM内部公钥加密数据
	 * @param keyIndex 密钥索引范围1-3
	 * @param inData 输入数据，长度不超过128
	 * @return 处理结果
	 */
	private byte[] UCard_PubKeyOperation_SM2(int keyIndex , byte[] inData)
	{
		// Sends at most 128 bytes in one 1061 packet (packet 00, slot, length byte, data), then
		// reads two result packets through UCard_GetRSABuff. nErr works the other way from the RSA
		// methods: 1 means the reply was accepted.
		boolean ret;
		String  cmd = "1061";
		int nErr = 0;
		//
		if(isopendev ==false)
		{
			return null;
		}
		//
		if(inData == null)
		{
			return  null;
		}
		//
		if(inData.length > 128)
		{
			return null;
		}
		//
		if(keyIndex < 1 || keyIndex > 3)
		{
			return  null;
		}
		//
		RefUtil.d("计算hexData和strDataLen开始");
		String hexData = FileManager.bytesToHex(inData);
		String strDataLen = FileManager.IntToByteOneHex(inData.length);
		RefUtil.d("计算hexData和strDataLen结束");
		hexData = strDataLen + hexData;

		RefUtil.d("hexData填充==结束");

		// 只发送一包
		int i = 0;
		RefUtil.d("for循环" + String.valueOf(i) + "开始");
		String strPackID = FileManager.IntToByteOneHex(i);
		RefUtil.d("数据准备开始");
		cmd = cmd + strPackID + FileManager.IntToByteOneHex(keyIndex) + hexData;
		//
		RefUtil.d("writeCMDSmall调用开始");
		ret = device.writeCMDSmall(cmd);
		if(!ret)
		{
			// 写指令失败
			RefUtil.d("writeCMDSmall调用失败");
			return null;
		}
		RefUtil.d("writeCMDSmall调用成功");

		String resultMsg = "";
		try
		{
			RefUtil.d("getRet开始调用");
			resultMsg= getRet();
			RefUtil.d("getRet调用成功");

			if(!resultMsg.startsWith("1061"))
			{
				return null;
			}
			if(!resultMsg.startsWith("106101"))
			{
				return null;
			}
			//OK，
			nErr = 1;
		}
		catch (Exception e)
		{
			// An exception from getRet is caught here, so nErr stays 0 and the method ends with
			// null.
			RefUtil.d("异常" + e.getMessage());
		}

		RefUtil.d("for循环" + String.valueOf(i) + "结束");

		if(nErr == 1) {

			byte[] _result = UCard_GetRSABuff(2);
			if(_result == null || _result.length == 0)
			{
				return null;
			}
			// 首字节为有效数据长度
			String strHex = FileManager.bytesToHex(_result);
			// The first result byte, made unsigned with 0xff, is the length of the useful data. If
			// it is 96, hex characters 2 to 193 are kept, which are the 96 bytes after the length
			// byte; the rest of the buffer is dropped.
			strHex = strHex.substring(2,((_result[0] & 0xff) * 2)+2);
			return FileManager.hexToBytes(strHex);
		}
		return null;


	}

	/**
	 * 公钥验签
	 * @param algorithm 算法0或1
	 * @param keyIndex 密钥索引
	 * @param strCheckData  被校验数据
	 * @param signData 签名数据
	 * @return 验签是否通过
	 */


	public boolean UCard_PubKey_VerifySignature(int algorithm,int keyIndex,byte[] strCheckData,byte[] signData)
	{
		// Checks the device first, then refuses a null input or signature. algorithm 0 verifies
		// with RSA and 1 with SM2; other values return false.
		if(isopendev ==false)
		{
			return false;
		}
		RefUtil.d("====UCard_PubKey_VerifySignature== ");
		if(strCheckData!= null) {
			if(signData!= null) {
				RefUtil.d("====UCard_PubKey_VerifySignature srcData length== " + strCheckData.length);
				RefUtil.d("====UCard_PubKey_VerifySignature signature length== " + signData.length);
			} else {
				return false;
			}
		} else {
			return false;
		}
		if(algorithm == 0)
		{
			// RSA
			return UCard_PubKey_VerifySignature_RSA(keyIndex,strCheckData,signData);
		}
		else if(algorithm == 1)
		{
			//SM2
			return UCard_PubKey_VerifySignature_SM2(keyIndex,strCheckData,signData);
		}
		return  false;
	}

	/**
	 * Runs the card's public-key operation on the signature and compares the recovered block with
	 * strCheckData as hex, ignoring case. So strCheckData must equal the whole recovered block
	 * (256 or 128 bytes) for true.
	 */
	private boolean UCard_PubKey_VerifySignature_RSA(int keyIndex,byte[] strCheckData,byte[] signData)
	{
		//调用公钥解密
		byte[] UncryptData = UCard_PubKeyOperation_RSA(keyIndex,signData);
		//解密结果转十六进制字符串
		String strUnale = FileManager.bytesToHex(UncryptData);
		//字节转十六进制字符串
		String strHex   = FileManager.bytesToHex(strCheckData);
		//
		return strHex.compareToIgnoreCase(strUnale) == 0;
	}

	//
	private boolean UCard_PubKey_VerifySignature_SM2(int nCardID,byte[] strCheckData,byte[] signData)
	{
		/// 发送0x1064指令，由卡内完成SM2验签，取返回码判断。
		/// nCardID超出范围、strCheckData/signData为空或长度非法时返回false
		String cmd = "1064";
		boolean ret;
		if(isopendev ==false)
		{
			return  false;
		}
		//
		if(strCheckData == null || signData == null)
		{
			return false;
		}
		//
		if(strCheckData.length != 32)
		{
			return false;
		}
		//
		if(signData.length != 64)
		{
			return false;
		}
		//
		if(nCardID < 1 || nCardID > 3)
		{
			return false;
		}
		//
		for(int i =0;i<1;i++)
		{
			// The loop runs once; the single command is 1064, the slot, the 32-byte digest and the
			// 64-byte signature.
			String hexData = FileManager.bytesToHex(strCheckData);
			hexData = hexData + FileManager.bytesToHex(signData);
			cmd = cmd + FileManager.IntToByteOneHex(nCardID) + hexData;
			ret = device.writeCMDSmall(cmd);
			if(!ret)
			{
				return  false;
			}
			else
			{
				continue;
			}
		}
		//
		String hexRet = "";
		try
		{
			// 解析返回码内容
			hexRet= getRet();
			if(hexRet.startsWith("1064"))
			{
				String _hexRet = hexRet.substring(0,6);
				//
				if(_hexRet.equals("106401"))
				{
					// A 106401 status only shows that the command ran. The verdict is the data
					// that follows, and only 00 returns true.
					String strData = hexRet.substring(6);
					//
					if(strData.compareToIgnoreCase("00") == 0)
					{
						//指令执行成功，且校验数据有效
						return  true;
					}
					else
					{
						return false;
					}

				}
				else
				{
					return false;
				}

			}
		}
		catch (Exception e)
		{
			return false;
		}
		return false;

	}


	// 获取卡公钥
	public byte[] UCard_GetPubKeyInfo(int algorithm, int cardIndex) {
		// algorithm 0 reads an RSA public key and 1 an SM2 one; other values return null.
		RefUtil.d("====UCard_GetPubKeyInfo== ");
		if(algorithm == 0)
		{
			return  UCard_GetPubKeyInfo_RSA(cardIndex);
		}
		if(algorithm == 1)
		{
			return  UCard_GetPubKeyInfo_SM2(cardIndex);
		}
		return  null;
	}

	/**
	 * Reads the public key with 1042 plus the packet number and slot: 2 packets for slots 1 to 3,
	 * 1 for slots 4 to 6. The data after each 104201 header is joined.
	 */
	private byte[] UCard_GetPubKeyInfo_RSA(int cardIndex) {
		boolean ret;
		RefUtil.d("====UCard_GetPubKeyInfo_RSA== ");
		if(isopendev ==false)
		{
			return null;
		}
		//
		if(cardIndex < 1 || cardIndex > 6)
		{
			return  null;
		}
		//
		String cmd = "1042";
		String strHex = "";
		int  nRet = 2;
		//
		if(cardIndex >= 4 && cardIndex <= 6)
		{
			nRet = 1;
		}
		//
		for(int i =0;i<nRet;i++)
		{
			String strPackID = FileManager.IntToByteOneHex(i);
			String cmdN = cmd + strPackID + FileManager.IntToByteOneHex(cardIndex);
			//
			ret =device.writeCMDSmall(cmdN);
			if(!ret)
			{
				return null;
			}
			//
			String resultMsg = "";
			try {
				resultMsg = getRet();
				if(resultMsg.startsWith("1042")) {
					String strRet = resultMsg.substring(0,6);
					if(strRet.equals("104201")) {
						String strData = resultMsg.substring(6);
						strHex = strHex + strData;
					} else {
						return null;
					}
				} else {
					return null;
				}
			}
			catch (Exception  e) {
					return null;
			}
		}
		//
		return FileManager.hexToBytes(strHex);
	}

	//SM2获取超级SIM内卡片公钥
	private byte[] UCard_GetPubKeyInfo_SM2(int nCardID)
	{
		// A single 1046 command with slot 1 to 3; the bytes after the 104601 header are returned.
		boolean ret;
		RefUtil.d("====UCard_GetPubKeyInfo_SM2== ");
		if(isopendev ==false)
		{
			return null;
		}
		//
		if(nCardID < 1 || nCardID > 3)
		{
			return  null;
		}
		//
		String cmd = "1046";
		cmd = cmd + FileManager.IntToByteOneHex(nCardID);
		//
		String strHex = "";
		ret =device.writeCMDSmall(cmd);
		if(!ret)
		{
			return null;
		}
		//
		String resultMsg = "";
		try
		{
			resultMsg = getRet();
			if(resultMsg.startsWith("1046"))
			{
				String strRet = resultMsg.substring(0,6);
				if(strRet.equals("104601"))
				{
					String strData = resultMsg.substring(6);
					strHex = strHex + strData;
				}
				else
				{
					return  null;
				}
			}
			else
			{
				return  null;
			}
		}
		catch (Exception  e)
		{
			return null;
		}
		//
		return FileManager.hexToBytes(strHex);
	}



	/****
	 * SHA256，卡内无此命令，在本地用MessageDigest计算
	 * @param inData 待计算哈希的数据
	 * @return 哈希结果，失败返回null
	 */
	public byte[] UCard_SHA256(byte[] inData) {
		// Computed locally with no isopendev check, so it gives a result even while the device is
		// closed; any exception returns null.
		try {
			return java.security.MessageDigest.getInstance("SHA-256").digest(inData);
		} catch (Exception e) {
			return null;
		}
	}

	/***
	 *  SM3算法 hash
	 * @param inData 待计算hash的数据，最长256个字节
	 * @return hash结果
	 */
	public byte[] UCard_SM3(byte[] inData) {
		// Input of up to 256 bytes is always sent as two 1065 packets, each with a one-byte length
		// field. Packet 00 carries up to the first 128 bytes (length 80 when the input is longer);
		// packet 01 carries the rest, or a 00 length with no data. Example: 200 bytes go as 128
		// then 72, and 50 bytes go as 50 then an empty packet.
		RefUtil.d("====UCard_SM3== "+ FileManager.bytesToHex(inData));
		boolean ret;
		if (isopendev ==false) {
			return null;
		}
		//
		if (inData.length > 256) {
			return null;
		}
		//
		String cmd = "1065";
		String hexData = FileManager.bytesToHex(inData);
		String resultHex = "";
		//
		for(int i = 0; i < 2; i++) {
			String strPackID = FileManager.IntToByteOneHex(i);
			String strDataLen = "";
			String cmdN;
			if(0 == i) {
				if(inData.length > 128) {
					strDataLen = "80";
					cmdN = cmd + strPackID + strDataLen + hexData.substring(0,256);
				} else {
					strDataLen = FileManager.IntToByteOneHex(inData.length);
					cmdN = cmd + strPackID + strDataLen + hexData;
				}
			} else {
				if(inData.length > 128) {
					strDataLen = FileManager.IntToByteOneHex(inData.length - 128);
					cmdN = cmd + strPackID + strDataLen + hexData.substring(256);
				} else {
					strDataLen = "00";
					cmdN = cmd + strPackID + strDataLen;
				}
			}
			ret = device.writeCMDSmall(cmdN);
			if(!ret) {
				return null;
			} else {
				//
				String resultMsg = "";
				try {
					resultMsg = getRet();
					if(resultMsg.startsWith("1065")) {
						if(resultMsg.startsWith("106501")) {
							// resultHex is overwritten, not appended, so the returned hash is the
							// data from the last (packet 01) reply.
							resultHex = resultMsg.substring(6);
						} else {
						return null;
						}
					} else {
						return null;
					}
				} catch (Exception e) {
					return null;
				}
			}
		}
		return FileManager.hexToBytes(resultHex);
	}

	/**
	 * Local SM3 digest using BouncyCastle SM3Digest. The 32-byte output is returned as hex and put
	 * straight into PIN commands.
	 */
	private String getSM3Sign(byte[] data) {
		byte[] signData = new byte[32];
		SM3Digest sm3 = new SM3Digest();
		sm3.update(data, 0, data.length);
		sm3.doFinal(signData, 0);
		return FileManager.bytesToHex(signData);
	}

	// 登录
	public boolean UCard_Login(String pin) {
		// pin is converted with hexToBytes and hashed locally with SM3, and only that digest
		// follows 1005 in the command.
		RefUtil.d("====UCard_Login == ");
		boolean ret;
		String hexRet =  "";

		if(isopendev ==false)
		{
			return false;
		}

		//登录前检查并复位当前通道模式
		checkModeAndReset();

		// The channel check above runs before this test, so it happens even when the PIN is
		// rejected as empty.
		if (pin == null || pin.length() == 0) {
			return false;
		}
		try {
			//口令做SM3摘要
			byte[] pinRet = FileManager.hexToBytes(pin);
			String infoCfg = getSM3Sign(pinRet);
			//
			String cmd = "1005" + infoCfg;
			//
			ret = device.writeCMDSmall(cmd);
			if(!ret)
			{
				return false;
			}

		} catch (Exception e) {
			return false;
		}

		//
		try
		{
			hexRet = getRet();
		}
		catch (Exception e)
		{
			return false;
		}

		// True needs status 01 and a data field of exactly 01; any other reply returns false.
		if(hexRet.startsWith("100501"))
		{
			hexRet = hexRet.substring(6);
			if("01".equals(hexRet))
			{
				return true;
			}
		}

		return false;
	}
	// 注销
	public boolean UCard_Logout() {
		// Returns true as soon as the 1007 write succeeds; no reply is read for this command.
		RefUtil.d("====UCard_Logout == ");
		//
		boolean ret;
		if(isopendev ==false)
		{
			return  false;
		}
		//
		String cmd = "1007";
		//
		ret = device.writeCMDSmall(cmd);
		if(!ret)
		{
			return false;
		}
		else
		{
			return true;
		}
	}
	//初始化口令
	private boolean UCard_InitPin(String infoCfg,String pin) {
		// Sends 1006, then infoCfg as given, then the SM3 digest of pin. infoCfg is not hashed
		// here, unlike in UCard_ChangePin.
		RefUtil.d("====UCard_InitPin == ");
		//
		boolean ret;
		if (isopendev == false) {
			return false;
		}
		//
		if (pin == null) {
			return false;
		}
		//
		if (infoCfg == null) {
			return false;
		}

		if (pin.length() == 0) {
			return false;
		}

		//
		if (infoCfg.length() == 0) {
			return false;
		}
		//
		String cmd = "1006";
		//口令做SM3摘要
		String infoPin = getSM3Sign(FileManager.hexToBytes(pin));
		cmd = cmd + infoCfg + infoPin;

		ret = device.writeCMDSmall(cmd);
		if (!ret) {
			return false;
		}
		//
		String resultMsg = "";
		try {
			// 解析返回码内容
			resultMsg = getRet();
		} catch (Exception e) {
			return false;
		}
		// The reply is lowercased before comparing, and only 100601 followed by data 01 returns
		// true.
		resultMsg = resultMsg.toLowerCase();
		if (resultMsg.startsWith("100601")) {
			resultMsg = resultMsg.substring(6);
			if ("01".equals(resultMsg)) {
				return true;
			}
		}
		return false;
	}
	//更换口令，新旧口令不能为null或空，否则返回false
	public boolean UCard_ChangePin(String infoCfg,String pin) {
		// Uses the same 1006 command as UCard_InitPin but hashes both values. The SM3 digest of
		// infoCfg comes first and that of pin second, each after hexToBytes conversion.
		RefUtil.d("====UCard_ChangePin == ");
		//
		boolean ret;
		//
		if (isopendev == false) {
			return false;
		}
		//
		if (pin == null) {
			return false;
		}

		if (infoCfg == null) {
			return false;
		}
		//
		if (pin.length() == 0) {
			return false;
		}

		if (infoCfg.length() == 0) {
			return false;
		}
		//
		String cmd = "1006";
		//口令做SM3摘要
		String infoPin = getSM3Sign(FileManager.hexToBytes(pin));
		String infoCfgNew = getSM3Sign(FileManager.hexToBytes(infoCfg));

		cmd = cmd + infoCfgNew + infoPin;
		ret = device.writeCMDSmall(cmd);
		if (!ret) {
			return false;
		}
		//
		String resultMsg = "";
		try
		{
			// 解析返回码内容
			resultMsg= getRet();
		}
		catch (Exception e)
		{
			return false;
		}
		resultMsg = resultMsg.toLowerCase();
		if(resultMsg.startsWith("100601")) {
			resultMsg = resultMsg.substring(6);
			if ("01".equals(resultMsg)) {
				return true;
			}
	}

		return false;
	}

	/**
	 *
	 * @param cardIndex SM2通道1，2，3
	 * @param inData 32字节待签名数据
	 * @return 正常返回数据
	 */
	private byte[] UCard_PriKeySignature_SM2(int cardIndex,byte[] inData)
	{
		// Input must be exactly 32 bytes with slot 1 to 3. A single 1063 command carries the slot
		// and data, and the bytes after 106301 in the reply are the signature.
		RefUtil.d("====UCard_PriKeySignature_SM2== ");
		boolean ret;
		String cmd = "1063";
		//
		String hexRet = "";
		//
		if(isopendev ==false)
		{
			return null;
		}
		//
		if(inData == null)
		{
			return  null;
		}
		//
		if(inData.length != 32)
		{
			return null;
		}
		if(cardIndex < 1 || cardIndex > 3)
		{
			return  null;
		}
		//
		for(int i =0;i<1;i++)
		{
			String inHex = FileManager.bytesToHex(inData);
			//
			cmd = cmd + FileManager.IntToByteOneHex(cardIndex) + inHex;
			//
			ret = device.writeCMDSmall(cmd);
			if(!ret)
			{
				return  null;
			}
			//
		}



		//
		String resultMsg = "";
		try
		{
			// 解析返回码内容
			resultMsg= getRet();
			if(resultMsg.startsWith("1063"))
			{
				//
				if(resultMsg.startsWith("106301"))
				{
					//OK
					String strData = resultMsg.substring(6);
					hexRet = hexRet + strData;
				}
				else
				{
					//返回码错误，直接返回
					return null;
				}

			}
			else
			{
				//返回码错误，直接返回
				return null;
			}
		}
		catch (Exception e)
		{
			//返回码解析异常，直接返回
			return null;
		}
		//
		return FileManager.hexToBytes(hexRet);
	}


	/**
	 * 写用户数据
	 * @param maxLen 指令参数
	 * @param infoCfg  用户需要存入数据的内容，最大128byte
	 * @return  正确返回true 等异常返回false
	 */

	public boolean UCard_ImportUserData(int maxLen, byte[] infoCfg) {
		// Data of up to 128 bytes is padded with 0 characters to 256 hex characters, so the card
		// always gets a 128-byte field. Example: 10 bytes give 20 characters plus 236 zeros.
		// maxLen goes as one byte right after 1067.
		RefUtil.d("====UCard_ImportUserData== " + FileManager.bytesToHex(infoCfg));
		//
		boolean ret;
		//
		if (isopendev == false) {
			return false;
		}
		//
		if (infoCfg.length > 128) {
			return false;
		}

		String hexData = FileManager.bytesToHex(infoCfg);
		// 不足256位的用0补齐
		while (hexData.length() < 256) {
			hexData = hexData + "0";
		}

		String cmd = "1067";
		cmd = cmd + FileManager.IntToByteOneHex(maxLen) + hexData;
		ret = device.writeCMDSmall(cmd);
		if (!ret) {
			return false;
		}

		String resultMsg = "";
		try {
			resultMsg = getRet();
			RefUtil.d(resultMsg);
			if (resultMsg.startsWith("1067")) {
				if (resultMsg.startsWith("106701")) {
					return true;
				} else {
					return false;
				}

			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}
	//读取用户数据
	public byte[] UCard_ExportUserData(int maxLen ) {
		// Sends 1068 with maxLen as one byte and returns every byte after the 106801 header. Zero
		// padding written by UCard_ImportUserData is not trimmed here.
		RefUtil.d("====UCard_ExportUserData== ");
		//
		boolean ret;
		if (isopendev == false) {
			return null;
		}
		//
		String cmd = "1068";
		cmd = cmd + FileManager.IntToByteOneHex(maxLen);
		ret = device.writeCMDSmall(cmd);
		if (!ret) {
			return null;
		}

		String resultMsg = "";
		try {
			//
			resultMsg = getRet();
			RefUtil.d(resultMsg);
			//
			if (resultMsg.startsWith("1068")) {
				if (resultMsg.startsWith("106801")) {
					return FileManager.hexToBytes(resultMsg.substring(6));

				} else {
					return null;
				}

			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}

	//读取并解析卡返回数据
	private String getRet() throws Exception {
		// Every card reply goes through here. It skips the FEFEF8 marker and the four characters
		// after it, reads a one-byte length, and keeps that many bytes. Example: a reply
		// containing FEFEF8 xxxx 03 100201 returns 100201. A null reply or a missing marker
		// throws, and callers turn that into their failure value.
		RefUtil.d("====Ucard_getRet begin== ");
		String ret = device.readCMD();
		RefUtil.d("====Ucard_getRet end== ");
		//无接收
		if(ret == null)
		{
			throw new Exception("ret null.");
		}
		if (!ret.contains("FEFEF8")) {
			throw new Exception("card channel error." + ret);
		}
		//接收到数据
		if (ret.indexOf("FEFEF8") >= 0)
		{
			ret = ret.substring(ret.indexOf("FEFEF8") + 10);

			int retLen = FileManager.hexToInt(ret.substring(0, 2),0);
			// A zero length leaves ret as the length byte plus everything after it, without
			// trimming.
			if(retLen != 0)//数据段长度不空
			{
				ret = ret.substring(2, 2 + 2 * retLen);
			}
		}
		// 返回数据可能含密钥，只记录长度
		RefUtil.d("getRet == " + ret.length());
		return ret;
	}

	  /**
	   * Runs before opening and before login. When getChannelType returns the literal 通信录, 短信中心 or
	   * empty string (compared with ==), the channel is cleared and findNextChannel_Filter
	   * searches again.
	   */
	  private void checkModeAndReset() {
		//判断当前模式，若为通信录或短信中心模式或为空,
		//则置空通道并重新查找
		String currMode = device.getChannelType();
		if(currMode == "通信录" || currMode =="短信中心" || currMode =="") {
			device.setChannel(null);
			device.findNextChannel_Filter();
	}
	} 


}
