package ru.ralvovia.keycloak.modules.esia.jcp;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import org.keycloak.broker.oidc.AbstractOAuth2IdentityProvider;
import org.keycloak.broker.oidc.OIDCIdentityProvider;
import org.keycloak.broker.provider.BrokeredIdentityContext;
import org.keycloak.jose.jws.JWSInput;
import org.keycloak.jose.jws.JWSInputException;
import org.keycloak.models.KeycloakSession;

/**
 * Вход через ЕСИА: профиль подписчика из маркера доступа читается через {@link EsiaApi}.
 */
public class EsiaIdentityProvider extends AbstractOAuth2IdentityProvider<EsiaIdentityProviderConfig> {

    private static final String SBJ_ID_CLAIM = "urn:esia:sbj_id";

    public EsiaIdentityProvider(KeycloakSession aSession, EsiaIdentityProviderConfig aConfig) {
        super(aSession, aConfig);
    }

    @Override
    protected String getDefaultScopes() {
        return "openid";
    }

    @Override
    protected BrokeredIdentityContext doGetFederatedIdentity(String accessToken) {
        String sbjID;
        try {
            sbjID = getJsonProperty(new JWSInput(accessToken).readJsonContent(JsonNode.class), SBJ_ID_CLAIM);
        } catch (JWSInputException e) {
            throw new EsiaException("Access token is not a JWT: " + e.getMessage());
        }
        if (sbjID == null) {
            throw new EsiaException("Access token has no " + SBJ_ID_CLAIM + " claim");
        }
        try {
            JsonNode profile = new EsiaApi(session, accessToken, getConfig()).profile(sbjID);
            BrokeredIdentityContext context = EsiaUtils.toBrokeredIdentityContext(profile);
            context.getContextData().put(OIDCIdentityProvider.USER_INFO, profile);
            context.setIdpConfig(getConfig());
            context.setIdp(this);
            return context;
        } catch (IOException e) {
            throw new EsiaException("Could not fetch ESIA profile: " + e.getMessage());
        }
    }
}
