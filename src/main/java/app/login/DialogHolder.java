/*
 * Anything that can show and dismiss a dialog for BaseLoginActivity.
 */
package app.login;

public interface DialogHolder {
    void show();

    void dismiss();
}
