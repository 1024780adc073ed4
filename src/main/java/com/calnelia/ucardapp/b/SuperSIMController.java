/*
 * Keeps an ordered list of SIM access helpers, picks one as the active channel, and sends command
 * strings and reads replies through it. Writes and reads run one at a time on a single-thread
 * executor with a timeout. When a call times out, fails or returns nothing, the code moves on to
 * the next usable channel. ChannelFilter builds the list of initialized helpers, and
 * findNextChannel_Filter walks it using the class name held in mChannelInfo as its position, so
 * ChannelFilter has to run before that walk. Debug lines pile up in one shared buffer that
 * getDebugInfo returns.
 */
package com.calnelia.ucardapp.b;

import android.content.Context;

import com.calnelia.ucardapp.b.a.UiccHelper;
import com.calnelia.ucardapp.b.b.FallbackHelper;
import com.calnelia.ucardapp.b.b.UnsupportedHelper;
import com.calnelia.ucardapp.b.d.RefUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.simalliance.openmobileapi.SEService;

public class SuperSIMController {
  private Context mContext;
  private ArrayList<SIMHelperIntefaces> mLists = null;

  private SIMHelperIntefaces mChannel = null;
  /**
   * Class name of the active channel. Both walks also use it as a position marker: null means
   * start from the first entry.
   */
  private String mChannelInfo = null;

  private String mLastSendHead = null;
  /**
   * Set only after a successful write. readCMD sends it again before each retried read.
   */
  private String mLastSend = null;

  private Object mSeService = null;
  private StringBuffer mChannelDebugInfo = null;

  /**
   * Cleared by setChannel, so a type set for one channel does not carry over to the next.
   * writeCMDSmall reads it to decide on the encoding retry.
   */
  private String mChannelType = "";

  /**
   * When false, findNextChannel returns false at once, so hasPermissionProblem checks only the
   * current channel.
   */
  public void setOpenDev(boolean isOpenDev) {
    this.isOpenDev = isOpenDev;
  }
  
  private boolean isOpenDev = false;

  private ExecutorService mTimerOutExcutor = null;

  /**
   * In seconds. Used by both write methods and readCMDWithoutFindnext, but not by readCMD.
   */
  public void setTIMEOUT_TIME(long tIMEOUT_TIME) {
    TIMEOUT_TIME = tIMEOUT_TIME;
  }

  private long TIMEOUT_TIME     = 30;
  /**
   * Seconds that readCMD waits for each read attempt.
   */
  private long RECEIVE_TIMEOUT_TIME  = 10;

  public boolean mcSupport = false;

  /**
   * Holds the initialized helpers from ChannelFilter, in mLists order. It stays null until
   * ChannelFilter has run.
   */
  private ArrayList<SIMHelperIntefaces> mLists_filter = null;
  /**
   * Passed to findNextChannel as pos. At -1 it is nonzero, so the initSIMHelper2 path is taken.
   */
  private int slotId  = -1;

  public SuperSIMController(Context _Context) {
    mContext = _Context;
    // With one worker thread, tasks run one at a time. A task that times out is cancelled, which
    // interrupts it, so the next task does not wait behind it.
    mTimerOutExcutor = Executors.newFixedThreadPool(1);
    // List order is priority order. FallbackHelper is last, so findNextChannel uses it when no
    // earlier helper yields a channel.
    mLists = new ArrayList();
    mLists.add(new UiccHelper(this, mContext));
    mLists.add(OMAHelper.getInstance(this, mContext));
    mLists.add(new UnsupportedHelper(this, mContext));
    mLists.add(new com.calnelia.ucardapp.b.b.SmsSimHelper(this, mContext));
    mLists.add(new SmsSimHelper(this, mContext));
    mLists.add(new FallbackHelper(this, mContext));

  }

  public String getChannelType() {
    return mChannelType;
  }

  public void setChannelType(String mChannelType) {
    this.mChannelType = mChannelType;
  }

