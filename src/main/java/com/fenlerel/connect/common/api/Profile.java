package com.fenlerel.connect.common.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenlerel.connect.common.beans.ApiToken;
import com.fenlerel.connect.common.beans.UserProfile;
import com.fenlerel.connect.common.io.Authorisation;
import com.fenlerel.connect.common.io.Command;
import com.fenlerel.connect.common.io.Param;
import com.fenlerel.connect.common.io.Path;
import com.fenlerel.connect.common.io.Server;

/**
 * The signed-in user's session and profile. An alias is one of the account's sign-in identities:
 * an e-mail address or a phone number ("+" and digits). A new alias is unverified until the code
 * the server sends to it comes back (verifyAlias, or Auth.verify from the mailed link).
 */
@Server(resource = "/api", value = Server.Type.connect)
@Path("profile")
public interface Profile {
    String PARAM_ALIAS = "alias";

    /**
     * A new token for the session, with a new expiry.
     */
    @Command("refresh-token")
    @Authorisation(Authorisation.Type.user)
    @NonNull
    ApiToken refreshToken();

    /**
     * Ends the session: its token is no longer accepted.
     */
    @Command("sign-out")
    @Authorisation(Authorisation.Type.user)
    @Nullable
    Void signOut();

    @Command("get-profile")
    @Authorisation(Authorisation.Type.user)
    @NonNull
    UserProfile getProfile();

    @Command("update-name")
    @Authorisation(Authorisation.Type.user)
    @NonNull
    UserProfile updateName(@Param("name") @NonNull String name);

    /**
     * Fails with passwordDoesNotMatch when oldPassword is not the account's password.
     */
    @Command("change-password")
    @Authorisation(Authorisation.Type.user)
    @Nullable
    Void changePassword(@Param("oldPassword") @NonNull String oldPassword,
                        @Param("password") @NonNull String password);

    /**
     * Adds an e-mail address (a code is mailed to it) and answers the updated token. For a phone
     * number the code goes by SMS and the call fails with pendingVerification, whose payload
     * "timeout" tells how long the code is valid (ms); verifyAlias then adds the number.
     */
    @Command("add-alias")
    @Authorisation(Authorisation.Type.user)
    @NonNull
    ApiToken addAlias(@Param(PARAM_ALIAS) @NonNull String alias);

    @Command("verify-alias")
    @Authorisation(Authorisation.Type.user)
    @NonNull
    ApiToken verifyAlias(@Param(PARAM_ALIAS) @NonNull String alias, @Param("code") @NonNull String code);

    /**
     * The account's last alias cannot be removed.
     */
    @Command("remove-alias")
    @Authorisation(Authorisation.Type.user)
    @NonNull
    ApiToken removeAlias(@Param(PARAM_ALIAS) @NonNull String alias);

    /**
     * Sends the alias a new code; fails with identityAlreadyValidated when it is verified.
     */
    @Command("resend-validation")
    @Authorisation(Authorisation.Type.user)
    @Nullable
    Void resendValidation(@Param(PARAM_ALIAS) @NonNull String alias);

    /**
     * The picture is sent base64-encoded.
     */
    @Command("upload-profile-pic")
    @Authorisation(Authorisation.Type.user)
    @NonNull
    UserProfile uploadProfilePic(@Param("data") @NonNull String data, @Param("contentType") @NonNull String contentType);

    @Command("remove-profile-pic")
    @Authorisation(Authorisation.Type.user)
    @NonNull
    UserProfile removeProfilePic();
}
