package app.login;

/**
 * What the application hands the login service it creates (see LoginManager2.create).
 */
public interface LoginConfig {
}
