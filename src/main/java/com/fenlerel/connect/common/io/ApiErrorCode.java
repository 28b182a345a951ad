/*
 * Lists the failure codes an API call can report, which ApiException carries; in() tests one code
 * against a set in a single call.
 */
package com.fenlerel.connect.common.io;

/**
 * Error codes of the account server. The server sends the constant's name.
 */
public enum ApiErrorCode {
    /**
     * The server matches these by name, so renaming a constant breaks the mapping.
     */
    clientError,
    serverError,
    wipError,
    methodNotFound,
    tokenNotFound,
    accountNotFound,
    identityNotFound,
    identityAlreadyExists,
    identityAlreadyValidated,
    identityNotValidatedYet,
    pendingVerification,
    invalidVerificationCode,
    passwordDoesNotMatch,
    lockedOutAfterFailedSignIns,
    invalidEmail,
    phoneMissingCodeOrWrongFormat,
    phoneWrongCountryCode,
    tooManyResendValidationRequests,
    tooManyResetPasswordRequests,
    tooManyResetPasswordAttempts,
    couldNotLoadEmail,
    couldNotLoadProfile,
    invalidPayment;

    /**
     * Compares by identity, as enum constants allow; tokenNotFound.in(accountNotFound,
     * tokenNotFound) is true, and no arguments gives false.
     */
    public boolean in(ApiErrorCode... codes) {
        for (ApiErrorCode code : codes) {
            if (code == this) {
                return true;
            }
        }
        return false;
    }
}
