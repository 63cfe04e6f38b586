/*
 * Mutable holder for who performed an action: realm, client, user and IP address, all plain
 * strings behind getters and setters with no checks, so any of them may be null.
 */
package ru.ralvovia.keycloak.kafka;

/**
 * Класс описания деталей проверки авторизации.
 */
public class AuthDetails {
  private String realmId;
  private String clientId;
  private String userId;
  private String ipAddress;

  public String getRealmId() {
    return realmId;
  }

  public void setRealmId(String aRealmId) {
    realmId = aRealmId;
  }

  public String getClientId() {
    return clientId;
  }

  public void setClientId(String aClientId) {
    clientId = aClientId;
  }

  public String getUserId() {
    return userId;
  }

  public void setUserId(String aUserId) {
    userId = aUserId;
  }

  public String getIpAddress() {
    return ipAddress;
  }

  public void setIpAddress(String aIpAddress) {
    ipAddress = aIpAddress;
  }
  
  
  
}
