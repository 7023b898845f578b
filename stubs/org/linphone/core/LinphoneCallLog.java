// Stand-in for liblinphone's LinphoneCallLog, written for this project: the record of one ended
// call.
package org.linphone.core;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LinphoneCallLog {
    public enum CallStatus {
        Success, Aborted, Missed, Declined
    }

    private final CallDirection direction;
    private final LinphoneAddress from;
    private final LinphoneAddress to;
    private final CallStatus status;
    private final long timestamp;
    private final int duration;

    LinphoneCallLog(CallDirection direction, LinphoneAddress from, LinphoneAddress to, CallStatus status, long timestamp, int duration) {
        this.direction = direction;
        this.from = from;
        this.to = to;
        this.status = status;
        this.timestamp = timestamp;
        this.duration = duration;
    }

    public CallDirection getDirection() {
        return direction;
    }

    public LinphoneAddress getFrom() {
        return from;
    }

    public LinphoneAddress getTo() {
        return to;
    }

    public CallStatus getStatus() {
        return status;
    }

    /** The start of the call in milliseconds since the epoch. */
    public long getTimestamp() {
        return timestamp;
    }

    public String getStartDate() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(timestamp));
    }

    /** Seconds from the call's connection to its end, 0 when it never connected. */
    public int getCallDuration() {
        return duration;
    }
}
