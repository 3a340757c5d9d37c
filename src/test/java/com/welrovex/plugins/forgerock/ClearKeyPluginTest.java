/*
 * Builds an AmHost over realm settings and a ClearKey stub server on a free loopback port, then
 * drives the nodes through it as a login would, with shared state holding a username and black
 * box, a client IP, and callbacks fed back in. The settings object is static and the host reads it
 * each time it creates a node, so a property set by one test is seen by nodes created later. The
 * stub server keeps its pairings across tests, so each test uses its own username to keep its
 * pairing apart from the others.
 */
package com.welrovex.plugins.forgerock;

import static org.forgerock.json.JsonValue.field;
import static org.forgerock.json.JsonValue.json;
import static org.forgerock.json.JsonValue.object;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.identity.authentication.callbacks.HiddenValueCallback;
import com.welrovex.clearkey.client.ClearKeyRegistrationCheckClient;
import com.welrovex.clearkey.stub.ClearKeyStubServer;
import com.welrovex.host.AmHost;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.forgerock.openam.auth.node.api.Action;
import org.forgerock.openam.auth.node.api.Node;
import org.forgerock.openam.auth.node.api.NodeProcessException;
import org.forgerock.openam.auth.node.api.TreeContext;
import org.forgerock.openam.core.realms.Realm;
import org.forgerock.openam.sm.AnnotatedServiceRegistry;
import org.forgerock.util.i18n.PreferredLocales;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the plugin as the host example joins it, against the ClearKey stand-in on a free port.
 */
public class ClearKeyPluginTest {

