package app.dialogs;

import app.login.LoginCallback;

/**
 * No-op implementation of {@link LoginCallback} interface.
 */
public final class NoOpCallback implements LoginCallback {
}
