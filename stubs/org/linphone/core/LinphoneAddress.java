// Stand-in for liblinphone's LinphoneAddress, written for this project: a SIP address
// sip:user@domain with an optional display name.
package org.linphone.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinphoneAddress {
    /**
     * An address with a display name in angle brackets or URI parameters such as ;transport= fails
     * here, though liblinphone reads both.
     */
    private static final Pattern SIP_URI = Pattern.compile("sips?:([^@\\s:;]+)@([^@\\s;<>]+)");

    private final String userName;
    private final String domain;
    private String displayName;

    private LinphoneAddress(String userName, String domain) {
        this.userName = userName;
        this.domain = domain;
    }

    static LinphoneAddress parse(String uri) throws LinphoneCoreException {
        Matcher m = SIP_URI.matcher(uri == null ? "" : uri.trim());
        if (!m.matches()) {
            throw new LinphoneCoreException("Cannot read SIP address " + uri);
        }
        return new LinphoneAddress(m.group(1), m.group(2));
    }

    public String getUserName() {
        return userName;
    }

    public String getDomain() {
        return domain;
    }

    public void setDisplayName(String name) {
        displayName = name;
    }

    public String asStringUriOnly() {
        return "sip:" + userName + "@" + domain;
    }

    @Override
    public String toString() {
        return displayName == null ? asStringUriOnly() : "\"" + displayName + "\" <" + asStringUriOnly() + ">";
    }
}
