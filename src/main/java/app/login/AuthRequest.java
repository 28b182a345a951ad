package app.login;

/**
 * A sign-in asked for from outside the login screens (e.g. by the Android account settings). The
 * login dialog carries it along; it is only given together with a forced sign-in.
 */
public interface AuthRequest {
}
