package ru.ralvovia.keycloak.modules.esia.jcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static ru.ralvovia.keycloak.modules.esia.jcp.EsiaUtils.toBrokeredIdentityContext;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.keycloak.broker.provider.BrokeredIdentityContext;

class EsiaUtilsTest {

    private static BrokeredIdentityContext context(String json) throws IOException {
        JsonNode profile = new ObjectMapper().readTree(json.replace('\'', '"'));
        return toBrokeredIdentityContext(profile);
    }

    @Test
    void usernameIsMobileDigitsElseEmailElseSnils() throws IOException {
        assertEquals("79001234567", context("{'sbjID':'1','snils':'111','cts':[{'type':'EML','value':'a@b.ru'},"
                + "{'type':'MBT','value':'+7 (900) 123-45-67'}]}").getUsername());
        assertEquals("a@b.ru", context("{'sbjID':'1','snils':'111','cts':[{'type':'EML','value':'a@b.ru'}]}").getModelUsername());
        BrokeredIdentityContext context = context("{'sbjID':'1','snils':'111'}");
        assertEquals("111", context.getUsername());
        // Keycloak carries the model username in the "username" attribute: one set here would undo the template mapper.
        assertNull(context.getUserAttribute("username"));
    }

    @Test
    void onlyFirstDocumentIsUsed() throws IOException {
        BrokeredIdentityContext context = context("{'sbjID':'1','dcs':[{'series':'4510'},{'series':'9999','number':'2'}]}");
        assertEquals("4510", context.getUserAttribute("esia_series"));
        assertNull(context.getUserAttribute("esia_number"));
    }

    @Test
    void addressAttributesComeFromAddressOfMatchingType() throws IOException {
        BrokeredIdentityContext context = context("{'sbjID':'1','addrs':[{'type':'PRG','zipCode':'141400'},"
                + "{'type':'XYZ','zipCode':'000000'}]}");
        assertEquals("141400", context.getUserAttribute("esia_PRG_zipCode"));
        assertNull(context.getUserAttribute("esia_PLV_zipCode"));
    }
}
