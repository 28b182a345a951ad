package app.auth2;

/**
 * What happened to the account, as AccountManager2 tells its EventListeners: the type, the value
 * that goes with it (the user signed out, the changed keys, the origin of a sign-in ...) and the
 * options it was done with.
 */
public class AccountEvent {
    private final EventType type;
    private final Object value;
    private final EventOptions extra;

    public AccountEvent(EventType type, Object value, EventOptions extra) {
        this.type = type;
        this.value = value;
        this.extra = extra;
    }

    public EventType getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public EventOptions getExtra() {
        return extra;
    }

    public enum EventType {
        loggedIn, loggedOut, loginSkipped, loginSyncComplete, loginEnabledChanged, userChanged, profileChanged, dataChanged
    }
}
