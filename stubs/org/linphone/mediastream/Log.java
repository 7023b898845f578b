// Stand-in for liblinphone's org.linphone.mediastream.Log, written for this project: it hands its
// arguments to Android's log.
package org.linphone.mediastream;

public final class Log {
    private static final String TAG = "Linphone";

    public static void e(Object... objects) {
        android.util.Log.e(TAG, join(objects));
    }

    public static void i(Object... objects) {
        android.util.Log.i(TAG, join(objects));
    }

    private static String join(Object[] objects) {
        StringBuilder sb = new StringBuilder();
        for (Object o : objects) {
            sb.append(o instanceof Throwable ? android.util.Log.getStackTraceString((Throwable) o) : o).append(' ');
        }
        return sb.toString().trim();
    }
}
