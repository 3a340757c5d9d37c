// Stand-in for AM's OutcomeProvider.
package org.forgerock.openam.auth.node.api;

import java.util.List;

import org.forgerock.json.JsonValue;
import org.forgerock.util.i18n.PreferredLocales;

/**
 * Gives a node's outcomes, each an id and a label.
 */
public interface OutcomeProvider {

    List<Outcome> getOutcomes(PreferredLocales locales, JsonValue nodeAttributes);

    final class Outcome {
        public final String id;
        public final String displayName;

        public Outcome(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }
    }
}
