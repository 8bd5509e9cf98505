/*
 * Reopens PTTActivity when any broadcast arrives, but only if PTT is enabled in the config and the
 * engine is currently transmitting or receiving. The intent's action is only logged.
 */
package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welviro.slnkptt.AudioStreamState;
import com.welviro.slnkptt.PTT;
import com.welviro.slnkptt.PttStateManager;
import com.welviro.slnkptt.activities.PTTActivity;
import com.welviro.slnkptt.utils.PttConfigHelper;
import logging.Logger;

import java.lang.invoke.MethodHandles;

/**
 * A BroadcastReceiver that brings the PTT screen back to the front while a PTT transmission
 * or reception is active.
 */
public class KeyguardReturnReceiver extends BroadcastReceiver {

  private static final String logTag = MethodHandles.lookup().lookupClass().getSimpleName();

  @Override
  public void onReceive(Context context, Intent intent) {
    Logger.info("PTT", logTag, "onKeyguardReturnToCall", intent.getAction());
    if (PttConfigHelper.getInstance().isPttEnabled()) {
      if (PttStateManager.getEngineState() == AudioStreamState.TX ||
              PttStateManager.getEngineState() == AudioStreamState.RX) {
        // The application instance from PTT serves as the context instead of the receiver's
        // context, so FLAG_ACTIVITY_NEW_TASK is added. CLEAR_TOP removes activities above an
        // existing PTTActivity instead of stacking another one.
        Intent newIntent = new Intent(PTT.getInstance(), PTTActivity.class);
        newIntent.putExtra("return_to_call", true);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PTT.getInstance().startActivity(newIntent);
      }
    }
  }
}
