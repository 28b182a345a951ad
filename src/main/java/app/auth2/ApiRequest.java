package app.auth2;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fenlerel.connect.client.utils.ConnectLog;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;
import com.fenlerel.connect.common.io.Authorisation;
import com.fenlerel.connect.common.io.Command;
import com.fenlerel.connect.common.io.Param;
import com.fenlerel.connect.common.io.Path;
import com.fenlerel.connect.common.io.Server;
import com.fenlerel.connect.common.util.HttpUtils;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import app.login.NamedItem;
import app.result.ApiCall;
import app.result.ApiResult;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.BufferedSink;

import static com.fenlerel.connect.common.io.CommandServer.MAPPER;

/**
 * A client session of the account server. A call on an interface from getApi is only recorded;
 * call(...) turns the call just recorded on this thread into an ApiCall, which sends it:
 * {@code session.call(session.getApi(Auth.class).signIn(id, password)).enqueue(listener)}. The call
 * goes with the credentials of the session whose interface recorded it.
 * <p>
 * The request goes to server + @Server resource + "/" + @Path + "/" + @Command, its body is a JSON
 * object of the arguments under their @Param names, and it carries the credential @Authorisation
 * asks for: "Bearer " + token for user, "Key " + token (+ the Signature header) for application.
 * The request is an HTTP POST; the answer is {"result": value} or {"error": code, "message": text,
 * "payload": {...}}. A request that cannot be sent or read ends in clientError.
 */
public class ApiRequest {
    private final NamedItem server;
    private final String applicationId;
    private final String accountKey;
    private final String clientId;
    private final String token;
    private final String signature;
    private final boolean debug;
    private static final ThreadLocal<Invocation> recorded = new ThreadLocal<>();

    /**
     * token is the user's session token, or the application's key where the commands need that;
     * signature goes with an application key. debug logs each request and answer.
     */
    public ApiRequest(NamedItem server, String applicationId, String accountKey, String clientId, String token,
                      String signature, boolean debug) {
        this.server = server;
        this.applicationId = applicationId;
        this.accountKey = accountKey;
        this.clientId = clientId;
        this.token = token;
        this.signature = signature;
        this.debug = debug;
    }

    public <T> T getApi(Class<T> api) {
        return api.cast(Proxy.newProxyInstance(api.getClassLoader(), new Class[]{api}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            }
            recorded.set(new Invocation(this, api, method, args));
            return null;
        }));
    }

    public <T> ApiCall<T> call(T recordedResult) {
        final Invocation invocation = recorded.get();
        recorded.remove();
        return new ApiCall<T>() {
            @Override
            public ApiResult<T> executeSync(boolean enableCache) {
                return invocation.session.send(invocation);
            }
        };
    }

    private <T> ApiResult<T> send(Invocation invocation) {
        try {
            Server server = invocation.api.getAnnotation(Server.class);
            String url = this.server.getName() + (server != null ? server.resource() : "/api") + "/"
                    + invocation.api.getAnnotation(Path.class).value() + "/"
                    + invocation.method.getAnnotation(Command.class).value();

            Map<String, String> headers = new HashMap<>();
            headers.put("Application-Id", applicationId);
            headers.put("Account-Key", accountKey);
            headers.put("Client-Id", clientId);
            Authorisation authorisation = invocation.method.getAnnotation(Authorisation.class);
            if (authorisation != null && authorisation.value() == Authorisation.Type.user) {
                headers.put("Authorization", "Bearer " + token);
            } else if (authorisation != null && authorisation.value() == Authorisation.Type.application) {
                headers.put("Authorization", "Key " + token);
                headers.put("Signature", signature);
            }

            ObjectNode body = MAPPER.createObjectNode();
            Annotation[][] annotations = invocation.method.getParameterAnnotations();
            for (int i = 0; i < annotations.length; i++) {
                for (Annotation annotation : annotations[i]) {
                    if (annotation instanceof Param) {
                        body.set(((Param) annotation).value(), MAPPER.valueToTree(invocation.args[i]));
                    }
                }
            }

            if (debug) {
                ConnectLog.log("request", url, body);
            }
            final byte[] json = MAPPER.writeValueAsBytes(body);
            Request.Builder request = new Request.Builder().url(url).method("POST", new RequestBody() {
                @Override
                public MediaType contentType() {
                    return MediaType.get("application/json; charset=utf-8");
                }

                @Override
                public long contentLength() {
                    return json.length;
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    sink.write(json, 0, json.length);
                }
            });
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (header.getValue() != null) {
                    request.header(header.getKey(), header.getValue());
                }
            }
            String answer;
            try (Response response = HttpUtils.CLIENT.newCall(request.build()).execute()) {
                answer = response.body().string();
            }
            if (debug) {
                ConnectLog.log("answer", url, answer);
            }

            JsonNode root = MAPPER.readTree(answer);
            JsonNode error = root.get("error");
            if (error != null) {
                ApiErrorCode code;
                try {
                    code = ApiErrorCode.valueOf(error.asText());
                } catch (IllegalArgumentException unknown) {
                    code = ApiErrorCode.serverError;
                }
                ApiException e = new ApiException(code, root.path("message").asText(null));
                for (Map.Entry<String, JsonNode> entry : root.path("payload").properties()) {
                    e.getPayload().put(entry.getKey(), entry.getValue().asText());
                }
                return new ApiResult<>(null, e);
            }
            Object value = MAPPER.convertValue(root.get("result"),
                    MAPPER.constructType(invocation.method.getGenericReturnType()));
            return new ApiResult<>(value);
        } catch (Exception e) {
            ConnectLog.log("request failed", e);
            return new ApiResult<>(null, new ApiException(ApiErrorCode.clientError, e));
        }
    }

    private static class Invocation {
        final ApiRequest session;
        final Class<?> api;
        final Method method;
        final Object[] args;

        Invocation(ApiRequest session, Class<?> api, Method method, Object[] args) {
            this.session = session;
            this.api = api;
            this.method = method;
            this.args = args;
        }
    }
}