  public void setChannel(SIMHelperIntefaces mChannel) {
    this.mChannel = mChannel;
    if (mChannel == null) {
      mChannelInfo = null;
    } else {
      mChannelInfo = mChannel.getClass().getName();
    }
    mChannelType = "";
  }

  public void setOMAService(Object mSeService) {
    this.mSeService = mSeService;
  }

  public Object getOMAService() {
    return mSeService;
  }

  /**
   * Creates the buffer on first use and adds one line per call. The same text also goes to
   * RefUtil.d.
   */
  public void appendDebug(String info) {
    if (mChannelDebugInfo == null) {
      mChannelDebugInfo = new StringBuffer();
    }
    mChannelDebugInfo.append(info + "\n");
    RefUtil.d(info);
  }

  public String getDebugInfo() {
    if (mChannelDebugInfo == null) {
      mChannelDebugInfo = new StringBuffer();
    }
    return mChannelDebugInfo.toString();
  }

  public String getChannelInfo() {
    return mChannelInfo == null ? "" : mChannelInfo;
  }

  /**
   * Moves to the first supported helper after the current one in mLists whose init method returns
   * a channel. It uses initSIMHelper when pos is 0 and initSIMHelper2 otherwise. Returns false
   * without any change when development mode is off or the current channel is already the last
   * entry.
   */
  public boolean findNextChannel(int pos) {
    SIMHelperIntefaces mc = null;
    String old_channel_name = "";
    if (mChannelInfo != null) {
      old_channel_name = mChannelInfo;
    }
    if (!isOpenDev) {
      return false;
    }
    if (mChannelInfo != null) {
      if (mLists.get(mLists.size() - 1).getClass().getName().equals(mChannelInfo)) {
        return false;
      }
      appendDebug("exit " + mChannelInfo);
    }


    // With a marker set, entries are skipped up to the one whose class name matches. The marker is
    // then cleared so the entries after it are tried. For example, with OMAHelper current,
    // UiccHelper is skipped and trying starts at UnsupportedHelper. With no marker, the name check
    // below compares against null and fails, so trying starts at the first entry.
    for (SIMHelperIntefaces SIM : mLists) {
      if (mChannelInfo != null) {
        if (!SIM.getClass().getName().equals(mChannelInfo)) {
          continue;
        }
      }

      if (SIM.getClass().getName().equals(mChannelInfo)) {
        mChannelInfo = null;
        continue;
      }

      try {
        if (!SIM.isSupport()) continue;

        if (pos == 0) {
          mc = SIM.initSIMHelper();
        } else {
          mc = SIM.initSIMHelper2();
        }

        if (mc != null)
          break;
      } catch (Exception e) {
        continue;
      }
    }

    // If nothing else works, the last entry's initSIMHelper is used whatever pos is.
    if (mc == null) {
      mc = mLists.get(mLists.size() - 1).initSIMHelper();
    }

    mChannel = mc;
    mChannelInfo = mChannel.getClass().getName();

    appendDebug("use " + mChannelInfo);
    // Compares string references. With no earlier channel the old name is the literal "", so any
    // chosen channel counts as a change.
    return mChannelInfo != old_channel_name;
  }

  /**
   * Rebuilds the filtered list from every supported helper whose init method returns a channel.
   * Exceptions skip that helper. Returns true when at least one was kept. It does not set
   * mChannel.
   */
  public boolean ChannelFilter(int pos) {
    SIMHelperIntefaces mc = null;
    Iterator<SIMHelperIntefaces> iterator = mLists.iterator();
    mLists_filter = new ArrayList<SIMHelperIntefaces>();
    // Clearing the marker makes the next findNextChannel_Filter call start at the first filtered
    // entry.
    mChannelInfo = null;

    while (iterator.hasNext()) {
      SIMHelperIntefaces SIM = iterator.next();

      try {

        if (!SIM.isSupport()) continue;

        if (pos == 0) {
          mc = SIM.initSIMHelper();
        } else {
          mc = SIM.initSIMHelper2();
        }

        if (mc != null)
          mLists_filter.add(mc);
      } catch (Exception e) {
        continue;
      }
    }

    if (mLists_filter.size() != 0)
      return true;

    return false;
  }


