// Stand-in for AM's PluginTools.
package org.forgerock.openam.plugins;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.forgerock.openam.auth.node.api.Node;

/**
 * Keeps what plugins installed: services, started or not, and nodes, registered or not. Only an
 * installed service starts, and only an installed node is registered.
 */
public class PluginTools {

    private final Map<Class<?>, Boolean> services = new LinkedHashMap<>();
    private final Map<Class<? extends Node>, Boolean> nodes = new LinkedHashMap<>();

    public void installService(Class<?> service) {
        services.put(service, false);
    }

    public void startService(Class<?> service) {
        services.replace(service, true);
    }

    public void installAuthNode(Class<? extends Node> node) {
        nodes.put(node, false);
    }

    public void registerAuthNode(Class<? extends Node> node) {
        nodes.replace(node, true);
    }

    public boolean isStarted(Class<?> service) {
        return services.getOrDefault(service, false);
    }

    public Set<Class<? extends Node>> registeredNodes() {
        return nodes.keySet().stream().filter(nodes::get).collect(Collectors.toSet());
    }
}
