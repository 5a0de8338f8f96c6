/*
 * Builds JSON requests against the configured API and turns their responses into either a body
 * string or a thrown Exception. buildRequest reads the api.url property, attaches logging filters
 * and a Bearer token, and returns a builder for the caller to send. getResult then reads the
 * response body once. On success it returns the body; otherwise it assembles one message from the
 * server's error JSON and the HTTP reason phrase, passing the reason phrase through
 * formatStandardError.
 */
package com.oe.common.util;

import com.oe.common.bundles.Res;
import com.oe.common.services.IPropertyService;
import com.oe.common.services.NotLoggedInException;
import com.oe.common.services.RestClient;
import com.oe.common.services.RestClientConfig;

import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpUtil {
    public static final String UTF8 = "UTF-8";


    /**
     * Same as getResult(response, false), so a 2xx body consisting of the word null is handed to
     * the JSONObject parse and fails there.
     */
    public static String getResult(Response response) throws Exception {
        return getResult(response, false);
    }

    /**
     * The body is read once, up front, because both branches need it. A non-2xx status always ends
     * in an exception: a body starting with { is searched for messages, and anything else yields
     * only the reason phrase.
     */
    public static String getResult(Response response, boolean allowNull) throws Exception {
        String res = response.readEntity(String.class);
        if (!response.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
            if (res != null && res.startsWith("{")) {
                StringBuilder text = new StringBuilder();
                JSONObject resObject = new JSONObject(res);
                // Only a response_type of error with an array response is broken into parts. An
                // error with any other response shape adds nothing from the body. A missing or
                // different response_type takes the response field as plain text.
                if (resObject.has("response_type") && resObject.getString("response_type")
                        .equals("error")) {
                    if (resObject.get("response") instanceof JSONArray) {
                        JSONArray array = resObject.getJSONArray("response");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject j = array.getJSONObject(i);
                            // Each entry adds its params array, then its messages in one of three
                            // shapes: an array printed as JSON, an object whose array values are
                            // written as the key plus its strings, or a plain string.
                            text.append(j.getJSONArray("params").toString())
                                .append("\n");
                            if (j.get("messages") instanceof JSONArray) {
                                text.append(j.getJSONArray("messages")
                                    .toString())
                                    .append("\n");
                            } else if (j.get("messages") instanceof JSONObject) {
                                JSONObject msgObj = j.getJSONObject("messages");
                                for (String key : msgObj.keySet()) {
                                    if (msgObj.get(key) instanceof JSONArray) {
                                        text.append(key).append(" ");
                                        JSONArray messageArray = (JSONArray) msgObj.get(key);
                                        for (int k = 0; k < messageArray.length(); k++) {
                                            // Non-string elements are skipped, and the strings of
                                            // one key are joined with no separator.
                                            if (messageArray.get(k) instanceof String) {
                                                text.append(messageArray.get(k).toString());
                                            }
                                        }
                                        text.append("\n");
                                    } else {
                                        text.append(key + " unexpected error format.");
                                    }
                                }
                            } else {
                                text.append(j.getString("messages"))
                                    .append("\n");
                            }
                        }
                    }
                } else {
                    text.append(resObject.getString("response"))
                        .append("\n");
                }
                text.append(formatStandardError(response.getStatusInfo().getReasonPhrase()));

                // Special case to translate technical message to user message.
                if (text.toString().contains("email") && text.toString().contains("has already been taken")) {
                    // For messages {"email":["has already been taken"]}, the text holds both
                    // phrases, so everything gathered, reason phrase included, is replaced by the
                    // single localized message.
                    text.setLength(0);
                    text.append(Res.get("httputil.error.email.taken"));
                }

                throw new Exception(text.toString());
            } else {
                throw new Exception(response.getStatusInfo().getReasonPhrase());
            }
        } else {
            // With allowNull, a body of exactly null maps to a Java null instead of reaching the
            // JSONObject parse below.
            if(allowNull && res != null && res.equals("null")){
                return null;
            }
            // A 2xx body that is not an array must parse as a JSON object, or the JSONObject
            // constructor throws. An object holding an error key is still turned into an exception
            // carrying that text.
            if (res != null && !res.startsWith("[")) {
                JSONObject jsonObject = new JSONObject(res);
                if (jsonObject.has("error")) {
                    throw new Exception(jsonObject.getString("error"));
                }
            }
        }
        return res;
    }

    /**
     * Each map entry becomes one query parameter, and a null map adds none. Every call builds a
     * new Client, and the Authorization header is Bearer followed by authToken exactly as given.
     */
    public static Invocation.Builder buildRequest(String requestPath, Map<String, String> params, String authToken) throws NotLoggedInException {
        String apiURL = ServiceUtil.get(IPropertyService.class).get("api.url");
        Client client = ClientBuilder.newBuilder()
                .withConfig(new RestClientConfig())
                .register(new RestClient.LoggingClientRequestFilter(params))
                .register(new RestClient.LoggingClientResponseFilter())
                .build();
        WebTarget path = client.target(apiURL)
                .path(requestPath);
        if(params != null) {
            for (String key : params.keySet()) {
                path = path.queryParam(key, params.get(key));
            }
        }

        return path.request(MediaType.APPLICATION_JSON_TYPE)
                    .header("Authorization", "Bearer " + authToken);
    }
    /**
     * Same request as the map overload but with no query parameters, using the no-argument
     * constructor of the request logging filter.
     */
    public static Invocation.Builder buildRequest(String requestPath, String authToken) throws NotLoggedInException {
        String apiURL = ServiceUtil.get(IPropertyService.class).get("api.url");
        Client client = ClientBuilder.newBuilder()
            .withConfig(new RestClientConfig())
            .register(new RestClient.LoggingClientRequestFilter())
            .register(new RestClient.LoggingClientResponseFilter())
            .build();
        WebTarget path = client.target(apiURL)
            .path(requestPath);
        return path.request(MediaType.APPLICATION_JSON_TYPE)
            .header("Authorization", "Bearer " + authToken);
    }

    /**
     * The match is case-insensitive, so a reason phrase such as Unauthorized becomes the localized
     * message; any other phrase is returned unchanged.
     */
    private static String formatStandardError(String rawError) {
        String lower = rawError.toLowerCase();
        if(lower.contains("unauthorized")) {
            return Res.get("httputil.error.unauthorized");
        } else {
            return rawError;
        }
    }
}
