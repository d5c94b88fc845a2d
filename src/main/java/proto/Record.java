package proto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The record of a performance session: its id and the event types collected for it.
 */
public final class Record {
    private final String sessionId;
    private final List<EventType> eventTypes;

    private Record(Builder builder) {
        this.sessionId = builder.sessionId;
        this.eventTypes = Collections.unmodifiableList(new ArrayList<>(builder.eventTypes));
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String sessionId;
        private final List<EventType> eventTypes = new ArrayList<>();

        public Builder setSessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public Builder addEventType(EventType eventType) {
            eventTypes.add(eventType);
            return this;
        }

        public Record build() {
            return new Record(this);
        }
    }
}
