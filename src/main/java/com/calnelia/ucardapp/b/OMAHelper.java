/*
 * Talks to the card's applet through the Open Mobile API. Init picks the n-th reader that holds a
 * secure element, opens a logical channel to a fixed AID and reports channel type OMA to
 * SuperSIMController. The SEService is stored in the controller, so later opens reuse it while it
 * stays connected. Each command goes out in one transmit and its reply comes back in a second,
 * kept as hex for readCMD. The single instance is rebound to the latest controller and context on
 * every getInstance.
 */
package com.calnelia.ucardapp.b;

import android.content.Context;

import com.calnelia.ucardapp.FileManager;
import com.calnelia.ucardapp.b.d.RefUtil;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;

/**
 * The Open Mobile API channel: one logical channel on the card's applet, kept open between
 * commands and opened again when a write finds it closed.
 */
public class OMAHelper implements SIMHelperIntefaces {

	private static OMAHelper sInstance = null;

	private Context mContext = null;

	private SuperSIMController mGlobal = null;

	/**
	 * 0 selects the first reader that has a secure element, and 1 the second.
	 */
	private int mReaderPos = 0;

	private Channel mChannel = null;

	/**
	 * Holds only the last successful reply; a failed write leaves the previous one in place.
	 */
	private String mResponse = null;//指令返回值

	private final String AID = "A000000151FEFE";

	private OMAHelper() {
	}

	public static synchronized OMAHelper getInstance(SuperSIMController global, Context context) {
		if (sInstance == null) {
			sInstance = new OMAHelper();
		}
		// Rebinding on every call means the last caller's controller receives debug output and the
		// service.
		sInstance.mGlobal = global;
		sInstance.mContext = context;
		return sInstance;
	}

	@Override
	public SIMHelperIntefaces initSIMHelper() {
		return init(0);
	}

	@Override
	public SIMHelperIntefaces initSIMHelper2() {
		return init(1);
	}

	private SIMHelperIntefaces init(int readerPos) {
		// Closing first lets a second init move the channel to another reader.
		close();
		mReaderPos = readerPos;
		try {
			openChannel();
		} catch (Exception e) {
			// A null return tells SuperSIMController to try the next helper.
			mGlobal.appendDebug("OMA " + RefUtil.getExceptionCause(e));
			return null;
		}
		mGlobal.setChannelType("OMA");
		RefUtil.d("OMA 方式成功");
		return this;
	}

	/**
	 * Opens the channel on the mReaderPos-th reader with a secure element, connecting the service
	 * first unless SuperSIMController holds a connected one.
	 */
	private void openChannel() throws Exception {
		SEService service = (SEService) mGlobal.getOMAService();
		if (service == null || !service.isConnected()) {
			final CountDownLatch connected = new CountDownLatch(1);
			service = new SEService(mContext, new SEService.CallBack() {
				@Override
				public void serviceConnected(SEService service) {
					connected.countDown();
				}
			});
			mGlobal.setOMAService(service);
			// Throws if the callback has not fired within 3 seconds, though the new service stays
			// stored in the controller.
			if (!connected.await(3, TimeUnit.SECONDS)) {
				throw new Exception("SEService not connected");
			}
		}
		int pos = 0;
		for (Reader reader : service.getReaders()) {
			// pos counts only readers with a secure element, because the && skips the increment
			// otherwise. With readers [none, SE, SE] and mReaderPos 1, the third reader is used.
			if (reader.isSecureElementPresent() && pos++ == mReaderPos) {
				mChannel = reader.openSession().openLogicalChannel(FileManager.hexToBytes(AID));
				if (mChannel == null) {
					throw new Exception("logical channel not opened");
				}
				return;
			}
		}
		throw new Exception("no secure element " + mReaderPos);
	}

	@Override
	public boolean writeCMDSmall(String str) {
		try {
			// A channel dropped by an earlier failure is reopened here.
			if (mChannel == null) {
				openChannel();
			}
			// The same record and APDUs as UiccHelper: UPDATE RECORD, then READ RECORD for the reply.
			String perCommand = "FEFEF80101" + FileManager.IntToByteOneHex(str.length() / 2) + str;
			// For "1002", perCommand is "FEFEF8010102" plus "1002", 8 bytes, so the APDU is
			// "00DC010408FEFEF80101021002".
			mChannel.transmit(FileManager.hexToBytes("00DC0104" + FileManager.IntToByteOneHex(perCommand.length() / 2) + perCommand));
			byte[] response = mChannel.transmit(FileManager.hexToBytes("00B20104FF"));
			if (response == null) {
				return false;
			}
			mResponse = FileManager.bytesToHex(response);
			RefUtil.d("接收指令返回值：" + mResponse);
			return true;
		} catch (Exception e) {
			mGlobal.appendDebug("writeCMDSmall " + RefUtil.getExceptionCause(e));
			// Closing nulls mChannel, so the next write reopens it.
			close();
			return false;
		}
	}

	@Override
	public boolean hasCard() {
		if (!writeCMDSmall("1002")) {
			return false;
		}
		int pos = mResponse.indexOf("FEFEF8");
		// The 16 characters from the header are the 6 of "FEFEF8", 6 more, then "1002". A reply
		// beginning "FEFEF80101021002" passes.
		return pos >= 0 && pos + 16 <= mResponse.length() && mResponse.substring(pos, pos + 16).endsWith("1002");
	}

	@Override
	public String readCMD() {
		return mResponse;
	}

	@Override
	public void close() {
		if (mChannel != null) {
			try {
				mChannel.close();
			} catch (Exception e) {
				RefUtil.d("OMA 通道关闭失败");
			}
			mChannel = null;
		}
	}

	@Override
	public boolean hasPermissionProblem() {
		return false;
	}

	@Override
	public boolean isSupport() {
		// Support depends only on whether the SEService class can be found.
		return RefUtil.tryClass("org.simalliance.openmobileapi.SEService") != null;
	}

	@Override
	public int getasciiOrHex() {
		return -1;
	}

	@Override
	public void setasciiOrHex(int asciiOrHex) {
	}
}
