/*
 * Declares the invitation-code remote API: activate a code, read how many times a campaign's code
 * was activated, and generate or fetch a campaign's code. Each command takes one request bean and
 * returns a nullable response bean. The beans are mutable, with a no-arg constructor, a
 * constructor setting every field, setters and a toString listing their fields. Five of them also
 * have a one-String constructor that ignores its argument and fills the fields with random or
 * fixed values.
 */
package com.fenlerel.connect.common.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenlerel.connect.common.io.Command;
import com.fenlerel.connect.common.io.Description;
import com.fenlerel.connect.common.io.Example;
import com.fenlerel.connect.common.io.Param;
import com.fenlerel.connect.common.io.Path;
import com.fenlerel.connect.common.io.Server;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Unlike FilesSync, none of the methods here carries an Authorisation annotation.
 */
@Path("invite")
@Server(resource = "/api", value = Server.Type.connect)
public interface Invite {

    /**
     * The return is Nullable, so a null response has to be handled apart from the typed outcome in
     * CodeActivationResponse.type.
     */
    @Command("activate-invitation-code")
    @Description({"Activate code"})
    @Example("Possible values are ok, codeExpired, codeInvalid, maxReached, installationNotUnique. Client app should ignore the response")
    @Nullable
    public CodeActivationResponse activateInvitationCode(
            @Description("") @Example("abc-123")
            @Param("request")
            @NonNull
                    CodeActivationRequest request);

    @Command("get-number-of-activations")
    @Description("Get number of activations for this campaign")
    @Nullable
    public GetNumberOfActivationsResponse getNumberOfActivations(
            @Description("") @Param("request")
            @NonNull
                    GetNumberOfActivationsRequest request);

    /**
     * Both request and response carry only campaign and code data. The response adds an expiry
     * date.
     */
    @Command("generate-invitation-code")
    @Description("Generate or obtain exising invitation reference code for this campaign")
    @Nullable
    public GenerateCodeResponse generateInvitationCode(
            @Description("") @Param("request")
            @NonNull
                    GenerateCodeRequest request);


    class GenerateCodeResponse {
        private String code;
        private Date expires;

        public GenerateCodeResponse() {
        }

        /**
         * The argument is ignored. code is a random UUID string, and expires lies 100 days ahead:
         * 100 × 86,400,000 = 8,640,000,000 ms after the current time.
         */
        public GenerateCodeResponse(String s) {
            code = UUID.randomUUID().toString();
            expires = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(100));
        }

        public GenerateCodeResponse(String code, Date expires) {
            this.code = code;
            this.expires = expires;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public Date getExpires() {
            return expires;
        }

        public void setExpires(Date expires) {
            this.expires = expires;
        }

        @Override
        public String toString() {
            // The code is wrapped in single quotes, so a null code prints as 'null' and stays
            // apart from the other fields.
            return "GenerateCodeResponse{" +
                    "code='" + code + '\'' +
                    ", expires=" + expires +
                    '}';
        }
    }

    class GenerateCodeRequest {
        /**
         * A boxed Long, so the no-arg constructor leaves it null, whereas
         * GetNumberOfActivationsRequest uses a primitive long that starts at 0.
         */
        private Long campaign;

        public GenerateCodeRequest() {
        }

        /**
         * The argument is ignored. Math.random() is in [0, 1), so the product is never negative; a
         * draw of 0.25 gives a campaign of about 2.31e18.
         */
        public GenerateCodeRequest(String s) {
            campaign = (long) (Math.random() * Long.MAX_VALUE);
        }

        public GenerateCodeRequest(Long l) {
            this.campaign = l;
        }

        public Long getCampaign() {
            return campaign;
        }

        public void setCampaign(Long campaign) {
            this.campaign = campaign;
        }

        @Override
        public String toString() {
            return "GenerateCodeRequest{" +
                    "campaign=" + campaign +
                    '}';
        }
    }

    class CodeActivationResponse {
        private CodeActivationResponseType type;

        public CodeActivationResponse() {
        }

        /**
         * The argument is ignored, and the type is set to ok.
         */
        public CodeActivationResponse(String s) {
            type = CodeActivationResponseType.ok;
        }

        public CodeActivationResponse(CodeActivationResponseType type) {
            this.type = type;
        }

        public CodeActivationResponseType getType() {
            return type;
        }

        public void setType(CodeActivationResponseType type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return "CodeActivationResponse{" +
                    "type=" + type +
                    '}';
        }
    }

    /**
     * Constant names are lower camel case and appear unchanged in CodeActivationResponse.toString.
     */
    enum CodeActivationResponseType {
        ok, codeExpired, codeInvalid, maxReached, installationNotUnique
    }

    class CodeActivationRequest {

        private String code;

        public CodeActivationRequest() {
        }

        /**
         * This is the only one-String constructor in this file that stores its argument.
         */
        public CodeActivationRequest(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        @Override
        public String toString() {
            return "CodeActivationRequest{" +
                    "code='" + code + '\'' +
                    '}';
        }
    }

    class GetNumberOfActivationsResponse {
        private String code;
        /**
         * numActivations and maxActivations are primitive ints, so they read 0 until set, while
         * code and expires read null.
         */
        private int numActivations;
        private int maxActivations;
        private Date expires;

        public GetNumberOfActivationsResponse() {
        }

        /**
         * The argument is ignored. The fields get a random UUID code, fixed counts of 5 used out
         * of 10, and an expiry 100 days after now.
         */
        public GetNumberOfActivationsResponse(String s) {
            code = UUID.randomUUID().toString();
            numActivations = 5;
            maxActivations = 10;
            expires = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(100));
        }

        public GetNumberOfActivationsResponse(String code, int numActivations, int maxActivations, Date expires) {
            this.code = code;
            this.numActivations = numActivations;
            this.maxActivations = maxActivations;
            this.expires = expires;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public int getNumActivations() {
            return numActivations;
        }

        public void setNumActivations(int numActivations) {
            this.numActivations = numActivations;
        }

        public int getMaxActivations() {
            return maxActivations;
        }

        public void setMaxActivations(int maxActivations) {
            this.maxActivations = maxActivations;
        }

        public Date getExpires() {
            return expires;
        }

        public void setExpires(Date expires) {
            this.expires = expires;
        }

        @Override
        public String toString() {
            return "GetNumberOfActivationsResponse{" +
                    "code='" + code + '\'' +
                    ", numActivations=" + numActivations +
                    ", maxActivations=" + maxActivations +
                    ", expires=" + expires +
                    '}';
        }
    }

    class GetNumberOfActivationsRequest {
        /**
         * A primitive long, so an unset campaign reads 0 rather than null.
         */
        private long campaign;

        public GetNumberOfActivationsRequest() {
        }

        /**
         * Same draw as GenerateCodeRequest(String): the argument is ignored, and the campaign lies
         * between 0 and Long.MAX_VALUE.
         */
        public GetNumberOfActivationsRequest(String s) {
            campaign = (long) (Math.random() * Long.MAX_VALUE);
        }

        public GetNumberOfActivationsRequest(long campaign) {
            this.campaign = campaign;
        }

        public long getCampaign() {
            return campaign;
        }

        public void setCampaign(long campaign) {
            this.campaign = campaign;
        }

        @Override
        public String toString() {
            return "GetNumberOfActivationsRequest{" +
                    "campaign=" + campaign +
                    '}';
        }
    }
}
