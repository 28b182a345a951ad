/*
 * Declares the admin command group of the remote API as an annotated interface. Annotations, not
 * code, give each method its command name, parameter names, descriptions, examples and, for some,
 * the required authorisation. The nested classes are plain data beans passed as a request or
 * returned as a response.
 */
package com.fenlerel.connect.common.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenlerel.connect.common.io.Authorisation;
import com.fenlerel.connect.common.io.Command;
import com.fenlerel.connect.common.io.Description;
import com.fenlerel.connect.common.io.Example;
import com.fenlerel.connect.common.io.Param;
import com.fenlerel.connect.common.io.Path;
import com.fenlerel.connect.common.io.Server;

@Server(resource = "/api", value = Server.Type.connect)
@Path("admin")
public interface Admin {
    @Command("test-server-method")
    @Description("Test server error")
    @Example("")
    @NonNull
    TestServerResponse testServerMethod(@Param("request") TestServerRequest request);

    @Authorisation(Authorisation.Type.application)
    @Command("export-messaging-manifest")
    @Description("Export messaging meta data for app server")
    @Example("")
    @NonNull
    MessagingManifest exportMessagingManifest();

    @Authorisation(Authorisation.Type.application)
    @Command("force-verify")
    @Description("Force verify user. Requires app authentication")
    @Nullable
    Void forceVerify(@Param("account") @Description("Account's email/id")
                     @Example("user@test.com") @NonNull String accountId);

    @Command("test-sleep")
    @Description("Test sleep on server in ms")
    @Example("")
    @NonNull
    Void testSleep(@Param("millis") @Description("millis")
                   @Example("1000") @NonNull Long millis);

    @Command("test-server-error")
    @Description("Test server error")
    @Example("")
    @NonNull
    Void testServerError();

    @Example("")
    class MessagingManifest {
        private String gcmSenderId;

        public MessagingManifest() {
        }

        public MessagingManifest(String gcmSenderId) {
            this.gcmSenderId = gcmSenderId;
        }

        public String getGcmSenderId() {
            return gcmSenderId;
        }

        public void setGcmSenderId(String gcmSenderId) {
            this.gcmSenderId = gcmSenderId;
        }
    }

    class TestServerRequest {
        private String request;

        public TestServerRequest() {
        }

        public TestServerRequest(String request) {
            this.request = request;
        }

        public String getRequest() {
            return request;
        }

        public void setRequest(String request) {
            this.request = request;
        }
    }

    /**
     * Same shape as TestServerRequest: one string field with a no-argument constructor, a value
     * constructor, a getter and a setter.
     */
    class TestServerResponse {
        private String response;

        public String getResponse() {
            return response;
        }

        public void setResponse(String response) {
            this.response = response;
        }

        public TestServerResponse() {
        }

        public TestServerResponse(String response) {
            this.response = response;
        }
    }
}
