// Stand-in for liblinphone's LinphoneCoreFactory, written for this project: it makes the core
// and the account objects that the app hands to it.
package org.linphone.core;

import java.io.IOException;

/**
 * Builds the core and account objects; unlike liblinphone, which uses them, this stub ignores the
 * route, realm, userdata and context arguments.
 */
public class LinphoneCoreFactory {
    private static final LinphoneCoreFactory instance = new LinphoneCoreFactory();

    public static LinphoneCoreFactory instance() {
        return instance;
    }

    public LinphoneCore createLinphoneCore(LinphoneCoreListenerBase listener, String userConfig, String factoryConfig,
                                           Object userdata, Object context) throws LinphoneCoreException {
        try {
            return new LinphoneCore(listener, new LpConfig(userConfig, factoryConfig));
        } catch (IOException e) {
            throw new LinphoneCoreException("Cannot read " + userConfig + ": " + e);
        }
    }

    public LinphoneProxyConfig createProxyConfig(String identity, String proxy, String route, boolean enableRegister)
            throws LinphoneCoreException {
        return new LinphoneProxyConfig(LinphoneAddress.parse(identity), proxy, enableRegister);
    }

    public LinphoneAuthInfo createAuthInfo(String username, String password, String realm, String domain) {
        return new LinphoneAuthInfo(username, password, domain);
    }
}
