/*
 * Registers the five ClearKey nodes with the platform under one version. It also installs and
 * starts the realm config service that those nodes read. The platform calls getNodesByVersion to
 * learn which node classes belong to currentVersion. onInstall and onStartup each handle the
 * config service before handing off to the base plugin.
 */
package com.welrovex.plugins.forgerock;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.forgerock.openam.auth.node.api.AbstractNodeAmPlugin;
import org.forgerock.openam.auth.node.api.Node;
import org.forgerock.openam.plugins.PluginException;
import org.forgerock.openam.plugins.StartupType;

public class ClearKeyPlugin  extends AbstractNodeAmPlugin {

    /**
     * The same value keys the node list in getNodesByVersion and is reported by getPluginVersion,
     * so the two always agree.
     */
    private static String currentVersion = "1.0.1";

    protected Map<String, Iterable<? extends Class<? extends Node>>> getNodesByVersion() {
        // A single map entry means all five nodes share one version key.
        return Collections.singletonMap(currentVersion,
                Arrays.asList(ClearKeyRegistrationCheckNode.class,
                		ClearKeyRegisterNode.class,
                		ClearKeyResetPairingNode.class,
                		WDPBlackBoxCollectorNode.class,
                		FraudCheckNode.class));
                
    }

    @Override
    public void onInstall() throws PluginException{
        // Install the Welrovex config service on install
        pluginTools.installService(WelrovexConfigService.class);
        // Delegates to the base plugin only after the config service is installed.
        super.onInstall();
    }

    @Override
    public void onStartup(StartupType startupType) throws PluginException {
        // Start the Welrovex config service on start
        pluginTools.startService(WelrovexConfigService.class);
        // Delegates to the base plugin only after the config service is started.
        super.onStartup(startupType);
    }
    
	public void upgrade(String fromVersion) throws PluginException {
		
	
	}

	public String getPluginVersion() {
		return currentVersion;
	}
    

}
