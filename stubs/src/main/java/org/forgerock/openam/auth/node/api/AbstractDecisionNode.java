// Stand-in for AM's AbstractDecisionNode.
package org.forgerock.openam.auth.node.api;

import java.util.List;
import java.util.ResourceBundle;

import org.forgerock.json.JsonValue;
import org.forgerock.util.i18n.PreferredLocales;

/**
 * A node that leaves by "true" or "false".
 */
public abstract class AbstractDecisionNode implements Node {

    /**
     * Returns the Action itself, its own builder here, where AM returns a separate ActionBuilder.
     */
    protected Action goTo(boolean outcome) {
        return Action.goTo(String.valueOf(outcome));
    }

    public static final class OutcomeProvider implements org.forgerock.openam.auth.node.api.OutcomeProvider {
        @Override
        public List<Outcome> getOutcomes(PreferredLocales locales, JsonValue nodeAttributes) {
            ResourceBundle bundle = locales.getBundleInPreferredLocale("amAuthTrees",
                    OutcomeProvider.class.getClassLoader());
            return List.of(new Outcome("true", bundle.getString("trueOutcome")),
                    new Outcome("false", bundle.getString("falseOutcome")));
        }
    }
}
