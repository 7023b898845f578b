/*
 * Formats dates as day plus short month name. It keeps one SimpleDateFormat per thread because a
 * single shared instance is not safe for concurrent use.
 */
package rocks.wma.caretelsoftphone.Stuff;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ThreadSafeSimpleDateFormat {

    private static final ThreadLocal<SimpleDateFormat> localSDF = new ThreadLocal<SimpleDateFormat>() {

        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("dd MMM");
        }
    };

    public String format(Date date) {
        return localSDF.get().format(date);
    }
}
