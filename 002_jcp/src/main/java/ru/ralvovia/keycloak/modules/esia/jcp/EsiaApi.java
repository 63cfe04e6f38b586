/*
 * Builds a subscriber profile from the ESIA REST service using a bearer access token. profile()
 * fetches the base record, then, for each scope named in the configured default scope, fetches the
 * addresses, contacts or documents and appends each one as a JSON array. getUsername() and
 * getContactByField() then read the contact array that profile() has just filled. Every request
 * goes through doGet(), which throws on a bad status, so one failed call aborts the whole profile.
 */
package ru.ralvovia.keycloak.modules.esia.jcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jboss.logging.Logger;
import org.keycloak.broker.provider.util.SimpleHttp;
import org.keycloak.models.KeycloakSession;

public final class EsiaApi {
    private static final Logger LOGGER = Logger.getLogger(EsiaApi.class);

    private final KeycloakSession session;
    private final String accessToken;
    private final EsiaIdentityProviderConfig config;

    public EsiaApi(KeycloakSession aSession, String aAccessToken, EsiaIdentityProviderConfig aConfig) {
        this.accessToken = aAccessToken;
        this.session = aSession;
        this.config = aConfig;
    }

    /**
     * Получение данных о подписчике в виде JSON.
     *
     * @param sbjID Ид подписчика
     * @return JSON профиль {@link JsonNode} со всеми вложениями.
     * @throws IOException ошибка HTTP запроса
     */
    public JsonNode profile(final String sbjID) throws IOException {
        List<String> embeds = new ArrayList<>();
        // The list always holds exactly one entry, either "contacts" or an empty string, so the
        // emptiness filter below never drops it.
        embeds.add(this.hasScope("contacts") ? "contacts" : "");

        // With the contacts scope the joined text is "contacts" and the result is
        // "?embed=(contacts)". Without it, the empty string is filtered out and the result is "".
        String embed = Optional.of(embeds).filter(e -> !e.isEmpty()).map(e -> String.join(", ", e))
                .map(e -> e.endsWith(", ") ? e.substring(0, e.lastIndexOf(",")) : e).filter(e -> !e.isEmpty())
                .map(e -> "?embed=(" + e + ")")
                .orElse("");

        final String profile = "https://" + config.getHost() + "/rs/prns/" + sbjID + embed;
        final String docs = "https://" + config.getHost() + "/rs/prns/" + sbjID + "/docs";
        final String addresses = "https://" + config.getHost() + "/rs/prns/" + sbjID + "/addrs";

        /*
         * Формируем ответ для дальнейшей обработки в платформе
         */

        LOGGER.infof("Profile URL: %s", profile);
        LOGGER.infof("Docs URL: %s", docs);
        LOGGER.infof("Embed : %s | %s | Scope %s", embeds, embed, config.getDefaultScope());
        // The profile response must be a JSON object, because the arrays and fields below are put
        // into it.
        ObjectNode node = (ObjectNode) doGet(profile).asJson();

        if (this.hasScope("addresses")) {
            ArrayNode addrs = node.putArray("addrs");
            // The addresses reply lists element URLs, and each address is fetched separately by
            // doGetElements.
            Optional
                    .of(doGet(addresses).asJson())
                    .map(this::doGetElements)
                    .orElse(Collections.emptyList())
                    .forEach(addrs::add);
        }

        if (this.hasScope("contacts")) {
            ArrayNode cts = node.putArray("cts");
            // This reads the "contacts" block embedded in the profile by the embed query. If it is
            // absent, the "cts" array stays empty.
            Optional
                    .of(node)
                    .map(e -> e.get("contacts"))
                    .map(this::doGetElements)
                    .orElse(Collections.emptyList())
                    .forEach(cts::add);
        }

        if (this.hasScope("id_doc")) {
            ArrayNode dcs = node.putArray("dcs");
            Optional
                    .of(doGet(docs).asJson())
                    .map(this::doGetElements)
                    .orElse(Collections.emptyList())
                    .forEach(dcs::add);
        }

        // This runs after "cts" is filled, since the username is taken from it.
        node.put("username", this.getUsername(node));
        node.put("sbjID", sbjID);
        return node;
    }

    /*
     * private methods
     */

    private String getUsername(JsonNode node) {
        // Only the digits of the mobile number are kept. The choice order is mobile, then email,
        // then "snils". Without the contacts scope both contacts are "", so "snils" is used.
        String mobile = getContactByField(node, "MBT").replaceAll("[^\\d]", "");
        String email = getContactByField(node, "EML");
        String snils = EsiaUtils.asText(node, "snils");

        if (EsiaUtils.notEmpty(mobile)) {
            return mobile;
        } else if (EsiaUtils.notEmpty(email)) {
            return email;
        } else {
            return snils;
        }
    }

    private SimpleHttp.Response doGet(String url) throws IOException {
        SimpleHttp.Response response = SimpleHttp.doGet(url, session).auth(accessToken).asResponse();

        int status = response.getStatus();
        // Only a status from 200 to 298 passes. Any other status throws with the response body in
        // the message.
        if (IntStream.range(200, 299).noneMatch(e -> e == status)) {
            throw new RuntimeException(String.format("Request failed. Status %s. Message %s", status, response.asString()));
        }

        return response;
    }

    /**
     * Each text in the node's "elements" array is treated as a URL and fetched. A missing or
     * non-array "elements" gives an empty list.
     */
    private List<JsonNode> doGetElements(JsonNode node) {
        return Optional
                .of(node)
                .map(e -> e.get("elements"))
                .filter(e -> e instanceof ArrayNode)
                .map(JsonNode::iterator)
                .map(iterator -> {
                    List<JsonNode> nodes = new ArrayList<>();
                    iterator.forEachRemaining(nodes::add);
                    return nodes;
                }).orElse(Collections.emptyList())
                .stream()
                .map(JsonNode::asText)
                .map(e -> {
                    try {
                        return doGet(e).asJson();
                    } catch (IOException exception) {
                        // An IOException is logged and that element is dropped. A bad-status
                        // RuntimeException still propagates.
                        LOGGER.error(exception.getMessage(), exception);
                    }
                    return null;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * The default scope is split on single spaces and matched exactly. A null scope means false.
     */
    private boolean hasScope(String scope) {
        return Optional.ofNullable(config.getDefaultScope())
                .map(e -> e.split(" "))
                .map(Arrays::asList)
                .map(e -> e.contains(scope))
                .orElse(false);
    }

    public static String getContactByField(JsonNode node, String field) {
        return Optional.ofNullable(node).map(n -> n.get("cts"))
                .map(n -> (ArrayNode) n).map(JsonNode::iterator)
                .map(iterator -> {
                    List<JsonNode> nodes = new ArrayList<>();
                    iterator.forEachRemaining(nodes::add);
                    return nodes;
                }).orElse(Collections.emptyList()).stream()
                .filter(n -> Optional.ofNullable(n.get("type")).map(JsonNode::asText).orElse("unk").equalsIgnoreCase(field))
                .map(n -> Optional.ofNullable(n.get("value")).map(JsonNode::asText).orElse(""))
                .findFirst().orElse("");
    }
}
