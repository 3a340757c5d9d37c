// Stand-in for AM's AnnotatedServiceRegistry.
package org.forgerock.openam.sm;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Optional;
import java.util.Properties;

import org.forgerock.openam.core.realms.Realm;
import org.forgerock.openam.plugins.PluginTools;
import org.forgerock.openam.sm.annotations.adapters.Password;

/**
 * Serves stored settings as objects of their annotated interface. A realm's settings are the
 * properties "realm.attribute"; they are served only for a service that a plugin started.
 */
public class AnnotatedServiceRegistry {

    private final PluginTools pluginTools;
    private final Properties settings;

    public AnnotatedServiceRegistry(PluginTools pluginTools, Properties settings) {
        this.pluginTools = pluginTools;
        this.settings = settings;
    }

    public <T> Optional<T> getRealmSingleton(Class<T> type, Realm realm) {
        String prefix = realm.asPath() + ".";
        if (!pluginTools.isStarted(type)
                || settings.stringPropertyNames().stream().noneMatch(name -> name.startsWith(prefix))) {
            return Optional.empty();
        }
        return Optional.of(settings(type, settings, prefix));
    }

    /**
     * Each getter answers the property of its attribute (getClearKeyUrl: prefix + "clearKeyUrl"),
     * else the interface's default, else null; a password as char[].
     */
    public static <T> T settings(Class<T> type, Properties values, String prefix) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    String name = method.getName();
                    String value = values.getProperty(prefix + Character.toLowerCase(name.charAt(3)) + name.substring(4));
                    if (value == null) {
                        return method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args) : null;
                    }
                    return method.isAnnotationPresent(Password.class) ? value.toCharArray() : value;
                }));
    }
}
