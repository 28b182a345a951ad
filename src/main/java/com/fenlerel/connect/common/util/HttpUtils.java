/*
 * Exposes one OkHttpClient, created once when HttpUtils is loaded, by calling
 * Hooks.clientSupplier. Replacing the supplier only takes effect if it happens before that first
 * load.
 */
package com.fenlerel.connect.common.util;

import androidx.annotation.NonNull;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import okhttp3.OkHttpClient;

public class HttpUtils {
    @NonNull
    public static final OkHttpClient CLIENT = Hooks.clientSupplier.get();

    public static class Hooks {
        /**
         * The default client waits 20 seconds to connect and up to 2 minutes for each read.
         */
        @NonNull
        public static volatile Supplier<OkHttpClient> clientSupplier = () -> new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(2, TimeUnit.MINUTES)
                .build();
    }

}
