/*
 * Unchecked exception that carries one string in the public field fqn and sets no message.
 */
package com.beldevan.sig;

public class MissingInnerClassException extends RuntimeException {

    public final String fqn;

    public MissingInnerClassException(String fqn) {
        this.fqn = fqn;
    }

}
