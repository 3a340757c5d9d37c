// Stand-in for AM's AmPlugin.
package org.forgerock.openam.plugins;

/**
 * A plugin that AM finds through java.util.ServiceLoader, installs once and starts.
 */
public interface AmPlugin {

    String getPluginVersion();

    void onInstall() throws PluginException;

    void onStartup(StartupType startupType) throws PluginException;

    void upgrade(String fromVersion) throws PluginException;
}
