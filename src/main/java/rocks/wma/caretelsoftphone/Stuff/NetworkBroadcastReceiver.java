/*
 * Passes every received broadcast on to the phone engine's reachability update, and ignores it
 * while the engine is not instantiated.
 */
package rocks.wma.caretelsoftphone.Stuff;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import rocks.wma.caretelsoftphone.PhoneEngine;

public class NetworkBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (PhoneEngine.isInstanciated()) {
            PhoneEngine.getInstance().updateNetworkReachability();
        }
	}
}
