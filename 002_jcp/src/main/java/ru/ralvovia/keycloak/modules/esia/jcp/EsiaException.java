/*
 * Exception for identity-broker failures, carrying only a message.
 */
package ru.ralvovia.keycloak.modules.esia.jcp;

import org.keycloak.broker.provider.IdentityBrokerException;

public class EsiaException extends IdentityBrokerException {

    public EsiaException(String message) {
        super(message);
    }

}
