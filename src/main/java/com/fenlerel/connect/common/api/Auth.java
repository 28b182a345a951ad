/*
 * Declares the authentication command group of the remote API: registration in several forms,
 * sign-in by password, token or exchange code, password reset, verification and identity lookup.
 * Each command is described entirely by annotations. The string constants at the top supply
 * parameter names, sample values and descriptions that those annotations reuse, so one edit there
 * changes every command that refers to it. IdentityInfo and RegisterRequest are the data beans
 * exchanged by identity-info and check-mail-and-register.
 */
package com.fenlerel.connect.common.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenlerel.connect.common.beans.ApiToken;
import com.fenlerel.connect.common.io.Authorisation;
import com.fenlerel.connect.common.io.Command;
import com.fenlerel.connect.common.io.Description;
import com.fenlerel.connect.common.io.Example;
import com.fenlerel.connect.common.io.Param;
import com.fenlerel.connect.common.io.Path;
import com.fenlerel.connect.common.io.Result;
import com.fenlerel.connect.common.io.Server;
import com.fenlerel.connect.common.io.Tag;

@Server(resource = "/api", value = Server.Type.connect)
@Path("auth")
public interface Auth {
    /**
     * Parameter name constants; changing one renames that parameter in every command that uses it.
     * PARAM_ACCOUNT_SECRET and PARAM_SECRET both hold "secret".
     */
    String PARAM_ACCOUNT_ID = "id";
    String PARAM_ACCOUNT_SECRET = "secret";
    /**
     * Only the verify command uses these two names, in place of PARAM_ACCOUNT_ID.
     */
    String PARAM_VERIFY_ACCOUNT_ID = "aid";
    String PARAM_VERIFY_CODE = "code";
    String PARAM_PASSWORD = "password";
    String PARAM_FULLNAME = "fullName";
    String PARAM_SECRET = "secret";
    String PARAM_OLD_EMAIL = "oldEmail";
    String PARAM_NEW_EMAIL = "newEmail";
    String PARAM_TOKEN = "token";
    String PARAM_XCHANGE_CODE = "xchangeCode";
    String SAMPLE_EMAIL = "user@test.com";
    String SAMPLE_UUID = "11dbd9cc-8f95-471a-a673-57f4d9e24f66";
    String SAMPLE_PASSWORD = "password123";
    String SAMPLE_FULLNAME = "FirstNme LastName";
    /**
     * Parameter descriptions. DESCRIBE_EMAIL documents the account id wherever it appears,
     * including verify's "aid" parameter.
     */
    String DESCRIBE_EMAIL = "Account's email/phone";
    String DESCRIBE_PASSWORD = "Account's password";
    String DESCRIBE_FULLNAME = "Account's full name";
    String DESCRIBE_XCHANGE_CODE = "XChange code given by some other Acme application";

    /**
     * Reports which identity kinds an account has, returned as the flags of IdentityInfo below.
     */
    @Command("identity-info")
    @Description("Request identity info for accountId param passed.")
    @Result({"IdentityInfo containing if the account has google, facebook or custom identity ",
            " and in case of custom identity if it's verified"})
    IdentityInfo getIdentityInfo(
            @Param(Auth.PARAM_ACCOUNT_ID
            ) @Description(Auth.DESCRIBE_EMAIL
            ) @Example(Auth.SAMPLE_EMAIL
            ) @NonNull String accountId);

    /**
     * This is one of two overloads named register; the two are told apart by their command names.
     * This one takes a whole RegisterRequest bean under the single parameter "request".
     */
    @Command("check-mail-and-register")
    @Description({"Register new account with email/phone number, password and full name and obtain ApiToken",
            "This will create an Account object with a custom Identity",
            "Identity is set to 'not verified' state",
            "After registration account is considered to be signed-in so ApiToken is returned"})
    @Example(SAMPLE_EMAIL)
    @Tag("3")
    @Result("ApiToken to use in authenticated calls")
    @NonNull
    ApiToken register(@Param(
            "request"
    ) @Description("Registration request") @Example(SAMPLE_EMAIL
    ) @NonNull RegisterRequest registerRequest);

