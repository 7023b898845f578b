/*
 * Handles a broadcast by asking the phone engine's core to refresh its SIP registrations on a
 * background thread. goAsync keeps the broadcast open until that thread finishes.
 */
package rocks.wma.caretelsoftphone.Stuff;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import rocks.wma.caretelsoftphone.PhoneEngine;

public class KeepAliveHandler extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		final PendingResult result = goAsync();

		Thread thread = new Thread() {
			@Override
			public void run() {
				Log.v("KeepAliveHandler", "Keep alive handler invoked");

				if (PhoneEngine.getLc() != null) {
					PhoneEngine.getLc().refreshRegisters();
					// pause thread to give linphone time to send the register
					try {
						// Waits 3 seconds before finishing so the register can go out. finish runs
						// whether or not the sleep is interrupted, and right away when the core is
						// null.
						sleep(3000);
					} catch (InterruptedException e) {
						Log.e("KeepAliveHandler", "Cannot stay awake..." + e);
					}
				}

	            result.setResultCode(1234);
	            result.finish();
			}
		};
		thread.start();
	}
}
