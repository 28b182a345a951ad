/*
 * Answers the ENUMERATE_DICTS broadcast by appending this app's dictionaries to three parallel
 * lists (ids, display names, packages) in the broadcast's result extras, which other receivers of
 * an ordered broadcast also fill. It also stores the component of its preview service under a key
 * made from its package name.
 */
package com.fenlerel.msdict.viewer;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;

import app.lookup.WordLookup;

public class DictionaryEnumerationHandler extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.fenlerel.msdict.intent.action.ENUMERATE_DICTS".equals(intent.getAction())) {
			DictionaryInfo[] dictInfos = WordLookup.getInstance(context)
					.getDictionaries();
			// If there is no dictionary info, or the app label can't be read, nothing is added to
			// the result.
			if (dictInfos == null)
				return;
			String packageName = context.getPackageName();
			String appName;
			try {
				PackageManager packageManager = context.getPackageManager();
				appName = packageManager.getApplicationInfo(packageName, 0)
						.loadLabel(packageManager).toString();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				return;
			}

			// Passing true creates the result Bundle if no earlier receiver made one, so the
			// additions reach later receivers and the final result.
			Bundle dictionaries = getResultExtras(true);
			ArrayList<String> dictIds = dictionaries
					.getStringArrayList("com.fenlerel.msdict.intent.extra.DICT_IDS");
			ArrayList<String> dictNames = dictionaries
					.getStringArrayList("com.fenlerel.msdict.intent.extra.DICT_NAMES");
			ArrayList<String> dictPackages = dictionaries
					.getStringArrayList("com.fenlerel.msdict.intent.extra.DICT_PACKAGES");

			// A new list is stored in the Bundle before anything is added, so the appends below
			// land in the result.
			if (dictIds == null) {
				dictIds = new ArrayList<String>(dictInfos.length);
				dictionaries.putStringArrayList("com.fenlerel.msdict.intent.extra.DICT_IDS",
						dictIds);
			}
			if (dictNames == null) {
				dictNames = new ArrayList<String>(dictInfos.length);
				dictionaries.putStringArrayList("com.fenlerel.msdict.intent.extra.DICT_NAMES",
						dictNames);
			}

			if (dictPackages == null) {
				dictPackages = new ArrayList<String>(dictInfos.length);
				dictionaries.putStringArrayList(
						"com.fenlerel.msdict.intent.extra.DICT_PACKAGES", dictPackages);
			}

			dictionaries.putParcelable(packageName + ".preview-service",
					new ComponentName(context, ArticlePreviewService.class));
			// One dictionary is listed under the bare app label. Several get the form "Label
			// (Name)", for example "MSDict (English)" and "MSDict (Spanish)". The package is
			// appended once per entry, so the same index lines up across all three lists.
			if (dictInfos.length == 1) {
				dictIds.add(dictInfos[0].getId());
				dictNames.add(appName);
				dictPackages.add(packageName);
			} else {
				for (DictionaryInfo di : dictInfos) {
					dictIds.add(di.getId());
					dictNames.add(appName + " (" + di.getName() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
					dictPackages.add(packageName);
				}
			}
		}
	}

}
