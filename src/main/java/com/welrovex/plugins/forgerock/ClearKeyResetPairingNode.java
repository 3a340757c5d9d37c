/*
 * Single-outcome node that asks ClearKey to reset the device pairing for the username in shared
 * state. Unlike the other nodes it keeps no client field. Each process call reads the realm
 * config, builds a new client and calls resetPairing, and the reply is only logged. Failures are
 * logged and swallowed, and the node always goes to its single outcome.
 */
package com.welrovex.plugins.forgerock;

import com.google.inject.assistedinject.Assisted;
import com.welrovex.clearkey.client.ClearKeyRegistrationCheckClient;

import java.util.Map;

import javax.inject.Inject;

import org.forgerock.openam.auth.node.api.Action;
import org.forgerock.openam.auth.node.api.Node;
import org.forgerock.openam.auth.node.api.NodeProcessException;
import org.forgerock.openam.auth.node.api.SingleOutcomeNode;
import org.forgerock.openam.auth.node.api.TreeContext;
import org.forgerock.openam.core.realms.Realm;
import org.forgerock.openam.sm.AnnotatedServiceRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Node.Metadata(outcomeProvider  = SingleOutcomeNode.OutcomeProvider.class,
configClass      = ClearKeyResetPairingNode.Config.class)
public class ClearKeyResetPairingNode extends SingleOutcomeNode {

    private final Logger logger = LoggerFactory.getLogger(ClearKeyResetPairingNode.class);
    private final Realm realm;
    /**
     * Package-private and not final, but assigned only in the constructor.
     */
    AnnotatedServiceRegistry serviceRegistry;

    public interface Config {
    	
    }

    
    @Inject
    public ClearKeyResetPairingNode(@Assisted Realm realm, AnnotatedServiceRegistry serviceRegistry) throws NodeProcessException {
   
        this.realm = realm;
        this.serviceRegistry = serviceRegistry;
    }

    @Override
    public Action process(TreeContext context) {

        try {   
        	// The client is built here from the realm config on each call
        	WelrovexConfigService config = WelrovexNodeUtils.getClearKeyConfig(serviceRegistry, realm);
            
        	String accountCode = context.sharedState.get("username").asString();
            logger.debug("processing with accountCode[{}]",accountCode);
         
            // Logs only the password's length. A null password would make .length throw
            // NullPointerException, which the catch below absorbs.
            logger.debug("Calling CK for subId[{}] username[{}] url[{}] and password length [{}]",
            		config.getSubscriberId(),
            		config.getUsername(),
            		config.getClearKeyUrl(),
            		config.getPassword().length);
          
            ClearKeyRegistrationCheckClient client = new ClearKeyRegistrationCheckClient(
            		config.getSubscriberId(), 
            		config.getUsername(), 
            		String.valueOf(config.getPassword()), 
            		config.getClearKeyUrl(), 
            		config.getKey(), 
            		config.getCertificate(), 
            		config.getProxy());
            
            // The reply is not copied into shared state. Later nodes see no trace of the reset.
            Map<String,String>  check = client.resetPairing(accountCode);
           logger.debug("ResetPairing returned: " + check);
        } catch (Throwable t) {
        	logger.error("Error calling register: " + t.getMessage(),t);
         }

        // This node never writes shared state, so the action is built without replacing it.
        return goToNext().build();
    }
    
   
    
}
