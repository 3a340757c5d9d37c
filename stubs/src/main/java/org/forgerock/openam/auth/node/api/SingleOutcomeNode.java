// Stand-in for AM's SingleOutcomeNode.
package org.forgerock.openam.auth.node.api;

import java.util.List;

import org.forgerock.json.JsonValue;
import org.forgerock.util.i18n.PreferredLocales;

/**
 * A node with one outcome.
 */
public abstract class SingleOutcomeNode implements Node {

    private static final String OUTCOME_ID = "outcome";

    /**
     * Returns the Action itself, where AM returns an ActionBuilder.
     */
    protected Action goToNext() {
        return Action.goTo(OUTCOME_ID);
    }

    public static final class OutcomeProvider implements org.forgerock.openam.auth.node.api.OutcomeProvider {
        @Override
        public List<Outcome> getOutcomes(PreferredLocales locales, JsonValue nodeAttributes) {
            return List.of(new Outcome(OUTCOME_ID, "Outcome"));
        }
    }
}
