package app.auth2;

import com.fenlerel.connect.client.connect.ApiTokenAndExpiration;
import com.fenlerel.connect.common.api.Profile;
import com.fenlerel.connect.common.api.Storage;
import com.fenlerel.connect.common.beans.AccountData;
import com.fenlerel.connect.common.beans.UserProfile;

import java.util.List;

import app.login.NamedItem;
import app.result.ApiCall;
import app.result.ApiResult;

/**
 * The signed-in user: the session token with its expiry and the profile that came with it, and
 * the calls made in the user's name. Each call is only prepared here; the caller runs it.
 */
public class ProfileManager {
    private final String serverUrl;
    private final String serverName;
    private final String applicationId;
    private final String clientId;
    private final ApiTokenAndExpiration tokenAndExpiration;
    private final String accountKey;

    public ProfileManager(String serverUrl, String serverName, String applicationId, String clientId,
                          ApiTokenAndExpiration tokenAndExpiration, String accountKey) {
        this.serverUrl = serverUrl;
        this.serverName = serverName;
        this.applicationId = applicationId;
        this.clientId = clientId;
        this.tokenAndExpiration = tokenAndExpiration;
        this.accountKey = accountKey;
    }

    /**
     * A session of the account server that signs its calls with the user's token.
     */
    public ApiRequest createRequest(String signature) {
        return new ApiRequest(NamedItem.create(serverUrl, serverName), applicationId, accountKey, clientId,
                getSessionToken(), signature, false);
    }

    private Profile profileApi(ApiRequest request) {
        return request.getApi(Profile.class);
    }

    public ApiTokenAndExpiration getTokenAndExpiration() {
        return tokenAndExpiration;
    }

    public String getSessionToken() {
        return tokenAndExpiration.getApiToken().getToken();
    }

    public String getAccountId() {
        return tokenAndExpiration.getApiToken().getAccountId();
    }

    public String getUserId() {
        return getAccountId();
    }

    public UserProfile getProfile() {
        return tokenAndExpiration.getApiToken().getProfile();
    }

    public UserProfile getUserProfile() {
        return getProfile();
    }

    public String getEmail() {
        return getProfile().getEmail();
    }

    public boolean isTokenExpired() {
        return tokenAndExpiration.getExpiration() < System.currentTimeMillis();
    }

    public ApiCall refreshToken() {
        ApiRequest request = createRequest(null);
        return request.call(profileApi(request).refreshToken());
    }

    public ApiCall signOut() {
        ApiRequest request = createRequest(null);
        return request.call(profileApi(request).signOut());
    }

    public ApiCall<UserProfile> loadProfile() {
        ApiRequest request = createRequest(null);
        return request.call(profileApi(request).getProfile());
    }

    /**
     * Answers the address of the account's page on the server, once the server has accepted the
     * session (an unverified identity fails here with identityNotValidatedYet).
     */
    public ApiCall<String> getProfileCall() {
        ApiCall<UserProfile> profileCall = loadProfile();
        return new ApiCall<String>() {
            @Override
            public ApiResult<String> executeSync(boolean enableCache) {
                ApiResult<UserProfile> result = profileCall.executeSync(enableCache);
                if (!result.isSuccess()) {
                    return new ApiResult<>(null, result.getError(), result.isCached());
                }
                return new ApiResult<>(serverUrl + "/account");
            }
        };
    }

    public ApiCall<UserProfile> updateName(String name) {
        ApiRequest request = createRequest(null);
        return request.call(profileApi(request).updateName(name));
    }

    public ApiCall buildChangePassword(String oldPassword, String newPassword) {
        ApiRequest request = createRequest(null);
        return request.call(profileApi(request).changePassword(oldPassword, newPassword));
    }

    /**
     * Adds an e-mail address to the account; the server mails it a code.
     */
    public ApiCall addEmail(String email) {
        ApiRequest request = createRequest(null);
        return request.call(profileApi(request).addAlias(email));
    }

    /**
     * Adds a phone number: the server texts it a code and answers pendingVerification.
     */
    public ApiCall requestPhoneCode(String phone) {
        ApiRequest request = createRequest(null);
        return request.call(profileApi(request).addAlias(phone));
    }

    public ApiCall verifyPhone(String phone, String code) {
        ApiRequest request = createRequest(null);
        return request.call(profileApi(request).verifyAlias(phone, code));
    }

    public ApiCall resendValidation(String alias) {
        ApiRequest request = createRequest(null);
        return request.call(profileApi(request).resendValidation(alias));
    }

    /**
     * Removes one of the account's e-mail addresses.
     */
    public ApiCall removeEmail(String email) {
        ApiRequest request = createRequest(null);
        return request.call(profileApi(request).removeAlias(email));
    }

    /**
     * Removes one of the account's phone numbers, shown with a left-to-right mark in front.
     */
    public ApiCall removePhone(String phone) {
        ApiRequest request = createRequest(null);
        return request.call(profileApi(request).removeAlias(phone.replace("\u200E", "")));
    }

    public ApiCall<UserProfile> uploadProfilePic(String data, String contentType) {
        ApiRequest request = createRequest(null);
        return request.call(profileApi(request).uploadProfilePic(data, contentType));
    }

    public ApiCall<UserProfile> removeProfilePic() {
        ApiRequest request = createRequest(null);
        return request.call(profileApi(request).removeProfilePic());
    }

    public StorageCalls listApi() {
        return new StorageCalls();
    }

    /**
     * The key/value data kept on the account (see Storage).
     */
    public class StorageCalls {
        private final ApiRequest request = createRequest(null);
        private final Storage storage = request.getApi(Storage.class);

        public ApiCall<List<AccountData>> fetchAll(List<String> keys) {
            return request.call(storage.fetchAll(keys));
        }

        public ApiCall<Long> pushAll(List<Storage.Action> actions) {
            return request.call(storage.pushAll(actions));
        }

        public ApiCall<List<AccountData>> fetchConfig(List<String> keys) {
            return request.call(storage.fetchConfig(keys));
        }

        public ApiCall<Long> pushConfig(List<Storage.Action> actions) {
            return request.call(storage.pushConfig(actions));
        }
    }
}
