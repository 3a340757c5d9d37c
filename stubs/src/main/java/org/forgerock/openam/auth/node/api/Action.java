// Stand-in for AM's Action, which is its own builder here.
package org.forgerock.openam.auth.node.api;

import java.util.List;

import javax.security.auth.callback.Callback;

import org.forgerock.json.JsonValue;

/**
 * What a node returns: an outcome to leave by, or callbacks to show the user first. The shared
 * state goes on to later nodes only where the node replaced it; otherwise sharedState is null.
 */
public final class Action {

    public final String outcome;
    public final List<Callback> callbacks;
    public JsonValue sharedState;

    private Action(String outcome, List<Callback> callbacks) {
        this.outcome = outcome;
        this.callbacks = callbacks;
    }

    public static Action goTo(String outcome) {
        return new Action(outcome, List.of());
    }

    public static Action send(Callback... callbacks) {
        return new Action(null, List.of(callbacks));
    }

    public Action replaceSharedState(JsonValue sharedState) {
        this.sharedState = sharedState;
        return this;
    }

    public Action build() {
        return this;
    }
}
