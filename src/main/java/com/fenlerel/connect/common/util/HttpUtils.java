package com.fenlerel.connect.common.util;

import androidx.annotation.NonNull;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import m7.w_2;

public class HttpUtils {
    @NonNull
    public static final w_2 CLIENT = Hooks.clientSupplier.get();

    public static class Hooks {
        @NonNull
        public static volatile Supplier<w_2> clientSupplier = () -> new w_2.a_2()
                .b(20, TimeUnit.SECONDS)
                .G(2, TimeUnit.MINUTES)
                .a();
    }

}
