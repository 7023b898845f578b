// Stand-in for liblinphone's LinphoneCallParams, written for this project: the stand-in carries
// no audio or video, so these settings have nothing to act on.
package org.linphone.core;

public class LinphoneCallParams {
    public void setVideoEnabled(boolean enabled) {
    }

    public void enableLowBandwidth(boolean enabled) {
    }
}
