package ru.ralvovia.keycloak.kafka;

/**
 * Класс описания детали события: пара ключ - значение.
 */
public class EventValue {
  private String key;
  private String value;

  public String getKey() {
    return key;
  }

  public void setKey(String aKey) {
    key = aKey;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String aValue) {
    value = aValue;
  }
}
