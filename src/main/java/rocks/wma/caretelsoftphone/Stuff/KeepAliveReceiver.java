package rocks.wma.caretelsoftphone.Stuff;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.linphone.core.LinphoneCore;

import rocks.wma.caretelsoftphone.PhoneEngine;

/**
 * Registered by PhoneEngine for screen on and off: the core keeps its connection alive while the
 * screen is on, and lets it rest while the screen is off.
 */
public class KeepAliveReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LinphoneCore lc = PhoneEngine.getLc();
        if (lc != null) {
            lc.enableKeepAlive(Intent.ACTION_SCREEN_ON.equals(intent.getAction()));
        }
    }
}
