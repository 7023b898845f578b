// Stand-in for liblinphone's LinphoneCoreListenerBase, written for this project: the callbacks
// that the app overrides, empty by default. LinphoneCore calls them from iterate().
package org.linphone.core;

public class LinphoneCoreListenerBase {
    public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
    }

    public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String smessage) {
    }
}
