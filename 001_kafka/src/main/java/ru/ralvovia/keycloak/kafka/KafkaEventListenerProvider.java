package ru.ralvovia.keycloak.kafka;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.keycloak.events.EventListenerProvider;
import org.keycloak.util.JsonSerialization;

/**
 * Слушатель событий: копирует события Keycloak в классы модуля и отправляет их JSON в Kafka.
 */
public class KafkaEventListenerProvider implements EventListenerProvider {
  private final Producer<String, String> producer;
  private final String topicEvents;
  private final String topicAdminEvents;

  public KafkaEventListenerProvider(Producer<String, String> aProducer, String aTopicEvents,
      String aTopicAdminEvents) {
    producer = aProducer;
    topicEvents = aTopicEvents;
    topicAdminEvents = aTopicAdminEvents;
  }

  @Override
  public void onEvent(org.keycloak.events.Event aEvent) {
    Event event = new Event();
    event.setTime(aEvent.getTime());
    event.setType(aEvent.getType());
    event.setRealmId(aEvent.getRealmId());
    event.setClientId(aEvent.getClientId());
    event.setUserId(aEvent.getUserId());
    event.setSessionId(aEvent.getSessionId());
    event.setIpAddress(aEvent.getIpAddress());
    event.setError(aEvent.getError());
    if (aEvent.getDetails() != null) {
      List<EventValue> details = aEvent.getDetails().entrySet().stream().map(e -> {
        EventValue value = new EventValue();
        value.setKey(e.getKey());
        value.setValue(e.getValue());
        return value;
      }).collect(Collectors.toList());
      event.setDetails(details);
    }
    send(topicEvents, event);
  }

  @Override
  public void onEvent(org.keycloak.events.admin.AdminEvent aEvent, boolean aIncludeRepresentation) {
    AuthDetails authDetails = new AuthDetails();
    authDetails.setRealmId(aEvent.getAuthDetails().getRealmId());
    authDetails.setClientId(aEvent.getAuthDetails().getClientId());
    authDetails.setUserId(aEvent.getAuthDetails().getUserId());
    authDetails.setIpAddress(aEvent.getAuthDetails().getIpAddress());

    AdminEvent event = new AdminEvent();
    event.setTime(aEvent.getTime());
    event.setRealmId(aEvent.getRealmId());
    event.setAuthDetails(authDetails);
    event.setOperationType(OperationType.valueOf(aEvent.getOperationType().name()));
    event.setResourceType(aEvent.getResourceTypeAsString());
    event.setResourcePath(aEvent.getResourcePath());
    if (aIncludeRepresentation) {
      event.setRepresentation(aEvent.getRepresentation());
    }
    event.setError(aEvent.getError());
    send(topicAdminEvents, event);
  }

  private void send(String aTopic, Object aValue) {
    try {
      producer.send(new ProducerRecord<>(aTopic, JsonSerialization.writeValueAsString(aValue)));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public void close() {
  }
}
