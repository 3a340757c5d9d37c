/*
 * Base class for the ClearKey decision nodes. It holds the realm, the service registry and a
 * ClearKey client that subclasses call from process. The injected constructor reads the realm's
 * Welrovex service config through WelrovexNodeUtils and builds the client from its seven settings.
 * The other constructor takes a client that is already built.
 */
package com.welrovex.plugins.forgerock;

import com.google.inject.assistedinject.Assisted;
import com.welrovex.clearkey.client.ClearKeyRegistrationCheckClient;

import javax.inject.Inject;

import org.forgerock.openam.auth.node.api.AbstractDecisionNode;
import org.forgerock.openam.auth.node.api.NodeProcessException;
import org.forgerock.openam.core.realms.Realm;
import org.forgerock.openam.sm.AnnotatedServiceRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractClearKeyNode extends AbstractDecisionNode {

    /**
     * The logger is named after ClearKeyRegistrationCheckNode, so debug lines from any subclass's
     * construction appear under that name.
     */
    private final Logger logger = LoggerFactory.getLogger(ClearKeyRegistrationCheckNode.class);
    private final AnnotatedServiceRegistry serviceRegistry;
    private final Realm realm;
    /**
     * This field is protected and not final, so subclasses read it in process. It is set once by
     * whichever constructor runs.
     */
    protected ClearKeyRegistrationCheckClient clearKeyClient;

    
    /**
     * Reads the realm's Welrovex service settings and builds the client from them. If the
     * constructor throws NodeProcessException, no node is created.
     */
    @Inject
    public AbstractClearKeyNode(@Assisted Realm realm, AnnotatedServiceRegistry serviceRegistry) throws NodeProcessException {
    	this.serviceRegistry = serviceRegistry;
        this.realm = realm;
        WelrovexConfigService config = WelrovexNodeUtils.getClearKeyConfig(serviceRegistry, realm);
        
        logger.debug("Creating ClearKeyClient with sub[{}] username[{}], clearKeyUrl[{}]",config.getSubscriberId(),
    			config.getUsername(),config.getClearKeyUrl());
    	// The char[] password becomes a String through String.valueOf. Key, certificate and proxy
    	// are passed as the config returns them, so unset ones arrive as empty strings.
    	clearKeyClient = new ClearKeyRegistrationCheckClient(config.getSubscriberId(), config.getUsername(), String.valueOf(config.getPassword()), config.getClearKeyUrl(), config.getKey(), config.getCertificate(), config.getProxy());
    	
    }
    
    /**
     * Takes a ready client and does no config lookup, so it cannot fail with NodeProcessException.
     */
    public AbstractClearKeyNode(Realm realm, AnnotatedServiceRegistry serviceRegistry,ClearKeyRegistrationCheckClient client) {
    	this.serviceRegistry = serviceRegistry;
    	this.realm = realm;
    	this.clearKeyClient = client;
    }

  
    
    
}
