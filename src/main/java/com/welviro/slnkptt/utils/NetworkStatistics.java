/*
 * Collects audio network statistics for a push-to-talk session and publishes them as one summary
 * text line through the content resolver. Receive reporting starts with startRecvStatistics, which
 * calls the native jitter layer to fill the static frame counters before each report; transmit
 * reporting uses totals pushed in through the setters. Each side runs its report on its own
 * single-thread scheduler every five seconds. Both sides go through one synchronized routine that
 * keeps separate per-direction baselines, so each report shows loss as a percentage of the packets
 * that arrived since the previous report.
 */
package com.welviro.slnkptt.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.annotation.Keep;

import com.welviro.slnkptt.PTT;
import com.welviro.slnkptt.PttData;

import java.lang.invoke.MethodHandles;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import logging.Logger;
import common.SessionUris;

public class NetworkStatistics
{

  private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();
  /**
   * Lazily created singleton; volatile plus the second null check inside the lock means concurrent
   * first callers still get one shared instance.
   */
  private static volatile NetworkStatistics instance = null;
  // filled in by the native jitter statistics
  @Keep
  private static int lostFrames = 0;
  @Keep
  private static int discardFrames = 0;
  @Keep
  private static int totalRx = 0;
  @Keep
  private static int pktInterval = 0;

  /**
   * Null whenever that side is stopped; the stop methods use this to tell whether a scheduler is
   * running.
   */
  private ScheduledExecutorService recvExecutor = null;
  private ScheduledExecutorService transExecutor = null;
  private int channel = -1;
  /**
   * Transmit-side inputs set from outside and read by each transmit report; the long total is cast
   * to int there.
   */
  private long transmitTotal = 0;
  /**
   * Baselines from the previous report of each direction; the percentages use the difference
   * between the current totals and these.
   */
  private int lastDropped = 0;
  private int lastMissed = 0;
  private int lastDroppedTx = 0;
  private int lastRx = 0;
  private int lastTx = 0;
  private int discardBase = 0;

  private NetworkStatistics()
  {}

  public static NetworkStatistics getInstance()
  {
    if (instance == null)
    {
      synchronized (NetworkStatistics.class)
      {
        if (instance == null)
        {
          instance = new NetworkStatistics();
        }
      }
    }
    return instance;
  }

