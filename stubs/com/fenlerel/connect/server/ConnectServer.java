// Stand-in for the account server of the Connect API (the sign-in service), which this build does
// not have. It answers over HTTP on this machine (the JDK's HttpServer), at the port that the
// setting "connect.server" names (a free one when it names none or that one is taken; start()
// then writes it into the setting). The app's ApiRequest posts each request to it (URL, headers,
// JSON body) and it answers with the JSON the server sends: {"result": value} or {"error": code,
// "message": text, "payload": {...}}, and prints a line for each request it served. It keeps
// accounts, sessions, the codes it sent and the stored data in memory, and answers from them only:
// sign-up with an e-mail address or a phone number makes an account, sign-in checks the password,
// a code it sent verifies, profile changes are kept, sign-out ends the session. Codes and
// passwords it "sends" by mail or SMS are printed and kept (lastMessage, a test hook) instead of
// being delivered. It cannot check purchases with a store, so every saved payment is
// invalidPayment, and it knows no other identity provider. Commands it does not serve are refused
// with methodNotFound.
package com.fenlerel.connect.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fenlerel.connect.common.beans.AccountData;
import com.fenlerel.connect.common.beans.Alias;
import com.fenlerel.connect.common.beans.ApiToken;
import com.fenlerel.connect.common.beans.ConnectType;
import com.fenlerel.connect.common.beans.UserProfile;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;

import static com.fenlerel.connect.common.io.CommandServer.MAPPER;

public final class ConnectServer {
    static final long TOKEN_LIFE_MS = 7 * 24 * 3600 * 1000L;
    static final long CODE_LIFE_MS = 5 * 60 * 1000L;

    private static final ConnectServer server = new ConnectServer();
    private static HttpServer http;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> identities = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, String> messages = new HashMap<>();
    private final List<JsonNode> events = new ArrayList<>();

    private ConnectServer() {
    }