    /**
     * The plain overload: the id and password arrive as two separate parameters rather than one
     * bean.
     */
    @Command("register")
    @Description({"Register new account with email and password and obtain ApiToken",
            "This will create an Account object with a custom Identity",
            "Identity is set to 'not verified' state",
            "After registration account is considered to be signed-in so ApiToken is returned"})
    @Example(Auth.SAMPLE_EMAIL)
    @Tag("3")
    @Result("ApiToken to use in authenticated calls")
    @NonNull
    ApiToken register(@Param(Auth.PARAM_ACCOUNT_ID
    ) @Example(Auth.SAMPLE_EMAIL
    ) @Description(Auth.DESCRIBE_EMAIL
    ) @NonNull String accountId, @Param(Auth.PARAM_PASSWORD
    ) @Example(Auth.SAMPLE_PASSWORD
    ) @Description(Auth.DESCRIBE_PASSWORD
    ) @NonNull String password);

    /**
     * Adds the full name as a third parameter to the plain register command.
     */
    @Command("register-with-name")
    @Description({"Register new account with email/phone number, password and full name and obtain ApiToken",
            "This will create an Account object with a custom Identity",
            "Identity is set to 'not verified' state",
            "After registration account is considered to be signed-in so ApiToken is returned"})
    @Example(Auth.SAMPLE_EMAIL)
    @Tag("3")
    @Result("ApiToken to use in authenticated calls")
    @NonNull
    ApiToken registerWithName(@Param(Auth.PARAM_ACCOUNT_ID
    ) @Example(Auth.SAMPLE_EMAIL
    ) @Description(Auth.DESCRIBE_EMAIL
    ) @NonNull String accountId, @Param(Auth.PARAM_PASSWORD
    ) @Example(Auth.SAMPLE_PASSWORD
    ) @Description(Auth.DESCRIBE_PASSWORD
    ) @NonNull String password, @Param(Auth.PARAM_FULLNAME
    ) @Example(Auth.SAMPLE_FULLNAME
    ) @Description(Auth.DESCRIBE_FULLNAME
    ) @NonNull String fullname);

    /**
     * Takes the same three parameters as register-with-name plus a secret. Its description says
     * the identity starts verified rather than unverified.
     */
    @Command("register-with-secret")
    @Description({"Register new account with email/phone number, password, full name and a secret and obtain ApiToken",
            "This will create an Account object with a custom Identity",
            "Identity is set to 'verified' state",
            "After registration account is considered to be signed-in so ApiToken is returned"})
    @Example(Auth.SAMPLE_EMAIL)
    @Tag("3")
    @Result("ApiToken to use in authenticated calls")
    @NonNull
    ApiToken registerWithSecret(@Param(Auth.PARAM_ACCOUNT_ID
    ) @Example(Auth.SAMPLE_EMAIL
    ) @Description(Auth.DESCRIBE_EMAIL
    ) @NonNull String accountId, @Param(Auth.PARAM_PASSWORD
    ) @Example(Auth.SAMPLE_PASSWORD
    ) @Description(Auth.DESCRIBE_PASSWORD
    ) @NonNull String password, @Param(Auth.PARAM_FULLNAME
    ) @Example(Auth.SAMPLE_FULLNAME
    ) @Description(Auth.DESCRIBE_FULLNAME
    ) @NonNull String fullname, @Param(Auth.PARAM_SECRET
    ) @Example(Auth.SAMPLE_PASSWORD
    ) @NonNull
    String secret);

    /**
     * Returns no data; the caller learns nothing beyond success or failure.
     */
    @Command("resend-validation")
    @Description({"Resend verification email to account",
            "When account is created via 'register' method verification link is sent to accounts email",
            "This API call will trigger sending the same email one more time"})
    @Tag("3")
    @Nullable
    Void resendValidation(@Param(Auth.PARAM_ACCOUNT_ID
    ) @Description(Auth.DESCRIBE_EMAIL
    ) @Example(Auth.SAMPLE_EMAIL
    ) @NonNull String accountId);

