/*
 * Realm-scoped settings that each shown node reads, through WelrovexNodeUtils, to build its
 * ClearKey client. The order values set the attribute order. Every attribute except the password
 * has a default.
 */
package com.welrovex.plugins.forgerock;

import org.forgerock.openam.annotations.sm.Attribute;
import org.forgerock.openam.annotations.sm.Config;
import org.forgerock.openam.sm.annotations.adapters.Password;

@Config(scope  = Config.Scope.REALM)
public interface WelrovexConfigService {

    @Attribute(order = 100)

    default String getSubscriberId() {
        return "";
    }
    
    @Attribute(order = 200)

    default String getUsername() {
        return "";
    }
    
    @Attribute(order = 300)
    @Password
    char[] getPassword();

    @Attribute(order = 400)
    default String getClearKeyUrl() {
        // Defaults to the service's API base URL. The other string defaults are empty.
        return "https://api.welrovex.com";
    }

    
    @Attribute(order = 500)
    default String getKey() {
        return "";
    }
    
    @Attribute(order = 600)
    default String getCertificate() {
        return "";
    }

    @Attribute(order = 700)
    default String getProxy() {
        return "";
    }
  
}
