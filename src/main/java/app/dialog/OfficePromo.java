/*
 * Supplies the package id, icon and localized name that AppPromoFragment shows in this promo
 * dialog and market link.
 */
package app.dialog;

import com.fenlerel.msdict.viewer.R;

public class OfficePromo extends AppPromoFragment {

    @Override
    protected String getPackageName() {
	return "com.fenlerel.office";
    }

    @Override
    protected int getIconRes() {
	return R.drawable.ic_office;
    }

    @Override
    protected String getAppName() {
	return getString(R.string.office_name);
    }

}
