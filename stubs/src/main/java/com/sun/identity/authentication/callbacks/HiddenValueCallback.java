// Stand-in for AM's HiddenValueCallback.
package com.sun.identity.authentication.callbacks;

import javax.security.auth.callback.Callback;

/**
 * A hidden field of the login page, filled by the page's script.
 */
public class HiddenValueCallback implements Callback {

    private final String id;
    private String value;

    public HiddenValueCallback(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
