/*
 * Represents a performance-monitoring session with a 32-character hex id, a start Timestamp and a
 * sampled flag that create decides once. toProto turns a session into a Record that carries the
 * gauges and system events type only when sampled. toProtoArray converts a list and moves the
 * first sampled session after index 0 to the front. Sessions cross components as Parcelables,
 * written and read in the same order: id, sampled byte, timestamp. isExpired compares the elapsed
 * time with the configured maximum duration.
 */
package app.trace;

import com.google.firebase.perf.config.ConfigResolver;

import proto.EventType;
import proto.Record;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import timing.Timestamp;
import timing.TimestampFactory;

public class Session implements Parcelable {

    /**
     * Created with the session, so its duration measures the session's age.
     */
    private final Timestamp timestamp;
    private final String sessionId;
    private boolean sampled = false;

    /**
     * Sampling needs performance monitoring to be enabled; then it passes with the sessions sampling rate as probability, since
     * Math.random() is in [0, 1).
     */
    public static boolean shouldSample() {
        ConfigResolver config = ConfigResolver.getInstance();
        return config.isPerformanceMonitoringEnabled() && Math.random() < config.getSessionsSamplingRate();
    }

    /**
     * Returns null rather than an empty array for no sessions. The first sampled session from
     * index 1 on swaps with session 0 whatever session 0's own flag is, so [a, b*, c*] becomes [b,
     * a, c]. With no sampled session after index 0 the order is kept.
     */
    public static Record[] toProtoArray(List<Session> sessions) {
        if (sessions.isEmpty()) {
            return null;
        }
        Record[] protos = new Record[sessions.size()];
        Record firstSession = sessions.get(0).toProto();
        boolean foundSampledSession = false;
        for (int i = 1; i < sessions.size(); i++) {
            Record currentSession = sessions.get(i).toProto();
            if (!foundSampledSession && sessions.get(i).isSampled()) {
                protos[0] = currentSession;
                protos[i] = firstSession;
                foundSampledSession = true;
            } else {
                protos[i] = currentSession;
            }
        }
        if (!foundSampledSession) {
            protos[0] = firstSession;
        }
        return protos;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setSampled(boolean sampled) {
        this.sampled = sampled;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public static Session create() {
        // A random UUID without dashes, leaving 32 hex characters.
        final String sessionId = UUID.randomUUID().toString().replace("-", "");
        Session session = new Session(sessionId, new TimestampFactory());
        // Sampling is decided once here and not re-rolled later.
        session.setSampled(shouldSample());
        return session;
    }

    /**
     * Returns the same flag as isSampled.
     */
    public boolean wasSampled() {
        return this.sampled;
    }

    public Record toProto() {
        Record.Builder sessionProto = Record.newBuilder().setSessionId(this.sessionId);
        if (this.sampled) {
            sessionProto.addEventType(EventType.GAUGES_AND_SYSTEM_EVENTS);
        }
        return sessionProto.build();
    }

    /**
     * The duration is truncated to whole minutes before comparing, so a session expires only once
     * its minutes strictly exceed the sessions maximum duration.
     */
    public boolean isExpired() {
        // For example, 240.9 minutes truncates to 240, which is not above a 240-minute limit.
        return TimeUnit.MICROSECONDS.toMinutes(this.timestamp.getDurationMicros()) >
                ConfigResolver.getInstance().getSessionsMaxDurationMinutes();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sessionId);
        // Stored as one byte; the Parcel constructor must read the fields back in this same order.
        dest.writeByte((byte) (sampled ? 1 : 0));
        dest.writeParcelable(timestamp, 0);
    }

    public static final Creator<Session> CREATOR =
            new Creator<Session>() {
                public Session createFromParcel(Parcel in) {
                    return new Session(in);
                }

                public Session[] newArray(int size) {
                    return new Session[size];
                }
            };

    /**
     * Reads the fields in the order writeToParcel wrote them.
     */
    private Session(Parcel in) {
        this.sessionId = in.readString();
        this.sampled = in.readByte() != 0;
        this.timestamp = in.readParcelable(Timestamp.class.getClassLoader());
    }

    /**
     * Leaves sampled false until setSampled is called, as create does.
     */
    public Session(String sessionId, TimestampFactory timestampFactory) {
        this.sessionId = sessionId;
        this.timestamp = timestampFactory.createTimestamp();
    }

    public boolean isSampled() {
        return this.sampled;
    }
}
