/*
 * The four kinds of admin operation that AdminEvent can record.
 */
package ru.ralvovia.keycloak.kafka;

/**
 * Типы операций.
 */
public enum OperationType {
  CREATE,
  UPDATE,
  DELETE,
  ACTION
}
