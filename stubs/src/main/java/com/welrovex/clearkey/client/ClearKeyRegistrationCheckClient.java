// Stand-in for the ClearKey client library, which can't be had here: a small working replacement
// with only the constructor and the four calls that the nodes use. Key and certificate are not
// used by it.
package com.welrovex.clearkey.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * POSTs each call to clearKeyUrl + "/" + call, through the proxy ("host:port") when one is set,
 * with the subscriber id, username, password and the call's fields, as java.util.Properties text;
 * the reply comes back the same way. A refused or failed call throws.
 */
public class ClearKeyRegistrationCheckClient {

    private final Map<String, String> credentials;
    private final String clearKeyUrl;
    private final HttpClient http;

    public ClearKeyRegistrationCheckClient(String subscriberId, String username, String password,
            String clearKeyUrl, String key, String certificate, String proxy) {
        credentials = Map.of("subscriberId", subscriberId, "username", username, "password", password);
        this.clearKeyUrl = clearKeyUrl;
        HttpClient.Builder builder = HttpClient.newBuilder();
        if (proxy != null && !proxy.isEmpty()) {
            int colon = proxy.lastIndexOf(':');
            builder.proxy(ProxySelector.of(InetSocketAddress.createUnresolved(proxy.substring(0, colon),
                    Integer.parseInt(proxy.substring(colon + 1)))));
        }
        http = builder.build();
    }

    public Map<String, String> registrationCheck(String accountCode, String ipAddress, String blackbox) throws Exception {
        return call("registrationCheck", Map.of("accountCode", accountCode, "ipAddress", ipAddress, "blackbox", blackbox));
    }

    public Map<String, String> register(String accountCode, String ipAddress, String blackbox) throws Exception {
        return call("register", Map.of("accountCode", accountCode, "ipAddress", ipAddress, "blackbox", blackbox));
    }

    public Map<String, String> resetPairing(String accountCode) throws Exception {
        return call("resetPairing", Map.of("accountCode", accountCode));
    }

    public Map<String, String> fraudCheck(String accountCode, String ipAddress, String blackbox, String rulesetName)
            throws Exception {
        return call("fraudCheck", Map.of("accountCode", accountCode, "ipAddress", ipAddress, "blackbox", blackbox,
                "rulesetName", rulesetName));
    }

    private Map<String, String> call(String name, Map<String, String> fields) throws Exception {
        Properties request = new Properties();
        request.putAll(credentials);
        request.putAll(fields);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        request.store(body, null);
        HttpResponse<InputStream> response = http.send(HttpRequest.newBuilder(URI.create(clearKeyUrl + "/" + name))
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(),
                HttpResponse.BodyHandlers.ofInputStream());
        Properties reply = new Properties();
        try (InputStream in = response.body()) {
            reply.load(in);
        }
        if (response.statusCode() != 200) {
            throw new IOException("ClearKey " + name + " answered " + response.statusCode() + ": " + reply);
        }
        Map<String, String> answer = new HashMap<>();
        reply.stringPropertyNames().forEach(field -> answer.put(field, reply.getProperty(field)));
        return answer;
    }
}
