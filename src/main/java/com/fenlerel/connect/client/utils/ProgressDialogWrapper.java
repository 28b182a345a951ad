/*
 * Wraps an ApiCall so that each asynchronous execute shows a LoadingDialog for the given context
 * until the result arrives. executeSync passes straight through with no dialog, and a null context
 * returns the call unwrapped.
 */
package com.fenlerel.connect.client.utils;

import android.content.Context;

import app.result.ApiCall;
import app.result.ApiResult;
import app.result.ResultListener;

public abstract class ProgressDialogWrapper extends LoadingDialog {

    public static ApiCall wrapWithProgress(final Context context, ApiCall apiCall) {
        if(context == null){
            return apiCall;
        }
        return new ApiCall() {

            public LoadingDialog dialog;

            @Override
            public void execute(final ResultListener listener) {
                final LoadingDialog shownDialog = LoadingDialog.create(context);
                dialog = shownDialog;
                shownDialog.show();

                apiCall.execute(new ResultListener() {
                    @Override
                    public void onResult(ApiResult result) {
                        // The dialog is dismissed for every result, but the listener receives only
                        // successful or uncached results. A failed cached result is dropped, while
                        // a failed fresh one is delivered.
                        shownDialog.dismiss();
                        if(result.isSuccess() || !result.isCached()){
                            listener.onResult(result);
                        }
                    }

                    @Override
                    public boolean isCanceled() {
                        return true;
                    }
                });
            }

            @Override
            public ApiResult executeSync(boolean enableCache) {
                return apiCall.executeSync(enableCache);
            }
        };
    }

    protected ProgressDialogWrapper() {
        super(null);
    }

}
