package com.fenlerel.connect.common.beans;

/**
 * The services an account spends units of.
 */
public enum ConsumableType {
    abbyy, translate, text_ai
}
