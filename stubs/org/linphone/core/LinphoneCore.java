// Stand-in for liblinphone's LinphoneCore, written for this project. It keeps accounts, calls and
// call logs, registers by checking the account's credentials, and sends nothing over the network.
// Its state changes at once; the callbacks reach the listeners from iterate(), on the caller's
// thread. What the app calls from other threads (refreshing the registration, placing a call) is
// synchronized with iterate(). Accounts, credentials and call logs are kept in the user config
// file. receiveCall() and the remote* methods of LinphoneCall play the SIP peer: only tests call
// them.
package org.linphone.core;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LinphoneCore {
    public enum RegistrationState {
        RegistrationNone, RegistrationProgress, RegistrationOk, RegistrationCleared, RegistrationFailed
    }

    private final List<LinphoneCoreListenerBase> listeners = new CopyOnWriteArrayList<>();
    private final List<Runnable> callbacks = new ArrayList<>();
    private final LpConfig config;
    private final List<LinphoneProxyConfig> proxies = new ArrayList<>();
    private final List<LinphoneAuthInfo> authInfos = new ArrayList<>();
    private final List<LinphoneCall> calls = new ArrayList<>();
    private final List<LinphoneCallLog> callLogs = new ArrayList<>();
    private LinphoneProxyConfig defaultProxy;
    private boolean networkReachable;
    private boolean micMuted;
    private boolean speakerEnabled;
    private boolean keepAliveEnabled;
    private boolean destroyed;

    LinphoneCore(LinphoneCoreListenerBase listener, LpConfig config) throws LinphoneCoreException {
        this.config = config;
        listeners.add(listener);
        for (int i = 0; config.getString("proxy_" + i, "reg_identity", null) != null; i++) {
            String s = "proxy_" + i;
            proxies.add(new LinphoneProxyConfig(LinphoneAddress.parse(config.getString(s, "reg_identity", null)),
                    config.getString(s, "reg_proxy", null), config.getBool(s, "reg_sendregister", true)));
        }
        int defaultIndex = config.getInt("sip", "default_proxy", -1);
        defaultProxy = defaultIndex >= 0 && defaultIndex < proxies.size() ? proxies.get(defaultIndex) : null;
        for (int i = 0; config.getString("auth_info_" + i, "username", null) != null; i++) {
            String s = "auth_info_" + i;
            authInfos.add(new LinphoneAuthInfo(config.getString(s, "username", null), config.getString(s, "passwd", ""),
                    config.getString(s, "domain", null)));
        }
        for (int i = 0; config.getString("call_log_" + i, "dir", null) != null; i++) {
            String s = "call_log_" + i;
            callLogs.add(new LinphoneCallLog(CallDirection.valueOf(config.getString(s, "dir", null)),
                    LinphoneAddress.parse(config.getString(s, "from", null)), LinphoneAddress.parse(config.getString(s, "to", null)),
                    LinphoneCallLog.CallStatus.valueOf(config.getString(s, "status", null)),
                    Long.parseLong(config.getString(s, "start_time", "0")), config.getInt(s, "duration", 0)));
        }
    }

    private void save() {
        config.removeSections("proxy_");
        config.removeSections("auth_info_");
        config.removeSections("call_log_");
        for (int i = 0; i < proxies.size(); i++) {
            LinphoneProxyConfig cfg = proxies.get(i);
            config.put("proxy_" + i, "reg_identity", cfg.getIdentity());
            config.put("proxy_" + i, "reg_proxy", cfg.proxy);
            config.put("proxy_" + i, "reg_sendregister", cfg.registerEnabled ? 1 : 0);
        }
        config.put("sip", "default_proxy", proxies.indexOf(defaultProxy));
        for (int i = 0; i < authInfos.size(); i++) {
            LinphoneAuthInfo ai = authInfos.get(i);
            config.put("auth_info_" + i, "username", ai.username);
            config.put("auth_info_" + i, "passwd", ai.password);
            config.put("auth_info_" + i, "domain", ai.domain);
        }
        for (int i = 0; i < callLogs.size(); i++) {
            LinphoneCallLog log = callLogs.get(i);
            String s = "call_log_" + i;
            config.put(s, "dir", log.getDirection());
            config.put(s, "from", log.getFrom().asStringUriOnly());
            config.put(s, "to", log.getTo().asStringUriOnly());
            config.put(s, "status", log.getStatus());
            config.put(s, "start_time", log.getTimestamp());
            config.put(s, "duration", log.getCallDuration());
        }
        config.sync();
    }

    public LpConfig getConfig() {
        return config;
    }

    public void addListener(LinphoneCoreListenerBase listener) {
        listeners.add(listener);
    }

    public void removeListener(LinphoneCoreListenerBase listener) {
        listeners.remove(listener);
    }

    /**
     * Moves each registration and call that has shown its last state one step on, then delivers
     * the callbacks queued since the last call.
     */
    public synchronized void iterate() {
        if (destroyed) {
            return;
        }
        for (LinphoneProxyConfig cfg : proxies) {
            if (cfg.pending == 0 && cfg.state == RegistrationState.RegistrationProgress) {
                setState(cfg, canRegister(cfg) ? RegistrationState.RegistrationOk : RegistrationState.RegistrationFailed);
            }
        }
        for (LinphoneCall call : new ArrayList<>(calls)) {
            LinphoneCall.State next = call.pending == 0 ? next(call.state) : null;
            if (next != null) {
                setState(call, next);
            }
            if (next == LinphoneCall.State.Released) {
                calls.remove(call);
            }
        }
        List<Runnable> due = new ArrayList<>(callbacks);
        callbacks.clear();
        for (Runnable callback : due) {
            if (!destroyed) {
                callback.run();
            }
        }
    }

    /**
     * liblinphone moves an outgoing call on only as the peer's SIP responses arrive; this stub
     * steps OutgoingInit to OutgoingProgress to OutgoingRinging by itself, one state per iterate()
     * once the previous callback is delivered, and reaches Connected only through remoteAnswer().
     */
    private static LinphoneCall.State next(LinphoneCall.State state) {
        switch (state) {
            case OutgoingInit:
                return LinphoneCall.State.OutgoingProgress;
            case OutgoingProgress:
                return LinphoneCall.State.OutgoingRinging;
            case Connected:
                return LinphoneCall.State.StreamsRunning;
            case CallEnd:
                return LinphoneCall.State.Released;
            default:
                return null;
        }
    }

    private void setState(final LinphoneCall call, final LinphoneCall.State state) {
        call.state = state;
        call.pending++;
        callbacks.add(() -> {
            call.pending--;
            for (LinphoneCoreListenerBase listener : listeners) {
                listener.callState(this, call, state, state.name());
            }
        });
    }

    private void setState(final LinphoneProxyConfig cfg, final RegistrationState state) {
        cfg.state = state;
        cfg.pending++;
        callbacks.add(() -> {
            cfg.pending--;
            for (LinphoneCoreListenerBase listener : listeners) {
                listener.registrationState(this, cfg, state, state.name());
            }
        });
    }

    public void destroy() {
        destroyed = true;
        listeners.clear();
        callbacks.clear();
    }

    // The stand-in carries no media, encryption, TLS or chat, so these settings have nothing to act on.
    public void setContext(Object context) {
    }

    public void setZrtpSecretsCache(String file) {
    }

    public void setUserAgent(String name, String version) {
    }

    public void setRootCA(String path) {
    }

    public void setPlayFile(String path) {
    }

    public void setChatDatabasePath(String path) {
    }

    public void setCpuCount(int count) {
    }

    /** The network becoming reachable starts a registration of every account. */
    public void setNetworkReachable(boolean reachable) {
        boolean becomesReachable = reachable && !networkReachable;
        networkReachable = reachable;
        if (becomesReachable) {
            refreshRegisters();
        }
    }

    public boolean isNetworkReachable() {
        return networkReachable;
    }

    public void enableKeepAlive(boolean enable) {
        keepAliveEnabled = enable;
    }

    public boolean isKeepAliveEnabled() {
        return keepAliveEnabled;
    }

    public void addProxyConfig(LinphoneProxyConfig cfg) {
        proxies.add(cfg);
        save();
    }

    public void addAuthInfo(LinphoneAuthInfo info) {
        authInfos.add(info);
        save();
    }

    public void setDefaultProxyConfig(LinphoneProxyConfig cfg) {
        defaultProxy = cfg;
        save();
        setState(cfg, RegistrationState.RegistrationNone);
        register(cfg);
    }

    public LinphoneProxyConfig getDefaultProxyConfig() {
        return defaultProxy;
    }

    public void clearProxyConfigs() {
        for (LinphoneProxyConfig cfg : proxies) {
            setState(cfg, RegistrationState.RegistrationCleared);
        }
        proxies.clear();
        defaultProxy = null;
        save();
    }

    public void clearAuthInfos() {
        authInfos.clear();
        save();
    }

    public synchronized void refreshRegisters() {
        for (LinphoneProxyConfig cfg : proxies) {
            register(cfg);
        }
    }

    private void register(LinphoneProxyConfig cfg) {
        if (cfg.registerEnabled) {
            setState(cfg, RegistrationState.RegistrationProgress);
        }
    }

    /** A registrar accepts the account when a non-empty password is given for its user and domain. */
    private boolean canRegister(LinphoneProxyConfig cfg) {
        if (!networkReachable) {
            return false;
        }
        for (LinphoneAuthInfo ai : authInfos) {
            if (ai.password != null && !ai.password.isEmpty() && cfg.identity.getUserName().equals(ai.username)
                    && cfg.identity.getDomain().equals(ai.domain)) {
                return true;
            }
        }
        return false;
    }

    /** A number or user name gets the default account's domain; a sip: address stays as it is. */
    public LinphoneAddress interpretUrl(String url) throws LinphoneCoreException {
        String uri = url.trim();
        if (!uri.startsWith("sip:") && !uri.startsWith("sips:")) {
            if (!uri.contains("@")) {
                if (defaultProxy == null) {
                    throw new LinphoneCoreException("No domain to call " + url);
                }
                uri = uri + "@" + defaultProxy.identity.getDomain();
            }
            uri = "sip:" + uri;
        }
        return LinphoneAddress.parse(uri);
    }

    public LinphoneCallParams createDefaultCallParameters() {
        return new LinphoneCallParams();
    }

    private LinphoneCall newCall(CallDirection direction, LinphoneAddress remote, LinphoneCall.State state)
            throws LinphoneCoreException {
        if (!networkReachable) {
            throw new LinphoneCoreException("Network unreachable");
        }
        if (defaultProxy == null) {
            throw new LinphoneCoreException("No account to call from");
        }
        LinphoneCall call = new LinphoneCall(this, direction, defaultProxy.identity, remote);
        calls.add(call);
        setState(call, state);
        return call;
    }

    /**
     * params is ignored here, while liblinphone applies the call parameters, such as video, to the
     * new call.
     */
    public synchronized LinphoneCall inviteAddressWithParams(LinphoneAddress to, LinphoneCallParams params) throws LinphoneCoreException {
        return newCall(CallDirection.Outgoing, to, LinphoneCall.State.OutgoingInit);
    }

    /** The peer at the given address calls this core. */
    public LinphoneCall receiveCall(String from) throws LinphoneCoreException {
        return newCall(CallDirection.Incoming, LinphoneAddress.parse(from), LinphoneCall.State.IncomingReceived);
    }

    public LinphoneCall[] getCalls() {
        return calls.toArray(new LinphoneCall[0]);
    }

    boolean isActive(LinphoneCall call) {
        return calls.contains(call) && call.state != LinphoneCall.State.CallEnd;
    }

    void connect(LinphoneCall call) {
        call.connectTime = SystemClock.elapsedRealtime();
        setState(call, LinphoneCall.State.Connected);
    }

    /** Ends the call and logs it, with the given status when it never connected. */
    void end(LinphoneCall call, LinphoneCallLog.CallStatus statusIfUnanswered) {
        if (!isActive(call)) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        boolean incoming = call.direction == CallDirection.Incoming;
        callLogs.add(0, new LinphoneCallLog(call.direction, incoming ? call.remote : call.local, incoming ? call.local : call.remote,
                call.connectTime > 0 ? LinphoneCallLog.CallStatus.Success : statusIfUnanswered, call.startTime,
                call.connectTime > 0 ? (int) ((now - call.connectTime) / 1000) : 0));
        save();
        setState(call, LinphoneCall.State.CallEnd);
    }

    public void acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) throws LinphoneCoreException {
        if (call.state != LinphoneCall.State.IncomingReceived) {
            throw new LinphoneCoreException("No incoming call to accept");
        }
        connect(call);
    }

    public void declineCall(LinphoneCall call, Reason reason) {
        // The reason is only stored for getReason(); liblinphone also sends it to the caller in
        // its SIP reply.
        call.reason = reason;
        end(call, LinphoneCallLog.CallStatus.Declined);
    }

    public void terminateCall(LinphoneCall call) {
        end(call, call.direction == CallDirection.Incoming ? LinphoneCallLog.CallStatus.Declined : LinphoneCallLog.CallStatus.Aborted);
    }

    public LinphoneCallLog[] getCallLogs() {
        return callLogs.toArray(new LinphoneCallLog[0]);
    }

    public void clearCallLogs() {
        callLogs.clear();
        save();
    }

    public void muteMic(boolean mute) {
        micMuted = mute;
    }

    public boolean isMicMuted() {
        return micMuted;
    }

    public void enableSpeaker(boolean enable) {
        speakerEnabled = enable;
    }

    public boolean isSpeakerEnabled() {
        return speakerEnabled;
    }

    /** Sends the digit to the peer of each connected call. */
    public void sendDtmf(char digit) {
        for (LinphoneCall call : calls) {
            if (call.state == LinphoneCall.State.Connected || call.state == LinphoneCall.State.StreamsRunning) {
                call.receiveDtmf(digit);
            }
        }
    }
}
