/*
 * Supplies the package id, icon and localized name that AppPromoFragment uses to build this promo
 * dialog and its market link.
 */
package app.dialog;

import android.view.View;

import com.fenlerel.msdict.viewer.R;

public class TranslatorPromo extends AppPromoFragment implements View.OnClickListener {

    @Override
    protected String getPackageName() {
	return "com.fenlerel.msdict.embedded.wireless.svcon.tlen.full";
    }

    @Override
    protected int getIconRes() {
	return R.drawable.ic_translator;
    }

    @Override
    protected String getAppName() {
	return getString(R.string.translator_name);
    }

}
