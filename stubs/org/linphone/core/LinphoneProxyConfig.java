// Stand-in for liblinphone's LinphoneProxyConfig, written for this project: an account's identity,
// its registrar and its registration state, which LinphoneCore drives.
package org.linphone.core;

public class LinphoneProxyConfig {
    final LinphoneAddress identity;
    final String proxy;
    final boolean registerEnabled;
    LinphoneCore.RegistrationState state = LinphoneCore.RegistrationState.RegistrationNone;
    /** Callbacks queued for this proxy and not yet delivered. */
    int pending;

    LinphoneProxyConfig(LinphoneAddress identity, String proxy, boolean registerEnabled) {
        this.identity = identity;
        this.proxy = proxy;
        this.registerEnabled = registerEnabled;
    }

    public String getIdentity() {
        return identity.asStringUriOnly();
    }

    public boolean isRegistered() {
        return state == LinphoneCore.RegistrationState.RegistrationOk;
    }
}
