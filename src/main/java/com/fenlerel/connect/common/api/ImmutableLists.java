/*
 * Wraps one non-null element in a read-only single-item list via ImmutableListCopier.
 */
package com.fenlerel.connect.common.api;

import java.util.List;

public abstract class ImmutableLists {

    public static List listOf(Object element) {
        return ImmutableListCopier.copyUnmodifiable(new Object[]{element});
    }
}
