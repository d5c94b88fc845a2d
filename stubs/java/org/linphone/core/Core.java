// Stand-in for org.linphone.core.Core of the SIP stack (no registry serves it). It keeps the
// calls, proxy configs, auth infos, call logs, audio codecs, listeners and the mic flag, and
// moves calls through their states, telling the listeners at once on the caller's thread. It
// reaches no network and plays no audio: receiveCall() is the network side of an incoming call.
package org.linphone.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Core {
    private final List<Call> calls = new CopyOnWriteArrayList<>();
    private final List<CallLog> callLogs = new CopyOnWriteArrayList<>();
    private final List<CoreListenerStub> listeners = new CopyOnWriteArrayList<>();
    private final List<ProxyConfig> proxyConfigs = new CopyOnWriteArrayList<>();
    private final List<AuthInfo> authInfos = new CopyOnWriteArrayList<>();
    private ProxyConfig defaultProxyConfig;
    private PayloadType[] audioPayloadTypes = {
            new PayloadType("opus", 48000, 2),
            new PayloadType("speex", 16000, 1),
            new PayloadType("speex", 8000, 1),
            new PayloadType("PCMU", 8000, 1),
            new PayloadType("PCMA", 8000, 1),
            new PayloadType("G722", 8000, 1),
            new PayloadType("G729", 8000, 1),
            new PayloadType("GSM", 8000, 1)
    };
    private boolean micEnabled = true;

    public void addListener(CoreListenerStub listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(CoreListenerStub listener) {
        listeners.remove(listener);
    }

    /**
     * Places a call to a SIP address, or to a bare number or user at the default proxy config's
     * domain, holding the call that runs. Returns null when the destination can't be made into an address.
     */
    public Call invite(String url) {
        Address to = Address.parse(url);
        if (to == null && url != null && !url.trim().isEmpty() && !url.contains("@")
                && defaultProxyConfig != null && defaultProxyConfig.getIdentityAddress() != null) {
            // a phone number is dialled without its formatting: "(555) 010-2030" calls 5550102030
            String user = url.trim().matches("[0-9+ ().-]+") ? url.replaceAll("[^0-9+]", "") : url.trim();
            to = Address.parse("sip:" + user + "@" + defaultProxyConfig.getIdentityAddress().getDomain());
        }
        if (to == null) return null;
        if (getCurrentCall() != null) getCurrentCall().pause(); // the new call takes the sound
        Call call = addCall(false, to, UUID.randomUUID().toString(), Call.State.OutgoingInit, "Starting outgoing call");
        changeState(call, Call.State.OutgoingProgress, "Outgoing call in progress");
        return call;
    }

    /** The network side: a call from the given SIP address arrives with its SIP call id. */
    public Call receiveCall(String from, String callId) {
        Address remote = Address.parse(from);
        if (remote == null) return null;
        return addCall(true, remote, callId, Call.State.IncomingReceived, "Incoming call");
    }

    public Call[] getCalls() {
        return calls.toArray(new Call[0]);
    }

    public int getCallsNb() {
        return calls.size();
    }

    /** The latest call that is placing or running, not ringing in, paused or ended. */
    public Call getCurrentCall() {
        Call[] all = getCalls();
        for (int i = all.length - 1; i >= 0; i--) {
            Call call = all[i];
            switch (call.getState()) {
                case OutgoingInit:
                case OutgoingProgress:
                case OutgoingRinging:
                case OutgoingEarlyMedia:
                case Connected:
                case StreamsRunning:
                case Resuming:
                    return call;
                default:
            }
        }
        return null;
    }

    public boolean inCall() {
        return !calls.isEmpty();
    }

    public void pauseAllCalls() {
        for (Call call : calls) {
            call.pause();
        }
    }

    public void terminateAllCalls() {
        for (Call call : calls) {
            call.terminate();
        }
    }

    /** No call here ever joins a conference. */
    public boolean isInConference() {
        return false;
    }

    /**
     * Does nothing here; liblinphone ends the running conference and its calls.
     */
    public void terminateConference() {
    }

    public void enableMic(boolean enable) {
        // Only the flag is kept; liblinphone also mutes the capture of running calls.
        micEnabled = enable;
    }

    public boolean micEnabled() {
        return micEnabled;
    }

    /** Stops the local DTMF tone; this core plays none. */
    public void stopDtmf() {
    }

    /** There is no log server behind this core, so nothing is uploaded. */
    public void uploadLogCollection() {
    }

    /** Newest first. */
    public CallLog[] getCallLogs() {
        List<CallLog> logs = new ArrayList<>(callLogs);
        Collections.reverse(logs);
        return logs.toArray(new CallLog[0]);
    }

    /** Parses a SIP address; null when it is not one. */
    public Address createAddress(String address) {
        return Address.parse(address);
    }

    public ProxyConfig createProxyConfig() {
        return new ProxyConfig();
    }

    public void removeProxyConfig(ProxyConfig config) {
        // liblinphone also unregisters the account before dropping it; here it is only taken from
        // the list.
        proxyConfigs.remove(config);
        if (config == defaultProxyConfig) defaultProxyConfig = null;
    }

    public void clearProxyConfig() {
        for (ProxyConfig config : proxyConfigs) {
            removeProxyConfig(config);
        }
    }

    public ProxyConfig[] getProxyConfigList() {
        return proxyConfigs.toArray(new ProxyConfig[0]);
    }

    public void setDefaultProxyConfig(ProxyConfig config) {
        // An unlisted config is added here; liblinphone refuses one that was not added with
        // addProxyConfig and leaves no default.
        if (config != null && !proxyConfigs.contains(config)) proxyConfigs.add(config);
        defaultProxyConfig = config;
    }

    public ProxyConfig getDefaultProxyConfig() {
        return defaultProxyConfig;
    }

    public void addAuthInfo(AuthInfo info) {
        // Only the same object counts as present here; liblinphone replaces an entry with the same
        // username, realm and domain.
        if (!authInfos.contains(info)) authInfos.add(info);
    }

    public void removeAuthInfo(AuthInfo info) {
        authInfos.remove(info);
    }

    public void clearAllAuthInfo() {
        authInfos.clear();
    }

    public AuthInfo[] getAuthInfoList() {
        return authInfos.toArray(new AuthInfo[0]);
    }

    public PayloadType[] getAudioPayloadTypes() {
        return audioPayloadTypes.clone();
    }

    /** Sets the codecs in the order given; empty slots are left out. */
    public void setAudioPayloadTypes(PayloadType[] payloadTypes) {
        List<PayloadType> list = new ArrayList<>();
        for (PayloadType pt : payloadTypes) {
            if (pt != null) list.add(pt);
        }
        audioPayloadTypes = list.toArray(new PayloadType[0]);
    }

    private Call addCall(boolean incoming, Address remote, String callId, Call.State state, String message) {
        Call call = new Call(this, incoming, remote, callId);
        call.setState(state);
        calls.add(call);
        callLogs.add(call.getCallLog());
        changeState(call, state, message);
        return call;
    }

    void changeState(Call call, Call.State state, String message) {
        call.setState(state);
        for (CoreListenerStub listener : listeners) {
            listener.onCallStateChanged(this, call, state, message);
        }
    }

    /** Ends a call's life: it leaves the call list, then the listeners hear Released. */
    void release(Call call) {
        calls.remove(call);
        changeState(call, Call.State.Released, "Call released");
    }
}
