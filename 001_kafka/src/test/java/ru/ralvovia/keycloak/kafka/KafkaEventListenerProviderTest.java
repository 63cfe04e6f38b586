package ru.ralvovia.keycloak.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.producer.MockProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;
import org.keycloak.events.EventType;
import org.keycloak.events.admin.ResourceType;
import org.keycloak.util.JsonSerialization;

class KafkaEventListenerProviderTest {
  private final MockProducer<String, String> producer =
      new MockProducer<>(true, new StringSerializer(), new StringSerializer());
  private final KafkaEventListenerProvider provider =
      new KafkaEventListenerProvider(producer, "events", "admin-events");

  private <T> T sent(int aIndex, String aTopic, Class<T> aType) throws IOException {
    ProducerRecord<String, String> record = producer.history().get(aIndex);
    assertEquals(aTopic, record.topic());
    return JsonSerialization.readValue(record.value(), aType);
  }

  @Test
  void userEventIsSentWithDetailsAsKeyValuePairs() throws IOException {
    org.keycloak.events.Event event = new org.keycloak.events.Event();
    event.setType(EventType.LOGIN);
    event.setRealmId("realm");
    event.setUserId("user");
    event.setDetails(Map.of("username", "ivan"));
    provider.onEvent(event);
    event.setDetails(null);
    provider.onEvent(event);

    Event sent = sent(0, "events", Event.class);
    assertEquals(EventType.LOGIN, sent.getType());
    assertEquals("realm", sent.getRealmId());
    assertEquals("user", sent.getUserId());
    assertEquals(List.of("username", "ivan"),
        List.of(sent.getDetails().get(0).getKey(), sent.getDetails().get(0).getValue()));
    assertNull(sent(1, "events", Event.class).getDetails());
  }

  @Test
  void adminEventIsSentWithRepresentationOnlyWhenIncluded() throws IOException {
    org.keycloak.events.admin.AuthDetails auth = new org.keycloak.events.admin.AuthDetails();
    auth.setRealmId("master");
    auth.setClientId("admin-cli");
    auth.setUserId("admin");
    auth.setIpAddress("127.0.0.1");
    org.keycloak.events.admin.AdminEvent event = new org.keycloak.events.admin.AdminEvent();
    event.setAuthDetails(auth);
    event.setOperationType(org.keycloak.events.admin.OperationType.CREATE);
    event.setResourceType(ResourceType.USER);
    event.setRepresentation("{\"username\":\"ivan\"}");
    provider.onEvent(event, true);
    provider.onEvent(event, false);

    AdminEvent sent = sent(0, "admin-events", AdminEvent.class);
    assertEquals(OperationType.CREATE, sent.getOperationType());
    assertEquals("USER", sent.getResourceType());
    assertEquals("admin", sent.getAuthDetails().getUserId());
    assertEquals("127.0.0.1", sent.getAuthDetails().getIpAddress());
    assertEquals("{\"username\":\"ivan\"}", sent.getRepresentation());
    assertNull(sent(1, "admin-events", AdminEvent.class).getRepresentation());
  }
}
