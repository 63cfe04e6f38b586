/*
 * Mutable data holder for one user event: a time value, Keycloak's EventType, realm, client, user,
 * session, IP address, error text and a list of EventValue details. Fields are read and written
 * only through getters and setters, with no validation, so unset ones stay null and time stays 0.
 */
package ru.ralvovia.keycloak.kafka;

import java.util.List;

import org.keycloak.events.EventType;

/**
 * Класс описания события.
 */
public class Event {
  private long time;
  /**
   * Uses Keycloak's own EventType, whereas AdminEvent uses the local OperationType.
   */
  private EventType type;
  private String realmId;
  private String clientId;
  private String userId;
  private String sessionId;
  private String ipAddress;
  private String error;
  /**
   * The setter stores the caller's list itself, so changes made to that list after setDetails show
   * through getDetails; null until set.
   */
  private List<EventValue> details;

  public long getTime() {
    return time;
  }

  public void setTime(long aTime) {
    this.time = aTime;
  }

  public EventType getType() {
    return type;
  }

  public void setType(EventType aType) {
    this.type = aType;
  }

  public String getRealmId() {
    return realmId;
  }

  public void setRealmId(String aRealmId) {
    this.realmId = aRealmId;
  }

  public String getClientId() {
    return clientId;
  }

  public void setClientId(String aClientId) {
    this.clientId = aClientId;
  }

  public String getUserId() {
    return userId;
  }

  public void setUserId(String aUserId) {
    this.userId = aUserId;
  }

  public String getSessionId() {
    return sessionId;
  }

  public void setSessionId(String aSessionId) {
    this.sessionId = aSessionId;
  }

  public String getIpAddress() {
    return ipAddress;
  }

  public void setIpAddress(String aIpAddress) {
    this.ipAddress = aIpAddress;
  }

  public String getError() {
    return error;
  }

  public void setError(String aError) {
    this.error = aError;
  }

  public List<EventValue> getDetails() {
    return details;
  }

  public void setDetails(List<EventValue> aDetails) {
    this.details = aDetails;
  }
}
