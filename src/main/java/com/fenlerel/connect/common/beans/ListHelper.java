/*
 * Builds a two-element list from x and y by putting them in an array and passing it to
 * ImmutableListCopier.copyUnmodifiable.
 */
package com.fenlerel.connect.common.beans;

import com.fenlerel.connect.common.api.ImmutableListCopier;

import java.util.List;

public abstract class ListHelper {
	public static List listOf( Object x, Object y ) {
		Object[] value = { x, y };
		return ImmutableListCopier.copyUnmodifiable(value);
	}
}
