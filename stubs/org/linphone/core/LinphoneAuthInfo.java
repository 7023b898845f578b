// Stand-in for liblinphone's LinphoneAuthInfo, written for this project: the credentials the
// core registers with.
package org.linphone.core;

public class LinphoneAuthInfo {
    final String username;
    final String password;
    final String domain;

    LinphoneAuthInfo(String username, String password, String domain) {
        this.username = username;
        this.password = password;
        this.domain = domain;
    }
}