    /**
     * Takes only the account id, like the other reset commands.
     */
    @Command("resend-validation-after-reset")
    @Description({"Resends sms or email for after reset password"})
    @Tag("3")
    @Nullable
    Void resendValidationAfterReset(@Param(Auth.PARAM_ACCOUNT_ID
    ) @Description(Auth.DESCRIBE_EMAIL
    ) @Example(Auth.SAMPLE_EMAIL
    ) @NonNull String accountId);

    /**
     * Uses the literal "id" rather than PARAM_ACCOUNT_ID. Both hold the same string, so the wire
     * name matches the other commands.
     */
    @Command("reset-password")
    @Description({"Reset account's password",
            "Sends email/sms to the user with his new password"})
    @Tag("3")
    @Nullable
    Void resetPassword(@Param(
            "id"
    ) @Description("Account's email/phone") @Example("user@test.com"
    ) @NonNull String id);

    /**
     * Takes the account id, a reset token and the new password. The ApiToken result is marked
     * nullable, unlike the tokens from the sign-in commands.
     */
    @Command("reset-password-attempt")
    @Description({"Resets account's password with the new password param"})
    @Tag("3")
    @Nullable
    ApiToken resetPasswordAttempt(@Param(Auth.PARAM_ACCOUNT_ID
    ) @Description(Auth.DESCRIBE_EMAIL
    ) @Example(Auth.SAMPLE_EMAIL
    ) @NonNull String accountId, @Param(Auth.PARAM_TOKEN
    ) @Example("password123"
    ) @Description("token") @NonNull String token, @Param(
            "password"
    ) @Description("Account's password") @Example("password123"
    ) @NonNull String newPassword);

    /**
     * Returns no data, so the generated token never reaches the caller directly; it only goes out
     * in the message to the account.
     */
    @Command("reset-password-request")
    @Description({"Request for resetting the account's password",
            "Generates token for reset with expiration period",
            "Sends email to the account with the generated token "})
    @Tag("3")
    @Nullable
    Void resetPasswordRequest(@Param(Auth.PARAM_ACCOUNT_ID
    ) @Description(Auth.DESCRIBE_EMAIL
    ) @Example(Auth.SAMPLE_EMAIL
    ) @NonNull String accountId);

    /**
     * The parameter names are literals equal to PARAM_ACCOUNT_ID and PARAM_PASSWORD, so sign-in
     * shares its wire names with register.
     */
    @Command("sign-in")
    @Description({"Login account with email and password and obtain new ApiToken",
            "Account should have been already registered"})
    @Example(Auth.SAMPLE_EMAIL)
    @Result("ApiToken to use in authenticated calls")
    @Tag("3")
    @NonNull
    ApiToken signIn(@Param(
            "id"
    ) @Description("Account's email/phone") @Example("user@test.com"
    ) @NonNull String id, @Param(
            "password"
    ) @Description("Account's password") @Example("password123"
    ) @NonNull String password);

    /**
     * Pairs the account id with a token whose documented example is a UUID.
     */
    @Command("sign-in-by-token")
    @Description({"Login account with token id and account id and obtain ApiToken"})
    @Example(Auth.SAMPLE_EMAIL)
    @Result("ApiToken to use in authenticated calls")
    @Tag("3")
    @NonNull
    ApiToken signInByToken(@Param(Auth.PARAM_ACCOUNT_ID
    ) @Description(Auth.DESCRIBE_EMAIL
    ) @Example(Auth.SAMPLE_EMAIL
    ) @NonNull String accountId, @Param(Auth.PARAM_TOKEN
    ) @Example(Auth.SAMPLE_UUID
    ) @Description("token") @NonNull String token);

