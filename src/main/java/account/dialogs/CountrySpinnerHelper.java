/*
 * Fills a Spinner with countries read from a raw resource through Jackson, shows each as a country
 * name in the device language with its dialing code, and preselects one entry. setup must run
 * before getSelectedCode or saveSelectedCode, because both read the spinner's selected item. The
 * preselection uses the code last stored through ConnectDialog. When none is stored (-1), it uses
 * the SIM country or the app's default tag instead. saveSelectedCode writes the current choice
 * back, so the next setup selects it again.
 */
package account.dialogs;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fenlerel.connect.client.utils.CountryInfo;
import com.fenlerel.connect.common.io.CommandServer;

import app.context.BaseApplication;
import app.util.Assert;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

class CountrySpinnerHelper {
    private Context context;
    private Spinner spinner;

    CountrySpinnerHelper(Context context, Spinner spinner) {
	this.context = context;
	this.spinner = spinner;
    }

    /**
     * Requires a selected item, so call it only after setup has filled the spinner.
     */
    int getSelectedCode() {
	CountryItem selItem = (CountryItem) spinner.getSelectedItem();
	return selItem.code;
    }

    void setup(AdapterView.OnItemSelectedListener listener) {
	// Builds a new drawable from the background's constant state, tints it and installs it,
	// leaving the original background instance alone. When there is no constant state, the
	// background keeps its look.
	Drawable.ConstantState constantState = spinner.getBackground().getConstantState();
	if (constantState != null) {
	    Drawable bgnd = constantState.newDrawable();
	    bgnd.setColorFilter(context.getResources().getColor(com.fenlerel.connect.client.R.color.spinner_bgnd), PorterDuff.Mode.SRC_ATOP);
	    spinner.setBackground(bgnd);
	}

	TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	String simCode = manager.getSimCountryIso().toUpperCase(Locale.ROOT);

	// An empty SIM country falls back to the app default tag. If that is also null, simCode stays
	// empty and no country matches it.
	if (TextUtils.isEmpty(simCode)) {
	    String deviceCountry = BaseApplication.getComponent().getDefaultTag();
	    if (deviceCountry != null)
		simCode = deviceCountry.toUpperCase(Locale.ROOT);
	}

	List<CountryItem> items = new ArrayList<>();
	CountryItem selItem = null;

	InputStream countryList = BaseApplication.getInstance().getResources().openRawResource(com.fenlerel.connect.client.R.raw.country_list);
	try {
	    // A read failure throws before any item is added, so after the catch the list is empty and
	    // nothing is selected.
	    List<CountryInfo> countries = CommandServer.MAPPER.readValue(countryList, new TypeReference<List<CountryInfo>>() {});
	    int countriesNum=countries.size();
	    int enteredCode = ConnectDialog.getEnteredCountryCode();
	    for (int i = 0; i < countriesNum; ++i) {
		CountryInfo country=countries.get(i);
		String iso = country.getIso();
		int code = country.getCode();
		// The name comes from the device language, so the same ISO code reads differently under
		// different locales.
		Locale loc = new Locale(Locale.getDefault().getLanguage(), iso);
		String displayName = loc.getDisplayCountry();
		CountryItem item = new CountryItem(code, displayName);
		items.add(item);
		// A stored code wins. A stored value of -1 means none, and the SIM country decides
		// instead. When several entries match, the last one in list order is kept.
		if (enteredCode == code || (enteredCode == -1 && iso.equals(simCode)))
		    selItem = item;
	    }

	} catch (IOException e) {
	    Assert.logDebug(e);
	} finally {
	    try {
		countryList.close();
	    } catch (IOException e) {
		Assert.logDebug(e);
	    }
	}

        // Sorting reorders the items, so the selected item's position is looked up afterwards with
        // indexOf. indexOf matches by identity here because CountryItem keeps Object.equals.
        Collections.sort(items);

	ArrayAdapter<CountryItem> adapter = new ArrayAdapter<>(context, com.fenlerel.connect.client.R.layout.spinner, items);
	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	spinner.setAdapter(adapter);

	if (selItem != null) {
	    int position = items.indexOf(selItem);
	    spinner.setSelection(position);
	}

	spinner.invalidate();
	spinner.setOnItemSelectedListener(listener);
    }

    void saveSelectedCode() {
	int selCode = getSelectedCode();
	ConnectDialog.saveEnteredCountryCode(selCode);
    }

    static class CountryItem implements Comparable {
        int code;
        private String name;

        CountryItem(int code, String name) {
            this.code = code;
            this.name = name;
        }

        @Override
        public String toString() {
            // ArrayAdapter shows this text, so a name X with code 44 appears as "X (+44)".
            return name + " (+" + code + ")";
        }

        public int compareByName(CountryItem another) {
            // String.compareTo orders by UTF-16 code units, so case and accents sort by character
            // value rather than by locale rules.
            return name.compareTo(another.name);
        }

	@Override
	public int compareTo(Object another) {
	    return compareByName((CountryItem) another);
	}
    }
}
