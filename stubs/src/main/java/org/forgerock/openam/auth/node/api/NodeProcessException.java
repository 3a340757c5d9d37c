// Stand-in for AM's NodeProcessException: a node could not be created or could not go on.
package org.forgerock.openam.auth.node.api;

public class NodeProcessException extends Exception {

    public NodeProcessException(String message) {
        super(message);
    }
}
