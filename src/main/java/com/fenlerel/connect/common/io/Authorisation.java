package com.fenlerel.connect.common.io;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The credential a command needs: the signed-in user's token, the application's key, or none.
 * A command without this annotation needs none.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Authorisation {
    Type value();

    enum Type {
        user, application, anonymous
    }
}
