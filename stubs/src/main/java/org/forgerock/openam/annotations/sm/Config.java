// Stand-in for AM's Config annotation: marks an interface as a service's settings.
package org.forgerock.openam.annotations.sm;

public @interface Config {
    Scope scope();

    enum Scope {
        REALM
    }
}
