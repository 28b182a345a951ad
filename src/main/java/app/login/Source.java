package app.login;

/**
 * Whoever asked the login service to open an account page; done() releases it once the page is
 * open or could not be opened.
 */
public interface Source {
    void done();
}
