package ru.ralvovia.keycloak.modules.esia.jcp;

import org.keycloak.broker.oidc.OAuth2IdentityProviderConfig;
import org.keycloak.models.IdentityProviderModel;

/**
 * Settings of the ESIA provider: the endpoints are built from the host, as EsiaApi builds its URLs.
 */
public class EsiaIdentityProviderConfig extends OAuth2IdentityProviderConfig {

    public EsiaIdentityProviderConfig(IdentityProviderModel model) {
        super(model);
    }

    public EsiaIdentityProviderConfig() {
        super();
    }

    public String getHost() {
        return getConfig().get("host");
    }

    @Override
    public String getAuthorizationUrl() {
        return "https://" + getHost() + "/aas/oauth2/ac";
    }

    @Override
    public String getTokenUrl() {
        return "https://" + getHost() + "/aas/oauth2/te";
    }
}
