/*
 * Describes one HTTP call as serializable data: method, url, optional base url, header map, query
 * parameter map and JSON body. Headers exist only after setDefaultHeaders or setAuthHeaders, and
 * applyToConnection copies them and the method onto an HttpURLConnection, so the header call must
 * come first. toString dumps every field as JSON.
 */
package ly.persona.sdk;

import android.text.TextUtils;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import ly.persona.sdk.model.UrlMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequest implements Serializable {

    private String logTag = "Request";

    private String method;

    private String url;
    private String baseUrl;
    private Map<String, String> requestHeaders;
    private UrlMap<String, Object> urlParamsMap;
    private String jsonBody;

    protected ApiRequest() {}

    /**
     * With path segments, url is a String.format pattern, so "offers/%s/click" with path "abc"
     * becomes "offers/abc/click". Without segments, url is kept unformatted.
     */
    ApiRequest(String method, String url, String... path) {
        this.method = method;
        if (path == null || path.length <= 0) {
            this.url = url;
        } else {
            this.url = String.format(url, (Object[]) path);
        }
    }

    /**
     * HttpURLConnection refuses header and method changes once connected, so this must run before
     * the connection is opened. With no header map nothing is set, and an empty method leaves the
     * connection's default of GET.
     */
    final void applyToConnection(HttpURLConnection connection) throws ProtocolException {

        if (requestHeaders != null) {
            Set<String> keys = requestHeaders.keySet();
            String value;
            for (String key : keys) {
                value = requestHeaders.get(key);
                connection.setRequestProperty(key, value);
                // the bearer token is not written to the log
                Logger.logDebugWithTag(logTag,key + " : " + ("Authorization".equalsIgnoreCase(key) ? "***" : value));
            }
        }

        if (!TextUtils.isEmpty(method)) {
            connection.setRequestMethod(method);
        }
    }

    final void setDefaultHeaders() {
        setAuthHeaders(null);
    }

    /**
     * Each call replaces the whole map and drops earlier headers. The returned map is the live
     * one, so puts on it reach applyToConnection. A null or empty apiKey adds no Authorization
     * header.
     */
    final Map setAuthHeaders(String apiKey) {
        requestHeaders = new HashMap<String, String>();
        requestHeaders.put("Content-Type", "application/json; charset=UTF-8");
        requestHeaders.put("Accept", "application/json;");

        if (!TextUtils.isEmpty(apiKey)) {
            requestHeaders.put("Authorization", "Bearer " + apiKey);
        }
        return requestHeaders;
    }

    final String toQueryString() {
        return getOrCreateUrlParams().toQueryParams();
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    final String getUrl() {
        return url;
    }

    final void setUrl(String url) {
        this.url = url;
    }

    final String getMethod() {
        return this.method;
    }

    final String getJsonBody() {
        return this.jsonBody;
    }

    public final String getLogTag() {
        return logTag;
    }

    final void setLogTag(String logTag) {
        this.logTag = logTag;
    }

    final void setJsonBody(String jsonBody) {
        this.jsonBody = jsonBody;
    }

    /**
     * Created on first use so that toQueryString works even without setUrlParams.
     */
    private final UrlMap<String, Object> getOrCreateUrlParams() {

        if (urlParamsMap == null) {
            this.urlParamsMap = new UrlMap<String, Object>();
        }
        return this.urlParamsMap;
    }

    final void setUrlParams(UrlMap<String, Object> params) {
        this.urlParamsMap = params;
    }

    @Override
    public String toString() {
        // JSONObject.put with a null value removes the key, so unset fields are missing from the
        // output instead of being written as null.
        JSONObject jObject = new JSONObject();
        try {
            jObject.put("baseUrl",baseUrl);
            jObject.put("url",url);
            jObject.put("method",method);
            jObject.put("jsonBody",jsonBody);
            jObject.put("requestHeaders",requestHeaders);
            jObject.put("urlParamsMap",urlParamsMap);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObject.toString();
    }
}