    /**
     * Starts answering, once a class loader (Robolectric gives each sandbox its own), where the
     * setting names a port, or at a free one when it names none or another server holds it; the
     * setting then names this server.
     */
    public static synchronized void start() throws IOException {
        if (http == null) {
            int port = URI.create(System.getProperty("connect.server", "http://localhost")).getPort();
            try {
                http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Math.max(port, 0)), 0);
            } catch (BindException taken) {
                http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            }
            http.createContext("/", ConnectServer::answer);
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();
            System.out.println("ConnectServer: listening at http://localhost:" + http.getAddress().getPort());
        }
        System.setProperty("connect.server", "http://localhost:" + http.getAddress().getPort());
    }

    private static void answer(HttpExchange exchange) throws IOException {
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            headers.put(header.getKey(), header.getValue().get(0));
        }
        String url = "http://" + headers.get("Host") + exchange.getRequestURI();
        String answer = receive(url, headers, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        System.out.println("ConnectServer: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> "
                + (answer.startsWith("{\"error\"") ? answer : "result"));
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static synchronized String receive(String url, Map<String, String> headers, String body) {
        ObjectNode answer = MAPPER.createObjectNode();
        try {
            answer.set("result", MAPPER.valueToTree(server.serve(url, headers, MAPPER.readTree(body))));
        } catch (ApiException e) {
            answer.put("error", e.getApiErrorCode().name());
            answer.put("message", e.getMessage());
            answer.set("payload", MAPPER.valueToTree(e.getPayload()));
        } catch (Exception e) {
            answer.put("error", ApiErrorCode.serverError.name());
            answer.put("message", String.valueOf(e));
        }
        return answer.toString();
    }

    /**
     * The last mail or SMS sent to an e-mail address or phone number, null if none.
     */
    public static synchronized String lastMessage(String to) {
        return server.messages.get(to.trim().toLowerCase());
    }

    private Object serve(String url, Map<String, String> headers, JsonNode body) {
        int api = url.indexOf("/api/");
        String command = api < 0 ? "" : url.substring(api + 5);
        String base = api < 0 ? url : url.substring(0, api);
        switch (command) {
            case "auth/register-with-name":
                return register(id(body, "id"), text(body, "password"), text(body, "fullName"), base);
            case "auth/sign-in":
                return signIn(id(body, "id"), text(body, "password"));
            case "auth/sign-in-by-token":
                return signInByToken(text(body, "id"), text(body, "token"));
            case "auth/verify-number":
                return verifyNumber(id(body, "number"), text(body, "secret"));
            case "auth/verify":
                return verify(text(body, "aid"), text(body, "code"));
            case "auth/resend-validation":
                return resendValidation(identity(id(body, "id")), id(body, "id"), base);
            case "auth/reset-password-request":
            case "auth/resend-validation-after-reset":
                return sendCode(identity(id(body, "id")), id(body, "id"), base);
            case "auth/reset-password":
                return resetPassword(id(body, "id"));
            case "auth/reset-password-attempt":
                return resetPasswordAttempt(id(body, "id"), text(body, "token"), text(body, "password"));
            case "events/log-events":
                events.add(body.get("events"));
                return null;
            case "payments/save-payments":
                return savePayments(body.path("payments"));
        }
        if (command.startsWith("profile/") || command.startsWith("storage/")) {
            return serveUser(command, session(headers), body, headers, base);
        }
        throw new ApiException(ApiErrorCode.methodNotFound, command);
    }

    private Object serveUser(String command, Session session, JsonNode body, Map<String, String> headers, String base) {
        Account account = session.account;
        String alias = id(body, "alias");
        switch (command) {
            case "profile/refresh-token":
                sessions.remove(session.token);
                return openSession(account, session.alias);
            case "profile/sign-out":
                sessions.remove(session.token);
                return null;
            case "profile/get-profile":
                return profile(account, session.alias);
            case "profile/update-name":
                account.name = text(body, "name");
                return profile(account, session.alias);
            case "profile/change-password":
                checkPassword(account, text(body, "oldPassword"));
                account.password = text(body, "password");
                return null;
            case "profile/add-alias":
                addAlias(account, alias);
                sendCode(account, alias, base);
                return token(session);
            case "profile/verify-alias":
                checkCode(own(account, alias), text(body, "code"));
                account.aliases.put(alias, true);
                return token(session);
            case "profile/remove-alias":
                account.aliases.remove(own(account, alias));
                identities.remove(alias);
                return token(session);
            case "profile/resend-validation":
                return resendValidation(account, own(account, alias), base);
            case "profile/upload-profile-pic":
                account.picture = "data:" + text(body, "contentType") + ";base64," + text(body, "data");
                return profile(account, session.alias);
            case "profile/remove-profile-pic":
                account.picture = null;
                return profile(account, session.alias);
            case "storage/fetch-all":
                return fetch(account.data("all"), body.get("keys"));
            case "storage/push-all":
                return push(account.data("all"), body.path("actions"));
            case "storage/fetch-config":
                return fetch(account.data("config " + headers.get("Application-Id")), body.get("keys"));
            case "storage/push-config":
                return push(account.data("config " + headers.get("Application-Id")), body.path("actions"));
        }
        throw new ApiException(ApiErrorCode.methodNotFound, command);
    }

    /**
     * With an e-mail address the account is signed in at once (the address stays unverified until
     * the mailed link comes back); a phone number must first send back the SMS code.
     */
    private ApiToken register(String id, String password, String name, String base) {
        Account account = new Account();
        account.name = name;
        account.password = password;
        addAlias(account, id);
        accounts.put(account.id, account);
        sendCode(account, id, base);
        return openSession(account, id);
    }

    private ApiToken signIn(String id, String password) {
        Account account = identity(id);
        if (isPhone(id) && !account.aliases.get(id)) {
            throw new ApiException(ApiErrorCode.identityNotValidatedYet);
        }
        checkPassword(account, password);
        return openSession(account, id);
    }

    private ApiToken signInByToken(String accountId, String token) {
        Session session = sessions.get(token);
        if (session == null || session.expires < System.currentTimeMillis() || !session.account.id.equals(accountId)) {
            throw new ApiException(ApiErrorCode.tokenNotFound);
        }
        return openSession(session.account, session.alias);
    }

    private ApiToken verifyNumber(String number, String code) {
        Account account = identity(number);
        checkCode(number, code);
        account.aliases.put(number, true);
        return openSession(account, number);
    }

    private Void verify(String accountId, String code) {
        Account account = accounts.get(accountId);
        if (account == null) {
            throw new ApiException(ApiErrorCode.accountNotFound);
        }
        for (String alias : account.aliases.keySet()) {
            Code sent = codes.get(alias);
            if (sent != null && sent.code.equals(code) && sent.expires >= System.currentTimeMillis()) {
                account.aliases.put(alias, true);
                codes.remove(alias);
                return null;
            }
        }
        throw new ApiException(ApiErrorCode.invalidVerificationCode);
    }

    private Void resendValidation(Account account, String alias, String base) {
        if (account.aliases.get(alias)) {
            throw new ApiException(ApiErrorCode.identityAlreadyValidated);
        }
        return sendCode(account, alias, base);
    }

    /**
     * Mails or texts the account a new password.
     */
    private Void resetPassword(String id) {
        Account account = identity(id);
        account.password = Long.toString(Math.abs(random.nextLong()), 36).substring(0, 8);
        send(id, "Your new password: " + account.password);
        return null;
    }

    private ApiToken resetPasswordAttempt(String id, String code, String password) {
        Account account = identity(id);
        checkCode(id, code);
        account.password = password;
        account.aliases.put(id, true);
        return openSession(account, id);
    }

    /**
     * The stand-in cannot check a purchase with the store that made it.
     */
    private Map<String, Map<String, String>> savePayments(JsonNode payments) {
        Map<String, Map<String, String>> results = new HashMap<>();
        for (JsonNode payment : payments) {
            Map<String, String> result = new HashMap<>();
            result.put("status", "invalidPayment");
            results.put(payment.path("id").asText(), result);
        }
        return results;
    }

    private List<AccountData> fetch(Map<String, AccountData> data, JsonNode keys) {
        List<AccountData> items = new ArrayList<>();
        for (AccountData item : data.values()) {
            if (keys == null || keys.isNull() || contains(keys, item.getKey())) {
                items.add(item);
            }
        }
        return items;
    }

    private long push(Map<String, AccountData> data, JsonNode actions) {
        long now = System.currentTimeMillis();
        for (JsonNode action : actions) {
            String key = action.path("key").asText();
            if ("remove".equals(action.path("type").asText())) {
                data.remove(key);
            } else {
                data.put(key, new AccountData(key, action.path("data").asText(null), new Date(now)));
            }
        }
        return now;
    }

    private static boolean contains(JsonNode keys, String key) {
        for (JsonNode k : keys) {
            if (k.asText().equals(key)) {
                return true;
            }
        }
        return false;
    }

    private void addAlias(Account account, String alias) {
        if (alias.contains("@")) {
            if (!alias.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw new ApiException(ApiErrorCode.invalidEmail);
            }
        } else if (!alias.matches("\\+[0-9]{7,15}")) {
            throw new ApiException(ApiErrorCode.phoneMissingCodeOrWrongFormat);
        } else if (alias.startsWith("+0")) {
            throw new ApiException(ApiErrorCode.phoneWrongCountryCode);
        }
        if (identities.containsKey(alias)) {
            throw new ApiException(ApiErrorCode.identityAlreadyExists);
        }
        account.aliases.put(alias, false);
        identities.put(alias, account);
    }

    /**
     * An e-mail address gets a link to the verify page (base is the server's address); a phone
     * number gets the code by SMS, and the call then fails with pendingVerification, whose payload
     * "timeout" is how long the code stays valid (ms).
     */
    private Void sendCode(Account account, String alias, String base) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(alias, new Code(code, System.currentTimeMillis() + CODE_LIFE_MS));
        if (!isPhone(alias)) {
            send(alias, "Your code: " + code + (base == null ? "" : ", or open " + base + "/verify?aid=" + account.id + "&code=" + code));
            return null;
        }
        send(alias, "Your code: " + code);
        ApiException pending = new ApiException(ApiErrorCode.pendingVerification);
        pending.getPayload().put("timeout", Long.toString(CODE_LIFE_MS));
        throw pending;
    }

    private void send(String to, String text) {
        messages.put(to, text);
        System.out.println("ConnectServer: to " + to + ": " + text);
    }

    private void checkCode(String alias, String code) {
        Code sent = codes.get(alias);
        if (sent == null || !sent.code.equals(code) || sent.expires < System.currentTimeMillis()) {
            throw new ApiException(ApiErrorCode.invalidVerificationCode);
        }
        codes.remove(alias);
    }

    private static void checkPassword(Account account, String password) {
        if (!account.password.equals(password)) {
            throw new ApiException(ApiErrorCode.passwordDoesNotMatch);
        }
    }

    private Account identity(String alias) {
        Account account = alias == null ? null : identities.get(alias);
        if (account == null) {
            throw new ApiException(ApiErrorCode.identityNotFound);
        }
        return account;
    }

    private static String own(Account account, String alias) {
        if (alias == null || !account.aliases.containsKey(alias)) {
            throw new ApiException(ApiErrorCode.identityNotFound);
        }
        return alias;
    }

    private Session session(Map<String, String> headers) {
        String authorization = headers.get("Authorization");
        Session session = authorization == null ? null : sessions.get(authorization.substring("Bearer ".length()));
        if (session == null || session.expires < System.currentTimeMillis()) {
            throw new ApiException(ApiErrorCode.tokenNotFound);
        }
        return session;
    }

    private ApiToken openSession(Account account, String alias) {
        Session session = new Session(UUID.randomUUID().toString(), account, alias,
                System.currentTimeMillis() + TOKEN_LIFE_MS);
        sessions.put(session.token, session);
        ApiToken token = token(session);
        token.setUserNew(!account.signedIn);
        account.signedIn = true;
        return token;
    }

    private ApiToken token(Session session) {
        ApiToken token = new ApiToken();
        token.setToken(session.token);
        token.setAccountId(session.account.id);
        token.setExpiresInMs(session.expires - System.currentTimeMillis());
        token.setProfile(profile(session.account, session.alias));
        token.setVerified(Boolean.TRUE.equals(session.account.aliases.get(session.alias)));
        return token;
    }

    private static UserProfile profile(Account account, String currentAlias) {
        UserProfile profile = new UserProfile();
        profile.setIdentityId(account.id);
        profile.setName(account.name);
        profile.setProfilePic(account.picture);
        profile.setConnectType(ConnectType.CUSTOM);
        profile.setHasCustomIdentity(true);
        profile.setCurrentAlias(currentAlias);
        profile.setVerified(Boolean.TRUE.equals(account.aliases.get(currentAlias)));
        List<Alias> aliases = new ArrayList<>();
        for (Map.Entry<String, Boolean> entry : account.aliases.entrySet()) {
            String alias = entry.getKey();
            boolean phone = isPhone(alias);
            Alias.Verified status = entry.getValue() ? Alias.Verified.yes : phone ? Alias.Verified.no : Alias.Verified.noButCanLogin;
            aliases.add(new Alias(alias, phone ? "phone" : "email", account.aliases.size() > 1, status));
            if (phone && profile.getPhoneNumber() == null) {
                profile.setPhoneNumber(alias);
                profile.setHasPhoneNumber(true);
            } else if (!phone && profile.getEmail() == null) {
                profile.setEmail(alias);
                profile.setHasEmail(true);
            }
        }
        profile.setAliases(aliases);
        return profile;
    }

    private static boolean isPhone(String alias) {
        return !alias.contains("@");
    }

    private static String text(JsonNode body, String name) {
        return body.path(name).asText(null);
    }

    /**
     * An e-mail address or phone number, in the one form the server keeps it in.
     */
    private static String id(JsonNode body, String name) {
        String id = text(body, name);
        return id == null ? null : id.trim().toLowerCase();
    }

    private static class Account {
        final String id = UUID.randomUUID().toString();
        final Map<String, Boolean> aliases = new LinkedHashMap<>();
        final Map<String, Map<String, AccountData>> stores = new HashMap<>();
        String name;
        String password;
        String picture;
        boolean signedIn;

        Map<String, AccountData> data(String store) {
            return stores.computeIfAbsent(store, name -> new LinkedHashMap<>());
        }
    }

    private static class Session {
        final String token;
        final Account account;
        final String alias;
        final long expires;

        Session(String token, Account account, String alias, long expires) {
            this.token = token;
            this.account = account;
            this.alias = alias;
            this.expires = expires;
        }
    }

    private static class Code {
        final String code;
        final long expires;

        Code(String code, long expires) {
            this.code = code;
            this.expires = expires;
        }
    }
}