    /**
     * This is the only command in this group annotated with user authorisation.
     */
    @Command("sign-in-by-xchange-code")
    @Authorisation(Authorisation.Type.user)
    @Description({"Login account with xchange code and obtain ApiToken",
            "Xchange tokens are obtained via method profile:issue-xchange-code"})
    @Example(Auth.SAMPLE_EMAIL)
    @Result("ApiToken to use in authenticated calls")
    @Tag("3")
    @NonNull
    ApiToken signInByXChangeCode(@Param(Auth.PARAM_XCHANGE_CODE
    ) @Description(Auth.DESCRIBE_XCHANGE_CODE
    ) @Example(Auth.SAMPLE_UUID
    ) @NonNull String xchangeCode);

    /**
     * Marked unused in its description. Its parameters go by "aid" and "code" rather than the
     * names the other commands use.
     */
    @Command("verify")
    @Description(unused = true)
    @Result("")
    @Tag("3")
    @Nullable
    Void verify(@Param(Auth.PARAM_VERIFY_ACCOUNT_ID
    ) @Description(Auth.DESCRIBE_EMAIL
    ) @Example(Auth.SAMPLE_EMAIL
    ) @NonNull String accountId, @Param(Auth.PARAM_VERIFY_CODE
    ) @Description("Verification code") @Example(Auth.SAMPLE_PASSWORD
    ) @NonNull String code);

    /**
     * Both parameter names are literals. "number" differs from PARAM_ACCOUNT_ID, while "secret"
     * equals PARAM_SECRET.
     */
    @Command("verify-number")
    @Description("Verify phone number after register")
    @NonNull
    ApiToken verifyPhoneNumber(@Param("number") @Description("Phone number") @NonNull String phoneNumber,
                               @Param("secret") @Description("Secret") @NonNull String secret);

    /**
     * The address travels under "email", not under the "id" name the account commands use.
     */
    @Command("is-valid-email")
    @Description("Check whether given email adres is valid or not. Currently only domain is checked.")
    @NonNull
    Boolean isValidEmail(@Param("email") @Example("user@test.com") @NonNull String userEmail);

    /**
     * Holds five independent flags that stay false until set, so one account can report several
     * identity kinds at once.
     */
    class IdentityInfo {
        private boolean facebook;
        private boolean google;
        private boolean apple;
        private boolean custom;
        private boolean verified;

        public boolean isFacebook() {
            return facebook;
        }

        public void setFacebook(boolean facebook) {
            this.facebook = facebook;
        }

        public boolean isGoogle() {
            return google;
        }

        public void setGoogle(boolean google) {
            this.google = google;
        }

        public boolean isApple() {
            return apple;
        }

        public void setApple(boolean apple) {
            this.apple = apple;
        }

        public boolean isCustom() {
            return custom;
        }

        public void setCustom(boolean custom) {
            this.custom = custom;
        }

        public boolean isVerified() {
            return verified;
        }

        public void setVerified(boolean verified) {
            this.verified = verified;
        }
    }

    class RegisterRequest {
        /**
         * False after the no-argument constructor; the single-string constructor sets it to true.
         */
        private boolean executeCheck;
        private String id;
        private String password;
        private String fullName;

        public RegisterRequest() {
        }

        /**
         * The argument is ignored: every field gets a fixed sample value and executeCheck becomes
         * true.
         */
        public RegisterRequest(String ignored) {
            id = "email@email.com";
            password = "password";
            fullName = "Full Name";
            executeCheck = true;
        }

        /**
         * Stores all four arguments as given, without checks, so nulls are kept.
         */
        public RegisterRequest(boolean executeCheck, String id, String password, String fullName) {
            this.executeCheck = executeCheck;
            this.id = id;
            this.password = password;
            this.fullName = fullName;
        }

        public boolean isExecuteCheck() {
            return executeCheck;
        }

        public void setExecuteCheck(boolean executeCheck) {
            this.executeCheck = executeCheck;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getFullName() {
            return fullName;
        }

        public void setFullName(String fullName) {
            this.fullName = fullName;
        }
    }
}
