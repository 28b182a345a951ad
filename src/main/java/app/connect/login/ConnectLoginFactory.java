/*
 * Builds a new AccountManager2 from the config and host on each call and wraps it in a
 * ConnectLoginService.
 */
package app.connect.login;

import app.auth2.AccountManager2;

import app.login.LoginConfig;
import app.login.LoginFactory;
import app.login.LoginHost;
import app.login.LoginService;

public class ConnectLoginFactory implements LoginFactory{
    @Override
    public LoginService create(LoginConfig config, LoginHost host) {
        AccountManager2 session = new AccountManager2(config, host);
        return new ConnectLoginService(session);
    }
}
