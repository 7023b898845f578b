// Stand-in for liblinphone's LinphoneFriend, written for this project: a type only, as the app
// stores one on a contact and never calls it.
package org.linphone.core;

public interface LinphoneFriend {
}
