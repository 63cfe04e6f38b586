package ru.ralvovia.keycloak.modules.esia.jcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpVersion;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.jupiter.api.Test;
import org.keycloak.broker.oidc.OIDCIdentityProvider;
import org.keycloak.broker.provider.BrokeredIdentityContext;
import org.keycloak.connections.httpclient.HttpClientProvider;
import org.keycloak.models.IdentityProviderModel;
import org.keycloak.models.KeycloakSession;

class EsiaIdentityProviderTest {
    private static final String PRNS = "https://esia.test/rs/prns/1000";
    private static final Map<String, String> PAGES = Map.of(
            PRNS + "?embed=(contacts)", "{'snils':'111','contacts':{'elements':['" + PRNS + "/ctts/0']}}",
            PRNS, "{'snils':'111'}",
            PRNS + "/ctts/0", "{'type':'MBT','value':'+7 900 123-45-67'}",
            PRNS + "/addrs", "{'elements':['" + PRNS + "/addrs/0']}",
            PRNS + "/addrs/0", "{'type':'PLV','zipCode':'125009'}",
            PRNS + "/docs", "{'elements':['" + PRNS + "/docs/0']}",
            PRNS + "/docs/0", "{'series':'4510'}");

    private static class Response extends BasicHttpResponse implements CloseableHttpResponse {
        Response(String json) {
            super(HttpVersion.HTTP_1_1, 200, "OK");
            setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        }

        @Override
        public void close() {
        }
    }

    private final List<String> requested = new ArrayList<>();

    private EsiaIdentityProvider provider(String scope) throws IOException {
        CloseableHttpClient client = mock(CloseableHttpClient.class);
        when(client.execute(any(HttpUriRequest.class))).thenAnswer(call -> {
            String url = call.getArgument(0, HttpUriRequest.class).getURI().toString();
            requested.add(url);
            return new Response(PAGES.get(url).replace('\'', '"'));
        });
        HttpClientProvider http = mock(HttpClientProvider.class);
        when(http.getHttpClient()).thenReturn(client);
        KeycloakSession session = mock(KeycloakSession.class);
        when(session.getProvider(HttpClientProvider.class)).thenReturn(http);

        IdentityProviderModel model = new IdentityProviderModel();
        model.setAlias("esia");
        model.getConfig().put("host", "esia.test");
        model.getConfig().put("defaultScope", scope);
        return new EsiaIdentityProviderFactory().create(session, model);
    }

    private static String tokenResponse(String payload) {
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String token = base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".";
        return "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\"}";
    }

    @Test
    void loginBuildsIdentityFromFetchedProfile() throws IOException {
        BrokeredIdentityContext context = provider("openid contacts addresses id_doc")
                .getFederatedIdentity(tokenResponse("{\"urn:esia:sbj_id\":\"1000\"}"));

        assertEquals("1000", context.getId());
        assertEquals("79001234567", context.getUsername());
        assertEquals("125009", context.getUserAttribute("esia_PLV_zipCode"));
        assertEquals("4510", context.getUserAttribute("esia_series"));
        assertEquals("esia", context.getIdpConfig().getAlias());
        assertEquals("111", ((JsonNode) context.getContextData().get(OIDCIdentityProvider.USER_INFO)).get("snils").asText());
    }

    @Test
    void scopeWithoutContactsAsksForNoEmbed() throws IOException {
        BrokeredIdentityContext context = provider("openid").getFederatedIdentity(tokenResponse("{\"urn:esia:sbj_id\":\"1000\"}"));

        assertEquals(List.of(PRNS), requested);
        assertEquals("111", context.getUsername());
    }

    @Test
    void tokenWithoutSubjectFails() throws IOException {
        EsiaIdentityProvider provider = provider("openid");
        assertThrows(EsiaException.class, () -> provider.getFederatedIdentity(tokenResponse("{\"sub\":\"1000\"}")));
    }
}
