package app.login;

public interface LoginFactory {
    /**
     * Builds a login service for the given options and host.
     */
    LoginService create(LoginOptions options, LoginHost activator);
}
