/*
 * Supplies the package id, icon and localized name that AppPromoFragment uses to build this promo
 * dialog and its market link.
 */
package app.dialog;

import android.view.View;

import com.fenlerel.msdict.viewer.R;

public class ScannerPromo extends AppPromoFragment implements View.OnClickListener {

    @Override
    protected String getPackageName() {
	return "com.fenlerel.mobiscanner";
    }

    @Override
    protected int getIconRes() {
	return R.drawable.ic_scanner;
    }

    @Override
    protected String getAppName() {
	return getString(R.string.scanner_name);
    }

}
