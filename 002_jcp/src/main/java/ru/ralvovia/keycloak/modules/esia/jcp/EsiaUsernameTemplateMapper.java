/*
 * Keycloak identity-provider mapper for the esiajcp provider that builds a username from a
 * configurable template during federated login. preprocessFederatedIdentity expands the template's
 * ${...} placeholders (ALIAS, UUID, CLAIM.<name>, each with an optional case transformer) and
 * writes the result to the context field chosen by the target setting. For the LOCAL target,
 * updateBrokeredUser then copies the context's model username onto the stored user. The
 * configuration metadata is built once in a static block and shared by all instances.
 */
package ru.ralvovia.keycloak.modules.esia.jcp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jboss.logging.Logger;
import org.keycloak.broker.oidc.mappers.AbstractClaimMapper;
import org.keycloak.broker.provider.BrokeredIdentityContext;
import org.keycloak.broker.saml.mappers.UsernameTemplateMapper;
import org.keycloak.models.IdentityProviderMapperModel;
import org.keycloak.models.IdentityProviderSyncMode;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.provider.ProviderConfigProperty;

@SuppressWarnings("all")
public class EsiaUsernameTemplateMapper extends AbstractClaimMapper {
    private final static Logger LOGGER = Logger.getLogger(EsiaUsernameTemplateMapper.class);
    
    /**
     * Limits the mapper to identity providers whose provider id is esiajcp.
     */
    private static final String[] COMPATIBLE_PROVIDERS = { "esiajcp" };
    private static final String PROVIDER_ID = "esiajcp-user-attribute-template-mapper";

    private static final String TEMPLATE = "template";

    private static final List<ProviderConfigProperty> CONFIG_PROPERTIES = new ArrayList<>();

    /**
     * Built from every IdentityProviderSyncMode constant, so supportsSyncMode accepts any non-null
     * mode.
     */
    private static final Set<IdentityProviderSyncMode> IDENTITY_PROVIDER_SYNC_MODES = new HashSet<>(Arrays.asList(IdentityProviderSyncMode.values()));

    /**
     * Matches ${name} or ${name | transform}: group 1 is the name and group 2 the transformer
     * word. Because group 1 is lazy, the spaces around the pipe belong to the optional group. For
     * '${CLAIM.sub | lowercase}', group 1 is 'CLAIM.sub' and group 2 is 'lowercase'; for
     * '${ALIAS}', group 2 is null.
     */
    private static final Pattern SUBSTITUTION = Pattern.compile("\\$\\{([^}]+?)(?:\\s*\\|\\s*(\\S+)\\s*)?\\}");

    static {
        ProviderConfigProperty property;
        property = new ProviderConfigProperty();
        property.setName(TEMPLATE);
        property.setLabel("Template");
        property.setHelpText("Template to use to format the username to import. Substitutions are enclosed in ${}. For example: '${ALIAS}.${CLAIM.sub}'. ALIAS is the provider alias. CLAIM.<NAME> references an ID or Access token claim. \nThe substitution can be converted to upper or lower case by appending |uppercase or |lowercase to the substituted value, e.g. '${CLAIM.sub | lowercase}");
        property.setType(ProviderConfigProperty.STRING_TYPE);
        property.setDefaultValue("${ALIAS}.${CLAIM.preferred_username}");
        CONFIG_PROPERTIES.add(property);

        // The options and the LOCAL default come from Keycloak's username template mapper, so
        // UsernameTemplateMapper.getTarget can parse the stored value.
        property = new ProviderConfigProperty();
        property.setName("target");
        property.setLabel("Target");
        property.setHelpText("Destination field for the mapper. " +
                "LOCAL (default) means that the changes are applied to the username stored in local database upon user import. " +
                "BROKER_ID and BROKER_USERNAME means that the changes are stored into the ID or username used for federation user lookup, respectively.");
        property.setType(ProviderConfigProperty.LIST_TYPE);
        property.setOptions(UsernameTemplateMapper.TARGETS);
        property.setDefaultValue(UsernameTemplateMapper.Target.LOCAL.toString());
        CONFIG_PROPERTIES.add(property);
    }

    @Override
    public boolean supportsSyncMode(IdentityProviderSyncMode syncMode) {
        return IDENTITY_PROVIDER_SYNC_MODES.contains(syncMode);
    }

    @Override
    public List<ProviderConfigProperty> getConfigProperties() {
        return CONFIG_PROPERTIES;
    }

    @Override
    public String getId() {
        return PROVIDER_ID;
    }

    @Override
    public String[] getCompatibleProviders() {
        return COMPATIBLE_PROVIDERS;
    }

