/*
 * Node that runs a ClearKey fraud check for the user under a configurable ruleset and routes on
 * the verdict. process reads username, client IP and clearKeyBlackBox, then calls fraudCheck with
 * the Config ruleset name. It stores result, reason and mlValue1 in shared state and routes to A,
 * R, D or ERROR. The client is built from realm config by the injected constructor, or passed in
 * with the Config.
 */
package com.welrovex.plugins.forgerock;

import com.google.common.collect.ImmutableList;
import com.google.inject.assistedinject.Assisted;
import com.welrovex.clearkey.client.ClearKeyRegistrationCheckClient;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.forgerock.json.JsonValue;
import org.forgerock.openam.annotations.sm.Attribute;
import org.forgerock.openam.auth.node.api.Action;
import org.forgerock.openam.auth.node.api.Node;
import org.forgerock.openam.auth.node.api.NodeProcessException;
import org.forgerock.openam.auth.node.api.TreeContext;
import org.forgerock.openam.core.realms.Realm;
import org.forgerock.openam.sm.AnnotatedServiceRegistry;
import org.forgerock.util.i18n.PreferredLocales;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Node.Metadata(outcomeProvider = FraudCheckNode.OutcomeProvider.class, configClass = FraudCheckNode.Config.class)
public class FraudCheckNode implements Node {

	/**
	 * These ids must match the service's "result" values, because process routes on the result
	 * as-is (any other to ERROR).
	 */
	public static final String ALLOW_OUTCOME_ID = "A";
	public static final String REVIEW_OUTCOME_ID = "R";
	public static final String DENY_OUTCOME_ID = "D";
	/**
	 * Reached both for unrecognised results and for thrown errors. After an exception, result may
	 * be absent from shared state, while for an unknown verdict the raw value is there.
	 */
	public static final String ERROR_OUTCOME_ID = "ERROR";

	/**
	 * Holds the single node setting, the ruleset name, which defaults to login and is passed
	 * verbatim to fraudCheck.
	 */
	public interface Config {
		@Attribute(order = 100)
		default String getRulesetName() {
			return "login";
		}

	}

	/**
	 * Four outcomes with fixed English labels, in the order Allow, Review, Deny, Error.
	 */
	public static final class OutcomeProvider implements org.forgerock.openam.auth.node.api.OutcomeProvider {
		@Override
		public List<Outcome> getOutcomes(PreferredLocales locales, JsonValue nodeAttributes) {
			return ImmutableList.of(new Outcome(ALLOW_OUTCOME_ID, "Allow"), new Outcome(REVIEW_OUTCOME_ID, "Review"),
					new Outcome(DENY_OUTCOME_ID, "Deny"), new Outcome(ERROR_OUTCOME_ID, "Error"));
		}
	}

	private final Logger logger = LoggerFactory.getLogger(FraudCheckNode.class);
	/**
	 * Set by both constructors and read only in process.
	 */
	private Config config;
	protected final AnnotatedServiceRegistry serviceRegistry;
	protected final Realm realm;
	protected ClearKeyRegistrationCheckClient clearKeyClient;

	/**
	 * The platform supplies both realm and Config as assisted values. Config carries this node
	 * instance's ruleset setting.
	 */
	@Inject
	public FraudCheckNode(@Assisted Realm realm, AnnotatedServiceRegistry serviceRegistry, @Assisted Config config)
			throws NodeProcessException {
		this.serviceRegistry = serviceRegistry;
		this.realm = realm;
		this.config = config;
		WelrovexConfigService serviceConfig = WelrovexNodeUtils.getClearKeyConfig(serviceRegistry, realm);
		clearKeyClient = new ClearKeyRegistrationCheckClient(serviceConfig.getSubscriberId(),
				serviceConfig.getUsername(), String.valueOf(serviceConfig.getPassword()),
				serviceConfig.getClearKeyUrl(), serviceConfig.getKey(), serviceConfig.getCertificate(),
				serviceConfig.getProxy());

	}

	/**
	 * Takes a ready client and Config, with no config lookup and no checked exception.
	 */
	public FraudCheckNode(Realm realm, AnnotatedServiceRegistry serviceRegistry, ClearKeyRegistrationCheckClient client,
			Config config) {
		this.serviceRegistry = serviceRegistry;
		this.realm = realm;
		clearKeyClient = client;
		this.config = config;

	}

	@Override
	public Action process(TreeContext context) {

		try {
			String accountCode = context.sharedState.get("username").asString();
			String ipAddress = context.request.clientIp;
			String blackbox = context.sharedState.get("clearKeyBlackBox").asString();

			logger.debug("processing with accountCode[{}] ipAddress[{}] blackbox[{}]", accountCode, ipAddress,
					blackbox);
			// If Config is null this throws NullPointerException, which the catch turns into the
			// ERROR outcome.
			String rulesetName = config.getRulesetName();

			Map<String, String> check = clearKeyClient.fraudCheck(accountCode, ipAddress, blackbox, rulesetName);
			logger.debug("Fraud Check returned: " + check);

			// These values are stored before routing, so even an ERROR route for an unknown
			// verdict leaves the raw result visible to later nodes.
			context.sharedState.put("result", check.get("result"));
			context.sharedState.put("reason", check.get("reason"));
			context.sharedState.put("mlValue1", check.get("mlValue1"));
			// The result string is used directly as the outcome id. Any value other than A, R or D
			// goes to ERROR.
			String result = check.get("result");
			// For example, R routes to Review and X routes to ERROR. A missing result is null,
			// which contains rejects without throwing, so it also goes to ERROR.
			return Action.goTo(ImmutableList.of(ALLOW_OUTCOME_ID, REVIEW_OUTCOME_ID, DENY_OUTCOME_ID).contains(result)
					? result : ERROR_OUTCOME_ID).replaceSharedState(context.sharedState).build();

		} catch (Throwable t) {
			// Logs the error and falls through to the ERROR return below.
			logger.error("Error encountered processing Fraud Check node: " + t.getMessage(), t);
		}
		// Reached only from the catch, since every path through the try returns.
		return Action.goTo(ERROR_OUTCOME_ID).replaceSharedState(context.sharedState).build();
	}
}
