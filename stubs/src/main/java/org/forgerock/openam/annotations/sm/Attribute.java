// Stand-in for AM's Attribute annotation: marks a getter of a settings interface as an attribute.
package org.forgerock.openam.annotations.sm;

public @interface Attribute {
    int order();
}
