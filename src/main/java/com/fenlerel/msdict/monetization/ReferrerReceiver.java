/*
 * Stores the install referrer that the store broadcasts. When the action matches, the "referrer"
 * extra is URL-decoded as UTF-8 and written under "referrer" in the billing preferences. Any
 * exception is caught and dropped, including one from a null action or a malformed percent escape.
 */
package com.fenlerel.msdict.monetization;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.fenlerel.msdict.viewer.MSDictApp;

import java.net.URLDecoder;

public class ReferrerReceiver extends BroadcastReceiver {
    public ReferrerReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.toString();
        try {
            String action = intent.getAction();
            if (action.equals("com.android.vending.INSTALL_REFERRER")) {
                String referrer = intent.getStringExtra("referrer");

                if (referrer != null) {
                    // we decode the UTF8 referrer string before saving
                    referrer = URLDecoder.decode(referrer, "UTF-8");
                    SharedPreferences preferences = MSDictApp.getBillingPreferences(context);
                    // commit() writes synchronously, so the value is saved before onReceive
                    // returns.
                    preferences.edit().putString("referrer", referrer).commit();
                }
            }
        } catch (Exception e) {
            e.toString();
        }
    }
}
