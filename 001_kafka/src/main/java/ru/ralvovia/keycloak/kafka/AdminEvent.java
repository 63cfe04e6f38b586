/*
 * Mutable data holder for one administrative event: a time value, the realm, who acted (an
 * AuthDetails), the resource type and path, the operation kind, a representation text and an error
 * text. Each field is read and written only through its own getter and setter, with no validation,
 * so unset fields stay null and time stays 0.
 */
package ru.ralvovia.keycloak.kafka;

/**
 * Класс события администрирования.
 */
public class AdminEvent {
  private long time;
  private String realmId;
  /**
   * The setter keeps the given AuthDetails reference, not a copy, so later changes to that object
   * show through this event.
   */
  private AuthDetails authDetails;
  private String resourceType;
  private OperationType operationType;
  private String resourcePath;
  private String representation;
  private String error;

  public long getTime() {
    return time;
  }

  public void setTime(long aTime) {
    this.time = aTime;
  }

  public String getRealmId() {
    return realmId;
  }

  public void setRealmId(String aRealmId) {
    this.realmId = aRealmId;
  }

  public AuthDetails getAuthDetails() {
    return authDetails;
  }

  public void setAuthDetails(AuthDetails aAuthDetails) {
    this.authDetails = aAuthDetails;
  }

  public OperationType getOperationType() {
    return operationType;
  }

  public void setOperationType(OperationType aOperationType) {
    this.operationType = aOperationType;
  }

  public String getResourcePath() {
    return resourcePath;
  }

  public void setResourcePath(String aResourcePath) {
    this.resourcePath = aResourcePath;
  }

  public String getRepresentation() {
    return representation;
  }

  public void setRepresentation(String aRepresentation) {
    this.representation = aRepresentation;
  }

  public String getError() {
    return error;
  }

  public void setError(String aError) {
    this.error = aError;
  }

  public String getResourceType() {
    return resourceType;
  }

  public void setResourceType(String aResourceType) {
    this.resourceType = aResourceType;
  }
  
}
