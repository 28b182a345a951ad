/*
 * Empty abstract base class with no members; it cannot be instantiated directly.
 */
package com.fenlerel.connect.client.utils;

public abstract class ClientUtilsBase {
}
