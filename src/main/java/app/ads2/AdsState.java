package app.ads2;

/**
 * Set while the user was sent to the app's details screen for a permission the app could not ask
 * for itself; PermissionHelper checks again when the activity comes back.
 */
public class AdsState extends BooleanHolder {
    public static final AdsState instance = new AdsState();

    private AdsState() {
        super(false);
    }

    public void set(boolean value) {
        flag = value;
    }
}
