package com.welrovex.plugins.forgerock;

import org.forgerock.openam.auth.node.api.NodeProcessException;
import org.forgerock.openam.core.realms.Realm;
import org.forgerock.openam.sm.AnnotatedServiceRegistry;

/**
 * Reads the realm's Welrovex service settings for the nodes.
 */
public final class WelrovexNodeUtils {

    private WelrovexNodeUtils() {
    }

    /**
     * Throws NodeProcessException where the realm has no settings, so no node is built from them.
     */
    public static WelrovexConfigService getClearKeyConfig(AnnotatedServiceRegistry serviceRegistry, Realm realm)
            throws NodeProcessException {
        return serviceRegistry.getRealmSingleton(WelrovexConfigService.class, realm)
                .orElseThrow(() -> new NodeProcessException("No Welrovex settings for realm " + realm.asPath()));
    }
}
