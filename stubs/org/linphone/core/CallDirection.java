// Stand-in for liblinphone's CallDirection, written for this project.
package org.linphone.core;

public enum CallDirection {
    Incoming, Outgoing
}
