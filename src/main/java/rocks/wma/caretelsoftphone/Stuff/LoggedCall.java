/*
 * Groups call log entries for one remote party and derives what a history row shows for them. Logs
 * are added with addCallLog, then confirm reads the first one to find the remote user name. It
 * looks that name up in the contacts list and takes the contact's name and photo when a match is
 * found. Until confirm runs, the display fields stay null.
 */
package rocks.wma.caretelsoftphone.Stuff;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCallLog;

import rocks.wma.caretelsoftphone.ContactsList;

public class LoggedCall {
	private static final int SECONDS_IN_DAY = 86400;
	private static final int SECONDS_IN_HOUR = 3600;
	private static final int SECONDS_IN_MINUTE = 60;
	private static final int SECONDS_IN_THREE_DAYS = SECONDS_IN_DAY * 3;
	
	private LinphoneCallLog cl;
	private List<LinphoneCallLog> cl_list = new ArrayList<LinphoneCallLog>();
	private String display_name; // number by default, name if number is in contact list
	private String number; // number in any case
	private long time_ago;
	private String display_time;
	private transient Uri photoUri;
	private transient Bitmap photo;
	private Contact con;
	private LinearLayout additional_view;

	public void addCallLog(LinphoneCallLog callLog) {
		cl_list.add(callLog);
	}

	public String getDisplayName() {
		return display_name;
	}

	public Uri getPhotoUri() {
		return photoUri;
	}

	public Bitmap getPhoto() {
		return photo;
	}

	public Contact getContact() {
		return con;
	}
	
	/**
	 * Returns the first added log's timestamp. That is the latest call only if logs are added
	 * newest first, and the call throws if none were added.
	 */
	public long getLatestTime() {
		return cl_list.get(0).getTimestamp();
	}
	
	public List<LinphoneCallLog> getLogList() {
		return cl_list;
	}
	
	public View getAttachedView() {
		return additional_view;
	}
	
	public String getNumber() {
		return number;
	}

	public void confirm() {
		// Requires at least one added log; the first one decides the remote party and the time.
		LinphoneCallLog log = cl_list.get(0);
		LinphoneAddress addr;
		// For incoming calls the remote party is the caller (from); otherwise it is the callee
		// (to).
		if (log.getDirection() == CallDirection.Incoming) {
			addr = log.getFrom();
		} else {
			addr = log.getTo();
		}
		// The user name stays the display name unless a contact with that number is found.
		display_name = addr.getUserName();
		number = addr.getUserName();
		con = ContactsList.getInstance().findContactWithNumber(addr.getUserName());
		if (con != null) {
			photo = con.getPhoto();
			photoUri = con.getPhotoUri();
			display_name = con.getName();
		}
		time_ago = cl_list.get(0).getTimestamp();
	}
}
