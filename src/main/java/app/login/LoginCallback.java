package app.login;

/**
 * The application's callbacks, handed to the login service as its configuration.
 */
public interface LoginCallback extends LoginConfig {
}
