/*
 * Supplies the package id, icon and localized name that AppPromoFragment uses to build this promo
 * dialog and its market link.
 */
package app.dialog;

import android.view.View;

import com.fenlerel.msdict.viewer.R;

public class MediaPromo extends AppPromoFragment implements View.OnClickListener {

    @Override
    protected String getPackageName() {
	return "com.fenlerel.ubreader_west";
    }

    @Override
    protected int getIconRes() {
	return R.drawable.ic_media_app;
    }

    @Override
    protected String getAppName() {
	return getString(R.string.media_app_name);
    }

}
