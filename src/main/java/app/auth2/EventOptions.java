package app.auth2;

import app.ads2.BooleanHolder;

/**
 * The flag a sign-in or sign-out was done with: true when the app did it by itself (a sign-in
 * with a stored token, a sign-out found by account sync), false when the user did.
 */
public class EventOptions extends BooleanHolder {
    public EventOptions(boolean flag) {
        super(flag);
    }
}
