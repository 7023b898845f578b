// Stand-in for liblinphone's LinphoneCoreException, written for this project.
package org.linphone.core;

public class LinphoneCoreException extends Exception {
    public LinphoneCoreException(String message) {
        super(message);
    }
}
