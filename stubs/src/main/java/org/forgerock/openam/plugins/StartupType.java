// Stand-in for AM's StartupType: how AM is starting.
package org.forgerock.openam.plugins;

public enum StartupType {
    FIRST_TIME
}
