/*
 * Converts the ESIA person JSON into a Keycloak BrokeredIdentityContext, choosing a username and
 * copying personal, document and address fields into user attributes. toBrokeredIdentityContext
 * drives the conversion and reads fields through asText, which tolerates a missing node or field
 * and truncates long values. It also calls setAddress, which fills one attribute group per address
 * type.
 */
package ru.ralvovia.keycloak.modules.esia.jcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.Optional;

import org.jboss.logging.Logger;
import org.keycloak.broker.provider.BrokeredIdentityContext;

public final class EsiaUtils {
    private final static Logger LOGGER = Logger.getLogger(EsiaUtils.class);
    
    private EsiaUtils() {}
    
    /**
     * node must be non-null, because Optional.of here and in setAddress throws on null. Only the
     * first dcs entry feeds the document attributes; if dcs is missing, not an array or empty,
     * docs is null and those attributes are set to null.
     */
    public static BrokeredIdentityContext toBrokeredIdentityContext(JsonNode node) {
        BrokeredIdentityContext context = new BrokeredIdentityContext( asText(node, "sbjID") );
        JsonNode docs = Optional.of(node).map(o -> o.get("dcs")).filter(o -> o instanceof ArrayNode)
                .map(o -> o.get(0))
                .orElse(null);
     
        // Example: '+7 (900) 123-45-67' becomes '79001234567'.
        String mobile = EsiaApi.getContactByField(node, "MBT").replaceAll("[^\\d]", ""); // strip all non-digits
        String email = EsiaApi.getContactByField(node, "EML");
        String snils = asText(node, "snils");
                
        //Mobile по умолчанию
        String username = getUsername(mobile, email, snils);
        LOGGER.infof("Phone: %s. Email: %s. SNILS: %s. Username: %s", mobile, email, snils, username);
        
        
        context.setUserAttribute("sbjID", asText(node, "sbjID"));
        context.setUserAttribute("rIdDoc", asText(node, "rIdDoc"));
        
        context.setUsername(username);
        context.setModelUsername(username);
        context.setEmail(email);
        context.setUserAttribute("phone", mobile);
        
        context.setUserAttribute("esia_phone", mobile);
        context.setUserAttribute("esia_email", email);
        context.setUserAttribute("esia_firstName", asText(node, "firstName"));
        context.setUserAttribute("esia_middleName", asText(node, "middleName"));
        context.setUserAttribute("esia_lastName", asText(node, "lastName"));
        context.setUserAttribute("esia_snils", asText(node, "snils"));
        context.setUserAttribute("esia_inn", asText(node, "inn"));
        context.setUserAttribute("esia_gender", asText(node, "gender"));
        context.setUserAttribute("esia_birthDate", asText(node, "birthDate"));
        context.setUserAttribute("esia_rIdDoc", asText(node, "rIdDoc"));
        
        context.setUserAttribute("esia_series", asText(docs, "series"));
        context.setUserAttribute("esia_number", asText(docs, "number"));
        context.setUserAttribute("esia_issueDate", asText(docs, "issueDate"));
        context.setUserAttribute("esia_issueId", asText(docs, "issueId"));
        context.setUserAttribute("esia_issuedBy", asText(docs, "issuedBy"));
        
        setAddress(context, node, "PLV");
        setAddress(context, node, "PRG");        

        return context;        
    }
    
    /**
     * Returns null when node is null or lacks the field; otherwise it returns the field's text cut
     * to 250 characters, so a 300-character value keeps its first 250.
     */
    public static String asText(JsonNode node, String name) {
        return Optional.ofNullable(node)
                .map(n -> n.get(name))
                .map(n -> n.asText())
                .map(s -> s.length()>250 ? s.substring(0, 250) : s)
                .orElse(null);
    }
    
    /**
     * Only null and the zero-length string count as empty; a string of spaces passes.
     */
    public static boolean notEmpty(String value) {
        return (value!=null) && (!value.isEmpty());
    }
    
    /**
     * A mobile with no digits arrives here as an empty string and falls through to email; SNILS is
     * returned even when it is null.
     */
    private static String getUsername(String mobile, String email, String snils) {
        if(notEmpty(mobile)) return mobile;
        if(notEmpty(email)) return email;
        return snils;
    }
    
    /**
     * Scans addrs for the first entry whose type text equals type and writes its fields as
     * esia_<type>_<field>, such as esia_PRG_zipCode. When addrs is missing, not an array, or has
     * no matching entry, every one of these attributes is set to null.
     */
    private static void setAddress(BrokeredIdentityContext context, JsonNode node, String type) {
        JsonNode addr = Optional.of(node).map(o -> o.get("addrs")).filter(o -> o instanceof ArrayNode)
            .map(o -> {
                //Перебираем список адресов. Если находим адрес указанного типа - возвращаем его. Иначе null
                for(int i=0; i<o.size(); i++) {                 
                    JsonNode t = o.get(i).get("type");
                    LOGGER.infof("Address Node %s/%s", type, t);
                    // Entries with no type field are skipped rather than causing a failure.
                    if(t!=null && t.asText().equals(type)) {                     
                        return o.get(i);
                    }
                }
                return null;
            })
            .orElse(null);
        
        context.setUserAttribute("esia_"+type+"_addressStr", asText(addr, "addressStr"));
        context.setUserAttribute("esia_"+type+"_flat", asText(addr, "flat"));
        context.setUserAttribute("esia_"+type+"_area", asText(addr, "area"));
        context.setUserAttribute("esia_"+type+"_house", asText(addr, "house"));
        context.setUserAttribute("esia_"+type+"_zipCode", asText(addr, "zipCode"));
        context.setUserAttribute("esia_"+type+"_settlement", asText(addr, "settlement"));
        context.setUserAttribute("esia_"+type+"_street", asText(addr, "street"));
        context.setUserAttribute("esia_"+type+"_region", asText(addr, "region"));
    }    
}