  /**
   * Refreshes the native counters first, so the report reads the values from this call and not the
   * previous one.
   */
  private void processRecvStats()
  {
    getJitterStatJNI();
    updateAudioStats(pktInterval, totalRx, 0, lostFrames, discardFrames, channel);
  }
  /**
   * Builds and publishes one statistics line, computing miss and drop rates against the baselines;
   * synchronized because the two schedulers and the stop methods can call it at the same time.
   */
  private synchronized void updateAudioStats(int pktInterval, int totalRx, int totalTx, int lost, int discard, int channel)
  {
    try
    {
      // Values reported when no Wi-Fi connection information is available.
      int rssi = -199;
      String bssid = "0000.0000.0000";
      WifiManager manager = (WifiManager) PTT.getInstance().getSystemService(Context.WIFI_SERVICE);
      // read the current access point, if any
      if (manager != null)
      {
        WifiInfo info = manager.getConnectionInfo();
        if (info != null)
        {
          String apBssid = info.getBSSID();
          // skip the placeholder address returned when the BSSID is not available
          if (apBssid != null && !apBssid.equals("02:00:00:00:00:00"))
          {
            // Regroups the colon form into dotted groups of four, e.g. aa:bb:cc:dd:ee:ff becomes
            // aabb.ccdd.eeff, matching the default format above.
            bssid = apBssid.replaceFirst(":", "").replaceFirst(":", ".").replaceFirst(":", "").replaceFirst(":", ".").replaceFirst(":", "");
          }
          rssi = info.getRssi();
        }
      }

      float percentMissed = 0;
      // Computed only when both counters grew. Example: lastRx 100, totalRx 300, lastMissed 5,
      // lost 15 gives 10 * 100 / 200 = 5.00%; a figure above 100 is logged and reported as 0.
      if (totalRx > lastRx && lost > lastMissed)
      {
        percentMissed = (lost - lastMissed) * 100.0F;
        percentMissed = percentMissed / (totalRx - lastRx);
        if (percentMissed > 100)
        {
          Logger.warn("PTT", TAG, "processAstat", "percentMissed out of range: " + String.format("%.2f", percentMissed));
          percentMissed = 0;
        }
      }

      float percentDropped = 0;
      if (totalRx > lastRx && discard > lastDropped)
      {
        percentDropped = (discard - lastDropped) * 100.0F;
        percentDropped = percentDropped / (totalRx - lastRx);
        if (percentDropped > 100)
        {
          Logger.warn("PTT", TAG, "processAstat", "percentDropped out of range: " + String.format("%.2f", percentDropped));
          percentDropped = 0;
        }
      }
      // For transmit reports the dropped figure is measured against the transmit baselines and
      // replaces the receive figure; receive reports pass a transmit total of 0, so this block is
      // skipped for them.
      if (totalTx > lastTx && discard > lastDroppedTx)
      {
        percentDropped = (discard - lastDroppedTx) * 100.0F;
        percentDropped = percentDropped / (totalTx - lastTx);
        if (percentDropped > 100)
        {
          Logger.warn("PTT", TAG, "processAstat", "percentDropped out of range: " + String.format("%.2f", percentDropped));
          percentDropped = 0;
        }
      }
      // Each report moves only its own baselines (receive reports pass a transmit total of 0 and
      // transmit reports a receive total of 0), so interleaved reports never disturb each other.
      if (totalRx != 0)
      {
        lastRx = totalRx;
        lastMissed = lost;
        lastDropped = discard;
      }
      if (totalTx != 0)
      {
        lastTx = totalTx;
        lastDroppedTx = discard;
      }
      String group;
      group = new StringBuilder().append("AP ")
          .append(bssid)
          .append(" (")
          .append(rssi)
          .append(" dBm)").append(", Pld size ")
          .append(pktInterval).append("ms,  Tx ")
          .append(totalTx).append(" Rx ")
          .append(totalRx).append(", Missed ")
          .append(lost).append(" (")
          .append(String.format(Locale.US, "%.2f", percentMissed)).append("%), Dropped ")
          .append(discard).append(" (")
          .append(String.format(Locale.US, "%.2f", percentDropped)).append("%), Channel ")
          .append(channel).toString();
      final String logMsg = "AStat : " + group;
      Logger.info("PTT", TAG, "processAstat", logMsg);

      ContentResolver cr = PTT.getInstance()
          .getContentResolver();
      final ContentValues values = new ContentValues();
      values.put("audiostats", group);

      // Publishes the line under the audiostats column; the stop methods write an empty string to
      // the same column.
      cr.update(SessionUris.CONTENT_URI, values, null, null);

    }
    catch (final Exception ex)
    {
      // Every failure inside the report is caught here, so a failed report never escapes into the
      // scheduled task, which would suppress all later runs of that task.
      ex.printStackTrace();
      Logger.error("PTT", TAG, "processAstat", ex.toString());
    }
  }
  /**
   * Initializes the native jitter statistics before the first read, then reports once at once and
   * again after one second and every five seconds after that.
   */
  public void startRecvStatistics()
  {
    initJitterStatJNI();
    processRecvStats();
    recvExecutor = Executors.newScheduledThreadPool(1);
    recvExecutor.scheduleAtFixedRate(() -> processRecvStats(), 1, 5, TimeUnit.SECONDS);
  }
  public void startTransStatistics()
  {
    processTransStats();
    transExecutor = Executors.newScheduledThreadPool(1);
    transExecutor.scheduleAtFixedRate(() -> processTransStats(), 1, 5, TimeUnit.SECONDS);
  }
  /**
   * Shuts the scheduler down, writes one last report with the final counters, then clears the
   * receive baselines and the published line so the next session starts from zero.
   */
  public void stopRecvStatistics()
  {
    if (recvExecutor != null)
    {
      recvExecutor.shutdownNow();
      recvExecutor = null;
      processRecvStats();
      Logger.debug("PTT", TAG, "StopRecvStatistics", "executor stopped");
    }
    else Logger.debug("PTT", TAG, "StopRecvStatistics", "executor is not running");
    lastRx = 0;
    lastMissed = 0;
    lastDropped = 0;

    ContentValues values = new ContentValues();
    values.put("audiostats", "");
    PTT.getInstance()
        .getContentResolver()
        .update(SessionUris.CONTENT_URI, values, null, null);
  }
  public void stopTransStatistics()
  {
    if (transExecutor != null)
    {
      transExecutor.shutdownNow();
      transExecutor = null;
      processTransStats();
      Logger.debug("PTT", TAG, "StopTransStatistics", "executor stopped");
    }
    else
      Logger.debug("PTT", TAG, "StopTransStatistics", "executor is not running");
    lastTx = 0;
    discardBase = 0;

    ContentValues values = new ContentValues();
    values.put("audiostats", "");
    PTT.getInstance()
        .getContentResolver()
        .update(SessionUris.CONTENT_URI, values, null, null);
  }

  public static native int getJitterStatJNI();
  /**
   * Transmit reports use the codec frame size as the payload figure and the focus channel instead
   * of the stored receive channel.
   */
  private void processTransStats()
  {
    int codecFrameSize = PttData.getCodecFrameSize();
    updateAudioStats(codecFrameSize, 0, (int)transmitTotal, 0, discardBase, PttData.getFocusChannel());
  }

  public static native int initJitterStatJNI();

  /**
   * Channel number shown in receive reports only.
   */
  public void setChannel(int channel)
  {
    this.channel = channel;
  }
  public void setDiscardBase(int discardBase)
  {
    this.discardBase = discardBase;
  }
  public void setTransmitTotal(long transmitTotal)
  {
    this.transmitTotal = transmitTotal;
  }
}
