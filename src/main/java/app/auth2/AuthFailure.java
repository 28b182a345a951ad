package app.auth2;

/**
 * A web sign-in that ended without a code: failed is true when the page reported an error, false
 * when the user closed it.
 */
public class AuthFailure extends Exception {
    public AuthFailure(boolean failed) {
        super(failed ? "sign-in failed" : "sign-in cancelled");
    }
}
