// Stand-in for the SMS Retriever API (com.google.android.gms:play-services-auth-api-phone, not
// served here): entry point to the client.
package com.google.android.gms.auth.api.phone;

import android.content.Context;

public final class SmsRetriever {
    private SmsRetriever() {
    }

    public static SmsRetrieverClient getClient(Context context) {
        return new SmsRetrieverClient();
    }
}
