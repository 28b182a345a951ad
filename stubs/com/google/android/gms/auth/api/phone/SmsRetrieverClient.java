// Stand-in for the SMS Retriever API (com.google.android.gms:play-services-auth-api-phone, not
// served here): starting the retriever succeeds, but no SMS is ever read, so no code arrives.
package com.google.android.gms.auth.api.phone;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SmsRetrieverClient {
    SmsRetrieverClient() {
    }

    public Task<Void> startSmsRetriever() {
        return Tasks.forResult(null);
    }
}
