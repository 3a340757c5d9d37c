// Host example: a stand-in for AM, which can't run here, playing its part over one login.
package com.welrovex.host;

import static org.forgerock.json.JsonValue.field;
import static org.forgerock.json.JsonValue.json;
import static org.forgerock.json.JsonValue.object;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ServiceLoader;

import javax.inject.Inject;
import javax.security.auth.callback.Callback;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.sun.identity.authentication.callbacks.HiddenValueCallback;
import org.forgerock.json.JsonValue;
import org.forgerock.openam.auth.node.api.Action;
import org.forgerock.openam.auth.node.api.Node;
import org.forgerock.openam.auth.node.api.TreeContext;
import org.forgerock.openam.core.realms.Realm;
import org.forgerock.openam.plugins.AmPlugin;
import org.forgerock.openam.plugins.PluginException;
import org.forgerock.openam.plugins.PluginTools;
import org.forgerock.openam.plugins.StartupType;
import org.forgerock.openam.sm.AnnotatedServiceRegistry;
import org.forgerock.util.i18n.PreferredLocales;

/**
 * Usage: AmHost settings.properties realm username clientIp NodeName... The settings are
 * "realm.attribute", and "NodeName.attribute" for a node's Config.
 */
public final class AmHost {

    public final PluginTools pluginTools = new PluginTools();
    private final Properties settings;

    public AmHost(Properties settings) throws PluginException {
        this.settings = settings;
        // Only PluginTools is bound, and every plugin is installed and started as FIRST_TIME each
        // time a host is built, where AM installs a plugin once.
        Injector injector = Guice.createInjector(binder -> binder.bind(PluginTools.class).toInstance(pluginTools));
        for (AmPlugin plugin : ServiceLoader.load(AmPlugin.class)) {
            injector.injectMembers(plugin);
            plugin.onInstall();
            plugin.onStartup(StartupType.FIRST_TIME);
        }
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (FileReader file = new FileReader(args[0])) {
            settings.load(file);
        }
        AmHost host = new AmHost(settings);
        BufferedReader answers = new BufferedReader(new InputStreamReader(System.in));
        JsonValue sharedState = json(object(field("username", args[2])));
        // Unlike AM, which follows a node's outcome through a tree, every named node runs here in
        // the given order, whatever the outcome.
        for (String name : Arrays.asList(args).subList(4, args.length)) {
            try {
                Node node = host.create(name, new Realm(args[1]));
                List<Callback> callbacks = List.of();
                Action action;
                do {
                    for (Callback callback : callbacks) {
                        HiddenValueCallback hidden = (HiddenValueCallback) callback;
                        System.out.println(hidden.getId() + "?");
                        hidden.setValue(answers.readLine());
                        if (hidden.getValue() == null) {
                            throw new EOFException("no answer for " + hidden.getId());
                        }
                    }
                    // Each call gets its own copy; only a shared state that the node replaced goes on.
                    action = node.process(new TreeContext(sharedState.copy(), new TreeContext.Request(args[3]), callbacks));
                    callbacks = action.callbacks;
                } while (!callbacks.isEmpty());
                sharedState = action.sharedState == null ? sharedState : action.sharedState;
                String outcome = action.outcome;
                String label = node.getClass().getAnnotation(Node.Metadata.class).outcomeProvider().getConstructor()
                        .newInstance().getOutcomes(new PreferredLocales(), json(object())).stream()
                        .filter(candidate -> candidate.id.equals(outcome)).map(candidate -> candidate.displayName)
                        .findFirst().orElse("unknown");
                System.out.println(name + ": " + outcome + " (" + label + ") " + sharedState);
            } catch (Exception e) {
                System.out.println(name + " failed: " + e);
            }
        }
    }

    // Creates a node that a plugin registered, through its @Inject constructor.
    public Node create(String name, Realm realm) throws Exception {
        Class<? extends Node> type = pluginTools.registeredNodes().stream().filter(node -> node.getSimpleName().equals(name))
                .findFirst().orElseThrow(() -> new IllegalArgumentException(name + " is not a registered node"));
        Constructor<?> constructor = Arrays.stream(type.getConstructors())
                .filter(candidate -> candidate.isAnnotationPresent(Inject.class)).findFirst().orElseThrow();
        // A Config comes from settings prefixed by the node's name, not from a tree node's
        // configured attributes as in AM.
        Object[] parameters = Arrays.stream(constructor.getParameterTypes()).map(parameter -> parameter == Realm.class
                ? realm : parameter == AnnotatedServiceRegistry.class ? new AnnotatedServiceRegistry(pluginTools, settings)
                : AnnotatedServiceRegistry.settings(parameter, settings, name + ".")).toArray();
        try {
            return type.cast(constructor.newInstance(parameters));
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }
}