    private static final Properties settings = new Properties();
    private static AmHost host;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the stub take a free port; its subscriber id, username, password and single
        // ruleset login are what the alpha settings must match.
        int port = ClearKeyStubServer.start(0, "1001", "plugin", "secret", Set.of("login")).getAddress().getPort();
        for (String realm : List.of("alpha", "beta")) {
            settings.setProperty(realm + ".subscriberId", "1001");
            settings.setProperty(realm + ".username", "plugin");
            // beta differs from alpha only by its password, so the stub answers beta calls with
            // 401, which is how the ERROR outcomes are reached below.
            settings.setProperty(realm + ".password", realm.equals("alpha") ? "secret" : "wrong");
            settings.setProperty(realm + ".clearKeyUrl", "http://127.0.0.1:" + port);
        }
        // Building the host installs and starts every plugin that ServiceLoader finds, which the
        // first test relies on.
        host = new AmHost(settings);
    }

    private static Action run(String node, String realm, String username, String blackbox) throws Exception {
        return host.create(node, new Realm(realm)).process(new TreeContext(json(object(field("username", username),
                field("clearKeyBlackBox", blackbox))), new TreeContext.Request("192.0.2.7"), List.of()));
    }

    @Test
    public void pluginInstallsAndStartsServiceAndNodes() {
        // Exactly these five node classes must be registered, so a node that the plugin adds or
        // drops makes this fail.
        assertEquals(Set.of(ClearKeyRegistrationCheckNode.class, ClearKeyRegisterNode.class,
                ClearKeyResetPairingNode.class, WDPBlackBoxCollectorNode.class, FraudCheckNode.class),
                host.pluginTools.registeredNodes());
        assertTrue(host.pluginTools.isStarted(WelrovexConfigService.class));
    }

    @Test
    public void realmSettingsFillInDefaultsAndAreNeededForNodes() throws Exception {
        WelrovexConfigService config = WelrovexNodeUtils.getClearKeyConfig(
                new AnnotatedServiceRegistry(host.pluginTools, settings), new Realm("alpha"));
        assertEquals("secret", String.valueOf(config.getPassword()));
        // alpha sets no proxy, yet the proxy comes back as an empty string, not null.
        assertEquals("", config.getProxy());
        // gamma has no settings, so creation fails; the NodeProcessException arrives unwrapped
        // because AmHost.create rethrows the constructor's cause.
        NodeProcessException none = assertThrows(NodeProcessException.class,
                () -> host.create("FraudCheckNode", new Realm("gamma")));
        assertTrue(none.getMessage().contains("gamma"));
    }

    @Test
    public void collectorAsksUntilItHasTheBlackBox() throws Exception {
        Node collector = host.create("WDPBlackBoxCollectorNode", new Realm("alpha"));
        // With no callbacks yet, the node must answer by sending its hidden callback.
        Action action = collector.process(new TreeContext(json(object()), null, List.of()));
        // The empty answer must bring the same callback back, checked by the id assertion on the
        // second pass; only iphone:a1 lets the node go on.
        for (String answer : List.of("", "iphone:a1")) {
            assertEquals("clearKeyBlackBox", ((HiddenValueCallback) action.callbacks.get(0)).getId());
            ((HiddenValueCallback) action.callbacks.get(0)).setValue(answer);
            action = collector.process(new TreeContext(json(object()), null, action.callbacks));
        }
        assertEquals("iphone:a1", action.sharedState.get("clearKeyBlackBox").asString());
    }

    @Test
    public void registerHandsDeviceTypeAndTransactionIdOn() throws Exception {
        Action register = run("ClearKeyRegisterNode", "alpha", "bea", "android:b1");
        assertEquals("android", register.sharedState.get("deviceType").asString());
        // 36 characters is the text length of a UUID, which the stub returns as transactionId.
        assertEquals(36, register.sharedState.get("transactionId").asString().length());
    }

    @Test
    public void registrationCheckMatchesOnlyThePairedDevice() throws Exception {
        run("ClearKeyRegisterNode", "alpha", "cid", "iphone:c1");
        Action same = run("ClearKeyRegistrationCheckNode", "alpha", "cid", "iphone:c1");
        assertEquals("true", same.outcome);
        assertEquals("MATCH", same.sharedState.get("matchStatus").asString());
        Action other = run("ClearKeyRegistrationCheckNode", "alpha", "cid", "iphone:c2");
        assertEquals("false", other.outcome);
        // The stub's change figure: iphone:c1 and iphone:c2 are 9 characters with 1 differing, so
        // (100 * 1 + 9 - 1) / 9 = 12, the percentage rounded up.
        assertEquals("12", other.sharedState.get("measureOfChange").asString());
        assertEquals("ERROR", run("ClearKeyRegistrationCheckNode", "beta", "cid", "iphone:c1").outcome);
        assertEquals("True", new ClearKeyRegistrationCheckNode.OutcomeProvider()
                .getOutcomes(new PreferredLocales(), json(object())).get(0).displayName);
    }

    @Test
    public void resetPairingUnpairsTheDevice() throws Exception {
        run("ClearKeyRegisterNode", "alpha", "dan", "iphone:d1");
        // After the reset the stub holds no pairing for dan, so the same device no longer matches.
        run("ClearKeyResetPairingNode", "alpha", "dan", "iphone:d1");
        assertEquals("false", run("ClearKeyRegistrationCheckNode", "alpha", "dan", "iphone:d1").outcome);
    }

    @Test
    public void fraudCheckRoutesByResult() throws Exception {
        // eve has nothing paired yet, so the stub's verdict is R.
        assertEquals("R", run("FraudCheckNode", "alpha", "eve", "ipad:e1").outcome);
        run("ClearKeyRegisterNode", "alpha", "eve", "ipad:e1");
        assertEquals("A", run("FraudCheckNode", "alpha", "eve", "ipad:e1").outcome);
        Action other = run("FraudCheckNode", "alpha", "eve", "ipad:e2");
        assertEquals("D", other.outcome);
        // ipad:e1 and ipad:e2 are 7 characters with 1 differing, so (100 + 6) / 7 = 15.
        assertEquals("15", other.sharedState.get("mlValue1").asString());
        assertEquals("ERROR", run("FraudCheckNode", "beta", "eve", "ipad:e1").outcome);
        // The stub knows only the login ruleset, so payment makes it answer 400; the property
        // stays set for every FraudCheckNode created afterwards in this class.
        settings.setProperty("FraudCheckNode.rulesetName", "payment");
        assertEquals("ERROR", run("FraudCheckNode", "alpha", "eve", "ipad:e1").outcome);
        // A client whose fraudCheck gives an empty map, with no result field at all, must also
        // lead to ERROR; the override means no request reaches the server.
        ClearKeyRegistrationCheckClient noResult = new ClearKeyRegistrationCheckClient("1001", "plugin", "secret",
                settings.getProperty("alpha.clearKeyUrl"), "", "", "") {
            @Override
            public Map<String, String> fraudCheck(String account, String ip, String blackbox, String ruleset) {
                return Map.of();
            }
        };
        assertEquals("ERROR", new FraudCheckNode(null, null, noResult, new FraudCheckNode.Config() {}).process(
                new TreeContext(json(object(field("username", "eve"))), new TreeContext.Request(""), List.of())).outcome);
    }
}
