package rocks.wma.caretelsoftphone;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCore;

import rocks.wma.caretelsoftphone.Stuff.LoggedCall;

/**
 * The call history, built from the core's call logs: one LoggedCall per peer, the newest group
 * first and the newest call first in each group.
 */
public class CallLogList {

    private static LinphoneCore lc;
    private static List<LoggedCall> allList = new ArrayList<>();
    private static List<LoggedCall> missedList = new ArrayList<>();

    public static void create(LinphoneCore core) {
        lc = core;
    }

    /**
     * Rebuilds both lists from the core's call logs, naming the peers from the device's contacts
     * as they are now. The missed list holds the incoming calls that never connected.
     */
    public static synchronized void refreshLogs() {
        ContactsList.getInstance().populateList(false);
        Map<String, LoggedCall> all = new LinkedHashMap<>();
        Map<String, LoggedCall> missed = new LinkedHashMap<>();
        // The core gives its logs newest first.
        for (LinphoneCallLog log : lc.getCallLogs()) {
            boolean incoming = log.getDirection() == CallDirection.Incoming;
            String peer = (incoming ? log.getFrom() : log.getTo()).getUserName();
            addTo(all, peer, log);
            if (incoming && log.getStatus() != LinphoneCallLog.CallStatus.Success) {
                addTo(missed, peer, log);
            }
        }
        allList = confirmed(all);
        missedList = confirmed(missed);
    }

    private static void addTo(Map<String, LoggedCall> groups, String peer, LinphoneCallLog log) {
        LoggedCall group = groups.get(peer);
        if (group == null) {
            group = new LoggedCall();
            groups.put(peer, group);
        }
        group.addCallLog(log);
    }

    private static List<LoggedCall> confirmed(Map<String, LoggedCall> groups) {
        for (LoggedCall group : groups.values()) {
            group.confirm();
        }
        return new ArrayList<>(groups.values());
    }

    public static List<LoggedCall> getAllList() {
        return allList;
    }

    public static List<LoggedCall> getMissedList() {
        return missedList;
    }

    public static synchronized void clearHistory() {
        lc.clearCallLogs();
        allList = new ArrayList<>();
        missedList = new ArrayList<>();
    }
}
