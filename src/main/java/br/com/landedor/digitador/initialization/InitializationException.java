/*
 * Unchecked exception that the update code throws when startup setup fails, optionally wrapping
 * the cause.
 */
package br.com.landedor.digitador.initialization;

public final class InitializationException extends RuntimeException {

    public InitializationException(String message) {
        super(message);
    }

    public InitializationException(String message, Throwable cause) {
        super(message, cause);
    }

}
