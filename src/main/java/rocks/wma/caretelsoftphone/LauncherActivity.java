/*
 * Starts PhoneService and then polls on the main thread until it is ready, after which it opens
 * MainActivity and closes itself.
 */
package rocks.wma.caretelsoftphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

/**
 * Entry point of the app: starts PhoneService, waits until it is ready, then opens MainActivity
 * with the intent it was given.
 */
public class LauncherActivity extends Activity {

    /**
     * The readiness check repeats at this interval for as long as the service is not ready.
     */
    private static final int POLL_INTERVAL_MS = 30;

    private Handler handler = new Handler();

    private Runnable waitForService = new Runnable() {
        @Override
        public void run() {
            if (PhoneService.isReady()) {
                // The launch intent is reused and pointed at MainActivity, so its action, extras
                // and flags carry over.
                startActivity(getIntent().setClass(LauncherActivity.this, MainActivity.class));
                finish();
            } else {
                handler.postDelayed(this, POLL_INTERVAL_MS);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher_activity);
        // If the service is already ready, the first poll opens MainActivity at once.
        if (!PhoneService.isReady()) {
            startService(new Intent(Intent.ACTION_MAIN).setClass(this, PhoneService.class));
        }
        handler.post(waitForService);
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending poll, so a launcher closed early does not open MainActivity later.
        handler.removeCallbacks(waitForService);
        super.onDestroy();
    }
}
