package com.fenlerel.connect.common.fc;

/**
 * Why a conversion failed. The code names no values.
 */
public enum FileConvertErrorType {
}
