package rocks.wma.caretelsoftphone;

import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneProxyConfig;

/**
 * Settings that the SIP core keeps in its config file, so that they outlive a restart of the
 * engine.
 */
public class LinphonePreferences {

    private static LinphonePreferences instance;

    public static synchronized LinphonePreferences instance() {
        if (instance == null) {
            instance = new LinphonePreferences();
        }
        return instance;
    }

    public boolean isWifiOnlyEnabled() {
        return PhoneEngine.getLc().getConfig().getBool("app", "wifi_only", false);
    }

    public void setWifiOnlyEnabled(boolean enable) {
        PhoneEngine.getLc().getConfig().setBool("app", "wifi_only", enable);
    }

    /**
     * Builds the SIP account sip:username@domain, registering at sip:domain, and makes it the
     * core's default account.
     */
    public static class AccountBuilder {
        private LinphoneCore lc;
        private String username;
        private String password;
        private String domain;

        public AccountBuilder(LinphoneCore lc) {
            this.lc = lc;
        }

        public AccountBuilder setUsername(String username) {
            this.username = username;
            return this;
        }

        public AccountBuilder setPassword(String password) {
            this.password = password;
            return this;
        }

        public AccountBuilder setDomain(String domain) {
            this.domain = domain;
            return this;
        }

        /**
         * Throws when the username or the domain is empty; the password is left to the
         * registrar to judge.
         */
        public void saveNewAccount() throws LinphoneCoreException {
            if (username == null || username.isEmpty() || domain == null || domain.isEmpty()) {
                throw new LinphoneCoreException("Username or domain missing");
            }
            LinphoneCoreFactory factory = LinphoneCoreFactory.instance();
            LinphoneProxyConfig proxyConfig = factory.createProxyConfig("sip:" + username + "@" + domain, "sip:" + domain, null, true);
            LinphoneAuthInfo authInfo = factory.createAuthInfo(username, password, null, domain);
            lc.addProxyConfig(proxyConfig);
            lc.addAuthInfo(authInfo);
            lc.setDefaultProxyConfig(proxyConfig);
        }
    }
}
