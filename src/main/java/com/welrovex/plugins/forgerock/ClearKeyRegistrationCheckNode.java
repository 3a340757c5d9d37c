/*
 * Decision node that asks ClearKey whether the current device matches the user's pairing. It reads
 * username, client IP and clearKeyBlackBox, calls registrationCheck, and stores deviceType,
 * matchStatus and measureOfChange in shared state. It routes to true only when matchStatus is
 * exactly MATCH, and to false for any other value, including a missing one. Any Throwable routes
 * to ERROR. The client comes from AbstractClearKeyNode.
 */
package com.welrovex.plugins.forgerock;

import com.google.common.collect.ImmutableList;
import com.google.inject.assistedinject.Assisted;
import com.welrovex.clearkey.client.ClearKeyRegistrationCheckClient;

import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.inject.Inject;

import org.forgerock.json.JsonValue;
import org.forgerock.openam.auth.node.api.AbstractDecisionNode;
import org.forgerock.openam.auth.node.api.Action;
import org.forgerock.openam.auth.node.api.Node;
import org.forgerock.openam.auth.node.api.NodeProcessException;
import org.forgerock.openam.auth.node.api.TreeContext;
import org.forgerock.openam.core.realms.Realm;
import org.forgerock.openam.sm.AnnotatedServiceRegistry;
import org.forgerock.util.i18n.PreferredLocales;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Node.Metadata(outcomeProvider = ClearKeyRegistrationCheckNode.OutcomeProvider.class, configClass = ClearKeyRegistrationCheckNode.Config.class)
public class ClearKeyRegistrationCheckNode extends AbstractClearKeyNode {
	/**
	 * Shared by the outcome provider and the catch in process, so the two must keep the same
	 * string.
	 */
	public static final String ERROR_OUTCOME_ID = "ERROR";

	public ClearKeyRegistrationCheckNode(Realm realm, AnnotatedServiceRegistry serviceRegistry,
			ClearKeyRegistrationCheckClient client) {
		super(realm, serviceRegistry, client);
	}

	public interface Config {
	}

	/**
	 * Declares three outcomes. The true and false labels come from the amAuthTrees bundle, loaded
	 * with AbstractDecisionNode's class loader. The error label is a fixed English string.
	 */
	public static final class OutcomeProvider implements org.forgerock.openam.auth.node.api.OutcomeProvider {
		@Override
		public List<Outcome> getOutcomes(PreferredLocales locales, JsonValue nodeAttributes) {
			ResourceBundle bundle = locales.getBundleInPreferredLocale("amAuthTrees",
					AbstractDecisionNode.OutcomeProvider.class.getClassLoader());
			// The ids true and false are the ones AbstractDecisionNode.goTo(boolean) selects,
			// which is how process reaches them.
			return ImmutableList.of(new Outcome("true", bundle.getString("trueOutcome")),
					new Outcome("false", bundle.getString("falseOutcome")),
					new Outcome(ERROR_OUTCOME_ID, "Error"));
		}
	}

	private final Logger logger = LoggerFactory.getLogger(ClearKeyRegistrationCheckNode.class);

	@Inject
	public ClearKeyRegistrationCheckNode(@Assisted Realm realm, AnnotatedServiceRegistry serviceRegistry)
			throws NodeProcessException {
		// Delegates client creation to the base constructor. A config lookup failure there stops
		// the node being built.
		super(realm, serviceRegistry);
	}

	@Override
	public Action process(TreeContext context) {

		try {
			logger.debug("Registration Check entered: ");
			String accountCode = context.sharedState.get("username").asString();
			logger.debug("Registration Check accountcode " + accountCode);
			String ipAddress = context.request.clientIp;
			logger.debug("Registration Check ipAddress: " + ipAddress);
			String blackbox = context.sharedState.get("clearKeyBlackBox").asString();

			logger.debug("processing with accountCode[{}}], ipAddress[{}], blackbox[{}]", accountCode, ipAddress,
					blackbox);
			Map<String, String> check = clearKeyClient.registrationCheck(accountCode, ipAddress, blackbox);
			logger.debug("Registration Check returned: " + check);
			// Values are stored before routing, so later nodes see them on both the true and false
			// paths.
			context.sharedState.put("deviceType", check.get("deviceType"));
			context.sharedState.put("matchStatus", check.get("matchStatus"));
			context.sharedState.put("measureOfChange", check.get("measureOfChange"));
			// "MATCH".equals avoids a null check. For example, a reply without matchStatus gives
			// null, equals returns false, and the tree takes false rather than ERROR.
			return goTo("MATCH".equals(check.get("matchStatus"))).replaceSharedState(context.sharedState).build();

		} catch (Throwable t) {
			logger.error("Error callng RegistrationCheck: " + t.getMessage(), t);
			// Shared state is passed on with any puts that ran before the failure.
			return Action.goTo(ERROR_OUTCOME_ID).replaceSharedState(context.sharedState).build();
		}

	}

}
