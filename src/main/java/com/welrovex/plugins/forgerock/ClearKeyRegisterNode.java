/*
 * Single-outcome node that registers the user's device with ClearKey. It reads username and
 * clearKeyBlackBox from shared state and the client IP from the request, then calls register. It
 * copies deviceType and transactionId from the reply into shared state. Any failure is logged and
 * swallowed, so the tree always continues to the single outcome.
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
configClass      = ClearKeyRegisterNode.Config.class)
public class ClearKeyRegisterNode extends SingleOutcomeNode {

    private final Logger logger = LoggerFactory.getLogger(ClearKeyRegisterNode.class);
    private final AnnotatedServiceRegistry serviceRegistry;
    private final Realm realm;
    /**
     * Built from the realm config by the injected constructor, or supplied directly by the
     * three-argument constructor.
     */
    protected ClearKeyRegistrationCheckClient clearKeyClient;

    public interface Config {
    	
    }

    
    @Inject
    public ClearKeyRegisterNode(@Assisted Realm realm, AnnotatedServiceRegistry serviceRegistry) throws NodeProcessException {
   
        this.realm = realm;
        this.serviceRegistry = serviceRegistry;
        WelrovexConfigService config = WelrovexNodeUtils.getClearKeyConfig(serviceRegistry, realm);
    	clearKeyClient = new ClearKeyRegistrationCheckClient(config.getSubscriberId(), config.getUsername(), String.valueOf(config.getPassword()), config.getClearKeyUrl(), config.getKey(), config.getCertificate(), config.getProxy());
    }
    
    public ClearKeyRegisterNode(Realm realm, AnnotatedServiceRegistry serviceRegistry, ClearKeyRegistrationCheckClient clearKeyClient) throws NodeProcessException {
   
        this.realm = realm;
        this.serviceRegistry = serviceRegistry;
        this.clearKeyClient = clearKeyClient;
    }
    

    @Override
    public Action process(TreeContext context) {

        try {   
            // Both shared-state values come from earlier nodes in the tree. register receives
            // whatever they hold.
            String accountCode = context.sharedState.get("username").asString();
            String ipAddress = context.request.clientIp;
            String blackbox = context.sharedState.get("clearKeyBlackBox").asString();
            logger.debug("processing with accountCode[{}], ipAddress[{}], blackbox[{}]",accountCode,ipAddress,blackbox);
            Map<String,String>  check = clearKeyClient.register(accountCode, ipAddress, blackbox);
            logger.debug("Register returned: " + check);
            // Map.get returns null for a key the reply lacks, so a missing deviceType or
            // transactionId is stored as null rather than skipped.
            context.sharedState.put("deviceType", check.get("deviceType"));
            context.sharedState.put("transactionId", check.get("transactionId"));
         } catch (Throwable t) {
        	logger.error("Error calling register: " + t.getMessage(),t);
        }
  
        // Runs on both success and failure, returning the mutated shared state with the single
        // outcome.
        return goToNext().replaceSharedState(context.sharedState).build();
    }

    
}