  /**
   * Makes the entry right after the current one in the filtered list active. No init call is made
   * here. Returns false when the list is empty or the current entry is already last.
   */
  public boolean findNextChannel_Filter() {
    SIMHelperIntefaces mc = null;
    String old_channel_name = "";
    if (mChannelInfo != null) {
      old_channel_name = mChannelInfo;
    }
    if (mLists_filter.size() == 0) return false;

    if (mChannelInfo != null) {
      if (mLists_filter.get(mLists_filter.size() - 1).getClass().getName().equals(mChannelInfo)) {
        return false;
      }
      appendDebug("exit " + mChannelInfo);
      RefUtil.e("exit " + mChannelInfo);
    }


    // Example with filtered list [Uicc, OMA, SmsSim] and Uicc current: Uicc matches, so it is
    // closed and the marker is cleared. The next pass sees a null marker, the name check fails
    // against null, and OMA is chosen. With no marker at the start, the first entry is chosen.
    for (SIMHelperIntefaces SIM : mLists_filter) {
      if (mChannelInfo != null) {
        if (!SIM.getClass().getName().equals(mChannelInfo)) {
          continue;
        }
      }

      if (!SIM.getClass().getName().equals(mChannelInfo)) {
        mc = SIM;
        break;
      }

      // An OMA or UICC channel is closed when the walk moves past it. Other channel types are left
      // open.
      if (SIM instanceof OMAHelper || SIM instanceof UiccHelper) {
        SIM.close();
      }
      mChannelInfo = null;
    }

    // Reached only when the marker names a class that is not in the filtered list. In that case
    // every entry is skipped and the last one is used.
    if (mc == null) {
      mc = mLists_filter.get(mLists_filter.size() - 1);
    }

    mChannel = mc;
    mChannelInfo = mChannel.getClass().getName();

    appendDebug("use " + mChannelInfo);
    RefUtil.e("use " + mChannelInfo);
    return mChannelInfo != old_channel_name;
  }

  /**
   * Still moves to the next filtered channel after each failed or timed-out write. It differs from
   * writeCMDSmall only in having no encoding retry and logging "write fatal" once at the end.
   */
  public boolean writeCMDSmallWithoutFindNext(final String cmd) {
    RefUtil.d( "writeCMDSmall == " + cmd);
    if (mChannel == null)
      return false;

    Callable<Boolean> cable = new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return doWrite();
      }

