// Stand-in for AM's PluginException: a plugin could not be installed, started or upgraded.
package org.forgerock.openam.plugins;

public class PluginException extends Exception {
}
