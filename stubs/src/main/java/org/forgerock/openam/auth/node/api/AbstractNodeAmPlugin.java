// Stand-in for AM's AbstractNodeAmPlugin.
package org.forgerock.openam.auth.node.api;

import java.util.Map;

import javax.inject.Inject;

import org.forgerock.openam.plugins.AmPlugin;
import org.forgerock.openam.plugins.PluginException;
import org.forgerock.openam.plugins.PluginTools;
import org.forgerock.openam.plugins.StartupType;

/**
 * A plugin that brings nodes: installs them on install and registers them on startup.
 */
public abstract class AbstractNodeAmPlugin implements AmPlugin {

    @Inject
    protected PluginTools pluginTools;

    protected abstract Map<String, Iterable<? extends Class<? extends Node>>> getNodesByVersion();

    @Override
    public void onInstall() throws PluginException {
        getNodesByVersion().values().forEach(nodes -> nodes.forEach(pluginTools::installAuthNode));
    }

    @Override
    public void onStartup(StartupType startupType) throws PluginException {
        getNodesByVersion().values().forEach(nodes -> nodes.forEach(pluginTools::registerAuthNode));
    }
}
