// Stand-in for AM's Password annotation: marks an attribute as a password, served as char[].
package org.forgerock.openam.sm.annotations.adapters;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Password {
}
