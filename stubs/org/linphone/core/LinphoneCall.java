// Stand-in for liblinphone's LinphoneCall, written for this project. LinphoneCore drives its
// state. The remote* methods and getReceivedDtmfs() play the SIP peer: only tests call them.
package org.linphone.core;

public class LinphoneCall {
    public enum State {
        IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, Connected, StreamsRunning, CallEnd, Error, Released
    }

    final LinphoneCore core;
    final CallDirection direction;
    final LinphoneAddress local;
    final LinphoneAddress remote;
    final long startTime = System.currentTimeMillis();
    /** SystemClock.elapsedRealtime() when the call connected, 0 until then. */
    long connectTime;
    State state;
    Reason reason;
    /** Callbacks queued for this call and not yet delivered. */
    int pending;
    private final StringBuilder receivedDtmfs = new StringBuilder();

    LinphoneCall(LinphoneCore core, CallDirection direction, LinphoneAddress local, LinphoneAddress remote) {
        this.core = core;
        this.direction = direction;
        this.local = local;
        this.remote = remote;
    }

    public State getState() {
        return state;
    }

    public LinphoneAddress getRemoteAddress() {
        return remote;
    }

    public Reason getReason() {
        return reason;
    }

    void receiveDtmf(char digit) {
        receivedDtmfs.append(digit);
    }

    /** The peer picks up an outgoing call that is still ringing. */
    public void remoteAnswer() {
        if (direction == CallDirection.Outgoing && connectTime == 0 && core.isActive(this)) {
            core.connect(this);
        }
    }

    /** The peer hangs up, or abandons a call that was not answered yet. */
    public void remoteHangUp() {
        core.end(this, direction == CallDirection.Incoming ? LinphoneCallLog.CallStatus.Missed : LinphoneCallLog.CallStatus.Aborted);
    }

    /** The DTMF digits that reached the peer during this call. */
    public String getReceivedDtmfs() {
        return receivedDtmfs.toString();
    }
}
