/*
 * Static helpers shared by the UI: a check of how fast the active network is, a mutable copy of
 * the core's calls, and a conversion from dp to pixels.
 */
package rocks.wma.caretelsoftphone.Stuff;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

public class LinphoneUtils {

    /**
     * Wi-Fi and Ethernet count as high bandwidth, and so does a mobile network faster than
     * GPRS, EDGE, iDEN, CDMA or 1xRTT.
     */
    public static boolean isHighBandwidthConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one that is not connected, counts as low bandwidth.
        if (info == null || !info.isConnected()) {
            return false;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_ETHERNET:
                return true;
            case ConnectivityManager.TYPE_MOBILE:
                // Only the listed slow mobile subtypes are rejected.
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        return false;
                    default:
                        // Any other subtype, including an unknown one, counts as fast.
                        return true;
                }
            default:
                // Any other network type, such as Bluetooth or VPN, counts as low bandwidth.
                return false;
        }
    }

    public static List<LinphoneCall> getLinphoneCalls(LinphoneCore lc) {
        // The core's array is copied into an ArrayList, so callers can change the list without
        // touching the array; CallActivity takes its last element as the newest call.
        return new ArrayList<>(Arrays.asList(lc.getCalls()));
    }

    /**
     * Converts a size in density-independent pixels into screen pixels.
     */
    public static int pixelsToDpi(Resources res, int pixels) {
        // The result is truncated toward zero: at density 1.5, 5 dp gives 7.5 and returns 7.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixels, res.getDisplayMetrics());
    }
}
