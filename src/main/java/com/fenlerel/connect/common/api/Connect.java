package com.fenlerel.connect.common.api;

import androidx.annotation.NonNull;

import com.fenlerel.connect.common.beans.ApiToken;
import com.fenlerel.connect.common.io.Command;
import com.fenlerel.connect.common.io.Param;
import com.fenlerel.connect.common.io.Path;
import com.fenlerel.connect.common.io.Server;

import java.util.Map;

/**
 * Sign-in through another identity provider (see ConnectType): the server checks what the
 * provider issued and answers with the account's ApiToken.
 */
@Server(resource = "/api", value = Server.Type.connect)
@Path("connect")
public interface Connect {
    String PARAM_TYPE = "type";

    /**
     * With the provider's id token.
     */
    @Command("connect-by-id")
    @NonNull
    ApiToken connectById(@Param(PARAM_TYPE) long type, @Param("idToken") @NonNull String idToken);

    /**
     * With the provider's access token.
     */
    @Command("connect-by-token")
    @NonNull
    ApiToken connectByToken(@Param(PARAM_TYPE) long type, @Param("token") @NonNull String token);

    /**
     * With a server auth code the provider gave the app.
     */
    @Command("connect-by-xchange-code")
    @NonNull
    ApiToken connectByXchangeCode(@Param(PARAM_TYPE) long type, @Param("code") @NonNull String code);

    /**
     * Same, with the user data the provider sends only on the first sign-in.
     */
    @Command("connect-by-xchange-code-with-data")
    @NonNull
    ApiToken connectByXchangeCode(@Param(PARAM_TYPE) long type, @Param("code") @NonNull String code,
                                  @Param("data") Map<String, String> data);

    /**
     * With a server auth code issued to the provider's web client.
     */
    @Command("connect-by-web-xchange-code")
    @NonNull
    ApiToken connectByWebXchangeCode(@Param(PARAM_TYPE) long type, @Param("code") @NonNull String code);
}
