package ru.ralvovia.keycloak.modules.esia.jcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.keycloak.broker.oidc.OIDCIdentityProvider;
import org.keycloak.broker.provider.BrokeredIdentityContext;
import org.keycloak.models.IdentityProviderMapperModel;
import org.keycloak.models.IdentityProviderModel;
import org.keycloak.models.UserModel;

class EsiaUsernameTemplateMapperTest {
    private final EsiaUsernameTemplateMapper mapper = new EsiaUsernameTemplateMapper();
    private final UserModel user = mock(UserModel.class);

    private BrokeredIdentityContext login(String target) {
        return login(target, "Ivan");
    }

    private BrokeredIdentityContext login(String target, String firstName) {
        IdentityProviderModel idp = new IdentityProviderModel();
        idp.setAlias("esia");
        BrokeredIdentityContext context = new BrokeredIdentityContext("1000");
        context.setIdpConfig(idp);
        context.getContextData().put(OIDCIdentityProvider.USER_INFO, new ObjectMapper().createObjectNode().put("firstName", firstName));

        IdentityProviderMapperModel model = new IdentityProviderMapperModel();
        model.setConfig(new HashMap<>());
        model.getConfig().put("template", "${ALIAS}-${CLAIM.firstName | lowercase}.user");
        model.getConfig().put("target", target);
        mapper.preprocessFederatedIdentity(null, null, model, context);
        mapper.updateBrokeredUser(null, null, user, model, context);
        return context;
    }

    @Test
    void localTargetSetsModelUsernameAndRenamesUser() {
        BrokeredIdentityContext context = login("LOCAL");

        assertEquals("esia-ivan.user", context.getModelUsername());
        assertEquals("1000", context.getId());
        verify(user).setUsername("esia-ivan.user");
    }

    @Test
    void claimWithDollarAndBackslashIsCopiedLiterally() {
        assertEquals("esia-iv$1an\\.user", login("LOCAL", "Iv$1an\\").getModelUsername());
    }

    @Test
    void brokerIdTargetSetsBrokerIdAndLeavesUser() {
        BrokeredIdentityContext context = login("BROKER_ID");

        assertEquals("esia-ivan.user", context.getId());
        verifyNoInteractions(user);
    }
}
