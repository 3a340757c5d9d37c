// Stand-in for AM's TreeContext.
package org.forgerock.openam.auth.node.api;

import java.util.List;
import java.util.Optional;

import javax.security.auth.callback.Callback;

import org.forgerock.json.JsonValue;

/**
 * What a node is given: its own copy of the shared state, the request, and the answered
 * callbacks when the user has answered the node's callbacks.
 */
public final class TreeContext {

    public final JsonValue sharedState;
    public final Request request;
    public final List<Callback> callbacks;

    public TreeContext(JsonValue sharedState, Request request, List<Callback> callbacks) {
        this.sharedState = sharedState;
        this.request = request;
        this.callbacks = callbacks;
    }

    public <T extends Callback> Optional<T> getCallback(Class<T> type) {
        return callbacks.stream().filter(type::isInstance).map(type::cast).findFirst();
    }

    public static final class Request {
        public final String clientIp;

        public Request(String clientIp) {
            this.clientIp = clientIp;
        }
    }
}