    @Override
    public String getDisplayCategory() {
        return "Preprocessor";
    }

    @Override
    public String getDisplayType() {
        return "Username Template Importer (ESIA-JCP)";
    }

    @Override
    public void updateBrokeredUserLegacy(KeycloakSession session, RealmModel realm, UserModel user, IdentityProviderMapperModel mapperModel, BrokeredIdentityContext context) {

    }

    @Override
    public void updateBrokeredUser(KeycloakSession session, RealmModel realm, UserModel user, IdentityProviderMapperModel mapperModel, BrokeredIdentityContext context) {
        LOGGER.info("Start updateBrokeredUser() "+context.getModelUsername());
        
        // Only the LOCAL target changes the stored user, by taking the username produced during
        // preprocessing from the context's model username; the other targets leave the user
        // untouched here.
        if(UsernameTemplateMapper.getTarget(mapperModel.getConfig().get("target")) == UsernameTemplateMapper.Target.LOCAL) {   
            LOGGER.info("Start updateBrokeredUser() "+context.getModelUsername());
            user.setUsername(context.getModelUsername());
            LOGGER.info("End updateBrokeredUser() "+user.getUsername());
        }
    }

    /**
     * Captures the username fields before expansion so the log shows old and new values;
     * setUserNameFromTemplate changes the context in place.
     */
    @Override
    public void preprocessFederatedIdentity(KeycloakSession session, RealmModel realm, IdentityProviderMapperModel mapperModel, BrokeredIdentityContext context) {
        String modelUsername = context.getModelUsername();
        String username = context.getUsername();
        
        LOGGER.infof("Start PreprocessFederatedIdentity. ModelUsername %s Username %s", modelUsername, username);
        setUserNameFromTemplate(mapperModel, context);
        LOGGER.infof("End preprocessFederatedIdentity. ModelUsername %s/%s Username %s/%s", modelUsername, context.getModelUsername(), username, context.getUsername());
    }

    @Override
    public String getHelpText() {
        return "Format the username to import.";
    }

    /**
     * Uses the find/appendReplacement/appendTail loop: each match appends the literal text before
     * it plus its substitution to sb, and appendTail adds the text after the last match. With
     * alias 'esia' and claim sub 'ABC', '${ALIAS}.${CLAIM.sub | lowercase}' gives 'esia.abc'.
     */
    private void setUserNameFromTemplate(IdentityProviderMapperModel model, BrokeredIdentityContext context) {
        String template = model.getConfig().get(TEMPLATE);
        Matcher matcher = SUBSTITUTION.matcher(template);

        StringBuilder sb = new StringBuilder();

        while (matcher.find()) {
            String variable = matcher.group(1);
            // A missing group 2, or a name not in TRANSFORMERS, makes the map step empty, so the
            // value is used unchanged.
            UnaryOperator<String> transformer = Optional.ofNullable(matcher.group(2))
                  .map(UsernameTemplateMapper.TRANSFORMERS::get)
                  .orElse(UnaryOperator.identity());

            if (variable.equals("ALIAS")) {
                matcher.appendReplacement(sb, transformer.apply(context.getIdpConfig().getAlias()));
                continue;
            }

            // A fresh id is generated on every match, so two ${UUID} placeholders in one template
            // get different values.
            if (variable.equals("UUID")) {
                matcher.appendReplacement(sb, transformer.apply(KeycloakModelUtils.generateId()));
                continue;
            }

            if (variable.startsWith("CLAIM.")) {
                String name = variable.substring("CLAIM.".length());
                Object value = getClaimValue(context, name);
                LOGGER.infof("CLAIM. Name %s. Value %s. IsNull %s", name, value, value==null);
                
                // A missing claim becomes an empty string: with alias 'esia',
                // '${ALIAS}.${CLAIM.x}' yields 'esia.' when claim x is absent.
                if (value == null) {
                    value = "";
                }
                // quoteReplacement keeps $ and backslashes in claim values literal instead of
                // treating them as group references.
                matcher.appendReplacement(sb, Matcher.quoteReplacement(transformer.apply(value.toString())));
                continue;
            }
            
            // Any other name is replaced by its own text, dropping the ${ } and any transformer:
            // '${FOO|uppercase}' becomes 'FOO'.
            matcher.appendReplacement(sb, matcher.group(1));
        }
        matcher.appendTail(sb);
        
        LOGGER.infof("SB %s. Context %s", sb.toString(), context);
        // The target parsed from config decides which context field receives the expanded
        // username.
        UsernameTemplateMapper.getTarget(model.getConfig().get("target")).set(context, sb.toString());
        LOGGER.infof("SB %s. Context %s", sb.toString(), context);
    }
}
