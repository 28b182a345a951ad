/*
 * Builds a LoginService from a configuration and its host.
 */
package app.login;

public interface LoginFactory {
    LoginService create(LoginConfig options, LoginHost activator);
}
