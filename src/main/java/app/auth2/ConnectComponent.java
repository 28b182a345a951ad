package app.auth2;

/**
 * A login service that runs on the account server: its session.
 */
public interface ConnectComponent {
    AccountManager2 getConnect();
}
