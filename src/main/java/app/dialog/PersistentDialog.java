package app.dialog;

/**
 * Marks a dialog that stays open when MainActivity opens a link (a VIEW intent), which closes
 * every other dialog; for dialogs whose work would be lost.
 */
public interface PersistentDialog {
}
