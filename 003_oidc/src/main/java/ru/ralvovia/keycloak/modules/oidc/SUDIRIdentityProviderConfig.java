/*
 * Typed OpenID Connect identity provider configuration that adds no settings, passing construction
 * straight to Keycloak's parent class.
 */
package ru.ralvovia.keycloak.modules.oidc;

import org.keycloak.broker.oidc.OIDCIdentityProviderConfig;
import org.keycloak.models.IdentityProviderModel;

public class SUDIRIdentityProviderConfig extends OIDCIdentityProviderConfig {

    /**
     * Wraps an existing provider model.
     */
    public SUDIRIdentityProviderConfig(IdentityProviderModel model) {
        super(model);
    }

    /**
     * Starts with empty settings.
     */
    public SUDIRIdentityProviderConfig() {
        super();
    }
}
