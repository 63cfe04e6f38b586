package ru.ralvovia.keycloak.modules.oidc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ServiceLoader;
import java.util.stream.StreamSupport;

import org.keycloak.broker.oidc.OIDCIdentityProvider;
import org.keycloak.broker.provider.IdentityProviderFactory;
import org.keycloak.models.IdentityProviderModel;
import org.junit.jupiter.api.Test;

class SUDIRIdentityProviderFactoryTest {

    @Test
    void factoryIsFoundAndRunsSudirConfig() {
        IdentityProviderFactory<?> factory = StreamSupport
                .stream(ServiceLoader.load(IdentityProviderFactory.class).spliterator(), false)
                .filter(f -> "sudir-oidc".equals(f.getId()))
                .findFirst().orElseThrow();
        IdentityProviderModel model = new IdentityProviderModel();
        model.getConfig().put("authorizationUrl", "http://localhost:8080/realms/sudir/protocol/openid-connect/auth");

        OIDCIdentityProvider provider = (OIDCIdentityProvider) factory.create(null, model);

        SUDIRIdentityProviderConfig config = (SUDIRIdentityProviderConfig) provider.getConfig();
        assertEquals("http://localhost:8080/realms/sudir/protocol/openid-connect/auth", config.getAuthorizationUrl());
    }
}
