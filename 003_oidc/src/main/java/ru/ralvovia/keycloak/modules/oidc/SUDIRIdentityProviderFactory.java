package ru.ralvovia.keycloak.modules.oidc;

import org.keycloak.broker.oidc.OIDCIdentityProvider;
import org.keycloak.broker.oidc.OIDCIdentityProviderFactory;
import org.keycloak.models.IdentityProviderModel;
import org.keycloak.models.KeycloakSession;

/**
 * Creates OIDC providers that run on {@link SUDIRIdentityProviderConfig}; the id keeps "oidc" so the
 * admin console shows the OIDC settings.
 */
public class SUDIRIdentityProviderFactory extends OIDCIdentityProviderFactory {

    public static final String PROVIDER_ID = "sudir-oidc";

    @Override
    public String getName() {
        return "SUDIR";
    }

    @Override
    public OIDCIdentityProvider create(KeycloakSession session, IdentityProviderModel model) {
        return new OIDCIdentityProvider(session, new SUDIRIdentityProviderConfig(model));
    }

    @Override
    public SUDIRIdentityProviderConfig createConfig() {
        return new SUDIRIdentityProviderConfig();
    }

    @Override
    public String getId() {
        return PROVIDER_ID;
    }
}
