// Stand-in for the ClearKey service, which can't be had here: a small server on 127.0.0.1 that
// answers the stand-in client's calls from the pairings it keeps.
package com.welrovex.clearkey.stub;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Keeps each account's paired black box and refuses other credentials than its own. The device
 * type of a black box is its text before the first ':', or "unknown" where it has none.
 */
public final class ClearKeyStubServer {

    private final List<String> credentials;
    private final Set<String> rulesets;
    private final Map<String, String> pairings = new HashMap<>();

    private ClearKeyStubServer(List<String> credentials, Set<String> rulesets) {
        this.credentials = credentials;
        this.rulesets = rulesets;
    }

    // Usage: ClearKeyStubServer port subscriberId username password ruleset...
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], args[3],
                Set.of(Arrays.copyOfRange(args, 4, args.length)));
        System.out.println("ClearKey stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    // Starts the server on 127.0.0.1; port 0 takes a free port.
    public static HttpServer start(int port, String subscriberId, String username, String password,
            Set<String> rulesets) throws IOException {
        ClearKeyStubServer service = new ClearKeyStubServer(List.of(subscriberId, username, password), rulesets);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", service::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Properties request = new Properties();
        request.load(exchange.getRequestBody());
        Properties reply = new Properties();
        int status = 200;
        if (!credentials.equals(Arrays.asList(request.getProperty("subscriberId"), request.getProperty("username"),
                request.getProperty("password")))) {
            status = 401;
            reply.setProperty("error", "credentials refused");
        } else if (!answer(exchange.getRequestURI().getPath().substring(1), request, reply)) {
            status = 400;
            reply.setProperty("error", "unknown call or ruleset");
        }
        exchange.sendResponseHeaders(status, 0);
        reply.store(exchange.getResponseBody(), null);
        exchange.close();
    }

    private boolean answer(String call, Properties request, Properties reply) {
        String account = request.getProperty("accountCode");
        String blackbox = request.getProperty("blackbox");
        String paired = pairings.get(account);
        String[] verdict = paired == null ? new String[] {"NOT_PAIRED", "R", "no device paired"}
                : paired.equals(blackbox) ? new String[] {"MATCH", "A", "the paired device"}
                : new String[] {"MISMATCH", "D", "another device than the paired one"};
        if (call.equals("resetPairing")) {
            reply.setProperty("reset", String.valueOf(pairings.remove(account) != null));
            return true;
        } else if (call.equals("register")) {
            pairings.put(account, blackbox);
            reply.setProperty("transactionId", UUID.randomUUID().toString());
        } else if (call.equals("registrationCheck")) {
            reply.setProperty("matchStatus", verdict[0]);
            reply.setProperty("measureOfChange", change(paired, blackbox));
        } else if (call.equals("fraudCheck") && rulesets.contains(request.getProperty("rulesetName"))) {
            reply.setProperty("result", verdict[1]);
            reply.setProperty("reason", verdict[2]);
            reply.setProperty("mlValue1", change(paired, blackbox));
        } else {
            return false;
        }
        int colon = blackbox.indexOf(':');
        reply.setProperty("deviceType", colon > 0 ? blackbox.substring(0, colon) : "unknown");
        return true;
    }

    /**
     * The percentage of characters, rounded up, in which the black box differs from the paired
     * one; 100 where none is paired.
     */
    private static String change(String paired, String blackbox) {
        if (paired == null) {
            return "100";
        }
        int length = Math.max(paired.length(), blackbox.length());
        int same = 0;
        for (int i = 0; i < Math.min(paired.length(), blackbox.length()); i++) {
            same += paired.charAt(i) == blackbox.charAt(i) ? 1 : 0;
        }
        return String.valueOf(length == 0 ? 0 : (100 * (length - same) + length - 1) / length);
    }
}
