// Stand-in for org.linphone.core.Call of the SIP stack (no registry serves it): one call of a
// Core, moved through its states by the app (accept, decline, pause, resume, terminate)
// and by the other side (answeredByRemote, endedByRemote). No media flows; DTMF sent and a
// transfer's target are kept.
package org.linphone.core;

public class Call {
    /**
     * liblinphone also has states such as Idle, Pausing, PausedByRemote and Referred; pause() here
     * goes straight to Paused.
     */
    public enum State {
        IncomingReceived,
        IncomingEarlyMedia,
        OutgoingInit,
        OutgoingProgress,
        OutgoingRinging,
        OutgoingEarlyMedia,
        Connected,
        StreamsRunning,
        Paused,
        Resuming,
        Error,
        End,
        Released
    }

    /**
     * liblinphone adds values such as EarlyAborted and AcceptedElsewhere, which no call here
     * reaches.
     */
    public enum Status {
        Success,
        Aborted,
        Missed,
        Declined
    }

    private final Core core;
    private final boolean incoming;
    private final Address remoteAddress;
    private final CallLog callLog;
    private final ErrorInfo errorInfo = new ErrorInfo();
    private final StringBuilder dtmfs = new StringBuilder();
    private State state;
    private Reason reason = Reason.None;
    private String referTo;

    Call(Core core, boolean incoming, Address remoteAddress, String callId) {
        this.core = core;
        this.incoming = incoming;
        this.remoteAddress = remoteAddress;
        this.callLog = new CallLog(callId, incoming, remoteAddress);
    }

    public State getState() {
        return state;
    }

    public Address getRemoteAddress() {
        return remoteAddress;
    }

    public CallLog getCallLog() {
        return callLog;
    }

    public Reason getReason() {
        return reason;
    }

    public ErrorInfo getErrorInfo() {
        return errorInfo;
    }

    /** Answers a ringing incoming call. */
    public void accept() {
        // A call in the wrong state is ignored here without a result; liblinphone's accept(),
        // decline(), pause(), resume() and terminate() return an int, -1 on failure.
        if (state != State.IncomingReceived && state != State.IncomingEarlyMedia) return;
        callLog.answered();
        core.changeState(this, State.Connected, "Connected");
        core.changeState(this, State.StreamsRunning, "Streams running");
    }

    /** Refuses a ringing incoming call with the given reason. */
    public void decline(Reason reason) {
        if (state != State.IncomingReceived && state != State.IncomingEarlyMedia) return;
        end(Status.Declined, reason, State.End, "Call declined");
    }

    /** Hangs up: an unanswered incoming call is declined, an unanswered outgoing one aborted. */
    public void terminate() {
        if (isEnded()) return;
        if (callLog.wasAnswered()) {
            end(Status.Success, Reason.None, State.End, "Call ended");
        } else if (incoming) {
            end(Status.Declined, Reason.Declined, State.End, "Call declined");
        } else {
            end(Status.Aborted, Reason.None, State.End, "Call aborted");
        }
    }

    public void pause() {
        if (state == State.Connected || state == State.StreamsRunning || state == State.Resuming) {
            core.changeState(this, State.Paused, "Call paused");
        }
    }

    public void resume() {
        if (state != State.Paused) return;
        core.changeState(this, State.Resuming, "Resuming");
        core.changeState(this, State.StreamsRunning, "Streams running");
    }

    public void sendDtmf(char dtmf) {
        if (!isEnded()) dtmfs.append(dtmf);
    }

    /** The DTMF digits sent on this call, in order. */
    public String getDtmfSequence() {
        return dtmfs.toString();
    }

    /**
     * Blind transfer: the other side is sent to the target; this call stays until it is hung up
     * or the other side ends it.
     */
    public void transfer(String referTo) {
        if (!callLog.wasAnswered() || isEnded()) return;
        // Only the target is stored; liblinphone sends a REFER and reports how the transfer goes.
        this.referTo = referTo;
    }

    /** The target of the blind transfer asked on this call, or null. */
    public String getReferTo() {
        return referTo;
    }

    /**
     * The network side: the called party answers this outgoing call. Needed for an outgoing call
     * to connect at all (the outgoing screen then hands over to the in-call screen).
     */
    public void answeredByRemote() {
        if (incoming || callLog.wasAnswered() || isEnded()) return;
        callLog.answered();
        core.changeState(this, State.Connected, "Connected");
        core.changeState(this, State.StreamsRunning, "Streams running");
    }

    /**
     * The network side: the other party hangs up, cancels or refuses. An unanswered incoming call
     * becomes Missed; an unanswered outgoing call fails (Error) with the reason given, or ends when
     * the reason is None.
     */
    public void endedByRemote(Reason reason) {
        if (isEnded()) return;
        if (callLog.wasAnswered()) {
            end(Status.Success, reason, State.End, "Call ended");
        } else if (incoming) {
            end(Status.Missed, reason, State.End, "Call missed");
        } else {
            end(reason == Reason.Declined ? Status.Declined : Status.Aborted, reason,
                    reason == Reason.None ? State.End : State.Error, "Call failed: " + reason);
        }
    }

    void setState(State state) {
        this.state = state;
    }

    private boolean isEnded() {
        return state == State.Error || state == State.End || state == State.Released;
    }

    private void end(Status status, Reason reason, State endState, String message) {
        this.reason = reason;
        errorInfo.setReason(reason);
        callLog.ended(status);
        core.changeState(this, endState, message);
        // Released follows End at once here; liblinphone reports it later, when the call is freed.
        core.release(this);
    }
}
