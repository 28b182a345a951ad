/*
 * Copies an array into a read-only list and rejects null elements along the way.
 */
package com.fenlerel.connect.common.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public abstract class ImmutableListCopier {

    public static List copyUnmodifiable(Object[] array) {
        List list = new ArrayList(array.length);

        for (Object element : array) {
            // A null element throws NullPointerException here, so no partial list is returned.
            Objects.requireNonNull(element);
            list.add(element);
        }

        return Collections.unmodifiableList(list);
    }
}
