/*
 * Returns the account key from the application's feature settings.
 */
package app.connect.login;

import app.context.BaseApplication;

public abstract class ConnectUtils {
    public static String getAccountKey(){
        return BaseApplication.getInstance().getFeatures().getKey();
    }
}
