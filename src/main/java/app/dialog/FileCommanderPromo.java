/*
 * Supplies the package id, icon and localized name that AppPromoFragment uses to build this promo
 * dialog and its market link.
 */
package app.dialog;

import android.view.View;

import com.fenlerel.msdict.viewer.R;

public class FileCommanderPromo extends AppPromoFragment implements View.OnClickListener {

    @Override
    protected String getPackageName() {
	return "com.fenlerel.fileman";
    }

    @Override
    protected int getIconRes() {
	return R.drawable.ic_file_commander;
    }

    @Override
    protected String getAppName() {
	return getString(R.string.file_commander_name);
    }

}
