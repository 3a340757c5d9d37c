// Stand-in for AM's Realm: a realm, known by its name.
package org.forgerock.openam.core.realms;

public final class Realm {

    private final String path;

    public Realm(String path) {
        this.path = path;
    }

    public String asPath() {
        return path;
    }
}
