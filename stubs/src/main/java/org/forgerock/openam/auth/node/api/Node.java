// Stand-in for AM's Node type.
package org.forgerock.openam.auth.node.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A step of a login tree.
 */
public interface Node {

    Action process(TreeContext context) throws NodeProcessException;

    @Retention(RetentionPolicy.RUNTIME)
    @interface Metadata {
        Class<? extends OutcomeProvider> outcomeProvider();

        Class<?> configClass();
    }
}
