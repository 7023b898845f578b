// Stand-in for liblinphone's Reason, written for this project: the reasons the app declines with.
package org.linphone.core;

public enum Reason {
    Declined, Busy
}
