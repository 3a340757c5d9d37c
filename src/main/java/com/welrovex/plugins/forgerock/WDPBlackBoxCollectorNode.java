package com.welrovex.plugins.forgerock;

import com.sun.identity.authentication.callbacks.HiddenValueCallback;

import java.util.Optional;

import javax.inject.Inject;

import org.forgerock.openam.auth.node.api.Action;
import org.forgerock.openam.auth.node.api.Node;
import org.forgerock.openam.auth.node.api.SingleOutcomeNode;
import org.forgerock.openam.auth.node.api.TreeContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks the login page for the device's black box with a hidden field, and puts the answer into
 * shared state "clearKeyBlackBox" for the ClearKey and fraud nodes. An empty answer asks again.
 */
@Node.Metadata(outcomeProvider  = SingleOutcomeNode.OutcomeProvider.class,
configClass      = WDPBlackBoxCollectorNode.Config.class)
public class WDPBlackBoxCollectorNode extends SingleOutcomeNode {

    private static final String BLACK_BOX = "clearKeyBlackBox";
    private final Logger logger = LoggerFactory.getLogger(WDPBlackBoxCollectorNode.class);

    public interface Config {

    }

    @Inject
    public WDPBlackBoxCollectorNode() {
    }

    @Override
    public Action process(TreeContext context) {
        Optional<String> blackbox = context.getCallback(HiddenValueCallback.class).map(HiddenValueCallback::getValue)
                .filter(value -> !value.isEmpty());
        if (blackbox.isEmpty()) {
            logger.debug("asking for the black box");
            return Action.send(new HiddenValueCallback(BLACK_BOX)).build();
        }
        context.sharedState.put(BLACK_BOX, blackbox.get());
        return goToNext().replaceSharedState(context.sharedState).build();
    }
}
