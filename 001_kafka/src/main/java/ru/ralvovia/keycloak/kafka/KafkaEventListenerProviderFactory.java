package ru.ralvovia.keycloak.kafka;

import java.util.Map;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.StringSerializer;
import org.keycloak.Config;
import org.keycloak.events.EventListenerProvider;
import org.keycloak.events.EventListenerProviderFactory;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;

/**
 * Фабрика слушателя событий "kafka": один производитель Kafka на весь сервер.
 */
public class KafkaEventListenerProviderFactory implements EventListenerProviderFactory {
  private KafkaProducer<String, String> producer;
  private String topicEvents;
  private String topicAdminEvents;

  @Override
  public EventListenerProvider create(KeycloakSession aSession) {
    return new KafkaEventListenerProvider(producer, topicEvents, topicAdminEvents);
  }

  @Override
  public void init(Config.Scope aConfig) {
    topicEvents = aConfig.get("topicEvents", "keycloak-events");
    topicAdminEvents = aConfig.get("topicAdminEvents", "keycloak-admin-events");
    Map<String, Object> props = Map.of(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG,
        aConfig.get("bootstrapServers", "localhost:9092"));
    producer = new KafkaProducer<>(props, new StringSerializer(), new StringSerializer());
  }

  @Override
  public void postInit(KeycloakSessionFactory aFactory) {
  }

  @Override
  public void close() {
    producer.close();
  }

  @Override
  public String getId() {
    return "kafka";
  }
}
