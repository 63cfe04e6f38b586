package ru.ralvovia.keycloak.modules.esia.jcp;

import java.util.List;

import org.keycloak.broker.provider.AbstractIdentityProviderFactory;
import org.keycloak.models.IdentityProviderModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.provider.ProviderConfigProperty;
import org.keycloak.provider.ProviderConfigurationBuilder;

public class EsiaIdentityProviderFactory extends AbstractIdentityProviderFactory<EsiaIdentityProvider> {

    public static final String PROVIDER_ID = "esiajcp";

    @Override
    public String getName() {
        return "ESIA";
    }

    @Override
    public EsiaIdentityProvider create(KeycloakSession session, IdentityProviderModel model) {
        return new EsiaIdentityProvider(session, new EsiaIdentityProviderConfig(model));
    }

    @Override
    public EsiaIdentityProviderConfig createConfig() {
        return new EsiaIdentityProviderConfig();
    }

    @Override
    public String getId() {
        return PROVIDER_ID;
    }

    @Override
    public List<ProviderConfigProperty> getConfigProperties() {
        return ProviderConfigurationBuilder.create().property()
                .name("host").label("Host").helpText("ESIA host, for example esia.gosuslugi.ru.")
                .type(ProviderConfigProperty.STRING_TYPE).add().build();
    }
}