      private Boolean doWrite() {
        try {
          RefUtil.d( "OpenCV writeCMD Callable begin");

          // mChannel is read when the task runs. After findNextChannel_Filter switches channels,
          // the same task resubmitted writes through the new channel.
          if (mChannel.writeCMDSmall(cmd)) {
            if (cmd.length() >= 4) {
              mLastSendHead = cmd.substring(0, 4).toUpperCase(Locale.US);
              mLastSend = cmd;
            }
            RefUtil.d( "OpenCV writeCMD Callable end");
            return true;
          }

        } catch (Exception e) {
          appendDebug(mChannelInfo + ":" + RefUtil.getExceptionCause(e));
        }
        return false;
      }
    };

    appendDebug("writeCMDSmall :" + cmd);

    Future<Boolean> result = null;
    do {
      try {

        result = mTimerOutExcutor.submit(cable);
        // A false result also falls through to findNextChannel_Filter, so a refused write moves
        // channels just as a timeout does.
        boolean actualReturn = result.get(TIMEOUT_TIME, TimeUnit.SECONDS);
        if (actualReturn) {
          return actualReturn;
        }

        // 超时的话，就switch channel
      } catch (TimeoutException e) {
        result.cancel(true);
        appendDebug(mChannelInfo + ":timeout.");
      } catch (Exception e) {
        appendDebug(mChannelInfo + ":" + RefUtil.getExceptionCause(e));
      }

    } while (findNextChannel_Filter()); // 如果没有下一个channel可以选择，这样就直接返回false；

    appendDebug(mChannelInfo + ":write fatal.");
    return false;
  }

  /**
   * Returns true on the first channel that accepts cmd. Otherwise it tries each following filtered
   * channel in turn and returns false after the last one.
   */
  public boolean writeCMDSmall(final String cmd) {
    RefUtil.d( "writeCMDSmall == " + cmd);
    if (mChannel == null)
      return false;

    Callable<Boolean> cable = new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return doWrite();
      }

      private Boolean doWrite() {
        try {
          RefUtil.d( "OpenCV writeCMD Callable begin");
          if (mChannel.writeCMDSmall(cmd)) {
            if (cmd.length() >= 4) {
              mLastSendHead = cmd.substring(0, 4).toUpperCase(Locale.US);
              mLastSend = cmd;
            }
            RefUtil.d( "OpenCV writeCMD Callable end");
            return true;
          }else if (getChannelType().equalsIgnoreCase("通信录")) {
            // retry this command in the other encoding
            if (mChannel.getasciiOrHex() == 0) {
              // The encoding stays at 1 afterwards, whether or not the second write succeeds. On
              // success only mLastSend is updated, even for commands shorter than 4 characters.
              mChannel.setasciiOrHex(1);
              if (mChannel.writeCMDSmall(cmd)) {
                mLastSend = cmd;
                return true;
              }
            }
          }
        } catch (Exception e) {
          appendDebug(mChannelInfo + ":" + RefUtil.getExceptionCause(e));
        }
        return false;
      }
    };

    appendDebug("writeCMDSmall :" + cmd);

    Future<Boolean> result = null;
    do {
      try {

        RefUtil.d("OpenCV writeCMD future begin");
        result = mTimerOutExcutor.submit(cable);
        boolean actualReturn = result.get(TIMEOUT_TIME, TimeUnit.SECONDS);
        if (actualReturn) {
          RefUtil.d("OpenCV writeCMD future end");
          return actualReturn;
        }

        // 超时的话，就switch channel
      } catch (TimeoutException e) {
        result.cancel(true);
        appendDebug(mChannelInfo + ":timeout.");
      } catch (Exception e) {
        appendDebug(mChannelInfo + ":" + RefUtil.getExceptionCause(e));
      }

      // Logged once per failed round, before moving to the next channel.
      appendDebug(mChannelInfo + ":write fatal.");
    } while (findNextChannel_Filter()); // 如果没有下一个channel可以选择，这样就直接返回false；

    return false;
  }

  /**
   * Also moves through the filtered channels on a timeout or an empty reply, and returns the first
   * reply that passes the marker check.
   */
  public String readCMDWithoutFindnext() {
    if (mChannel == null)
      return null;
    Callable<String> cable = new Callable<String>() {
      @Override
      public String call() {
        return doRead();
      }

      private String doRead() {
        String cmd = null;
        
        try {
          cmd = mChannel.readCMD();
        } catch (Exception e) {
          appendDebug(mChannelInfo + ":" + RefUtil.getExceptionCause(e));
          return null;
        }

        if (cmd == null || "".equals(cmd)) {
          appendDebug(mChannelInfo + ":readCMD fatal.");
          return null;
        }
          
        cmd = cmd.toUpperCase(Locale.US);

        if (!cmd.contains("FEFEF8")) {
          appendDebug(mChannelInfo + ":readCMD cache all.");
          return null;
        }

        int headPos = cmd.indexOf("FEFEF8");

        // The reply must hold at least 16 characters from the start of the marker. For example, a
        // marker at index 4 needs a length of 20 or more. The whole upper-cased reply is returned,
        // not just the part from the marker.
        if (headPos + 16 > cmd.length()) {
          appendDebug(mChannelInfo + ":readCMD cache all.");
          return null;
        }

        return cmd;
      }
    };

    Future<String> result = null;
    do {

      try {

        result = mTimerOutExcutor.submit(cable);
        String actualReturn = result.get(TIMEOUT_TIME, TimeUnit.SECONDS);
        // In a do-while loop, continue jumps to the loop condition, so a null reply also moves to
        // the next channel.
        if (actualReturn == null) 
          continue;

        return actualReturn;

        // 超时的话，就switch channel
      } catch (TimeoutException e) {
        result.cancel(true);
        appendDebug(mChannelInfo + ":timeout.");
      } catch (Exception e) {
        appendDebug(mChannelInfo + ":" + RefUtil.getExceptionCause(e));
      }

    } while (findNextChannel_Filter()); // 如果没有下一个channel可以选择，这样就直接返回null；

    return null;
  }


  /**
   * Like readCMDWithoutFindnext, but each attempt waits RECEIVE_TIMEOUT_TIME. Every attempt after
   * the first sends mLastSend again before reading.
   */
  public String readCMD() {
    if (mChannel == null)
      return null;
    Callable<String> cable = new Callable<String>() {
      @Override
      public String call() {
        return doRead();
      }

      private String doRead() {
        String cmd = null;
        
        try {
          RefUtil.d("OpenCV readCMD Callable begin");
          cmd = mChannel.readCMD();
          RefUtil.d( "OpenCV readCMD Callable end");
        } catch (Exception e) {
          appendDebug(mChannelInfo + ":" + RefUtil.getExceptionCause(e));
          return null;
        }
          
        if (cmd == null || "".equals(cmd)) {
          appendDebug(mChannelInfo + ":readCMD fatal.");
          return null;
        }
        cmd = cmd.toUpperCase(Locale.US);

        if (!cmd.contains("FEFEF8")) {
          appendDebug(mChannelInfo + ":readCMD cache all.");
          return null;
        }

        int headPos = cmd.indexOf("FEFEF8");

        if (headPos + 16 > cmd.length()) {
          appendDebug(mChannelInfo + ":readCMD cache all.");
          return null;
        }

        return cmd;
      }
    };

    int errCount = 0;
    Future<String> result = null;
    do {

      try {
        // resend the last command before every retry
        if (errCount != 0 && mLastSend != null) {
          // This resend can itself switch channels through writeCMDSmall's own loop before the
          // read runs. Its result is not checked.
          writeCMDSmall(mLastSend);
        }
        errCount++;

        RefUtil.d("OpenCV readCMD future begin");
        result = mTimerOutExcutor.submit(cable);
        String actualReturn = result.get(RECEIVE_TIMEOUT_TIME, TimeUnit.SECONDS);
        if (actualReturn == null) 
          continue;

        RefUtil.d( "OpenCV readCMD future end");
        return actualReturn;

        // 超时的话，就switch channel
      } catch (TimeoutException e) {
        result.cancel(true);
        appendDebug(mChannelInfo + ":timeout.");
      } catch (Exception e) {
        appendDebug(mChannelInfo + ":" + RefUtil.getExceptionCause(e));
      }

    } while (findNextChannel_Filter()); // 如果没有下一个channel可以选择，这样就直接返回null；

    return null;
  }

  public void close() {
    // The cast requires the stored object to be an SEService. It is shut down even when no channel
    // is set.
    if (mSeService != null && ((SEService) mSeService).isConnected()) {
      ((SEService) mSeService).shutdown();
    }

    // Only the active channel is closed. Other helpers in mLists and mLists_filter are not touched
    // here.
    if (mChannel != null)
      mChannel.close();
  }

  /**
   * Returns true at the first channel that reports a permission problem and leaves that channel
   * active. Moving on uses findNextChannel over the full list, which depends on development mode.
   */
  public boolean hasPermissionProblem() {
    if (mChannel == null)
      return false;

    do {
      if (mChannel.hasPermissionProblem())
        return true;
    } while (findNextChannel(slotId)); // 如果没有下一个channel可以选择，这样就直接返回false；

    return false;
  }

}
