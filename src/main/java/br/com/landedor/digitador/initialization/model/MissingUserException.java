/*
 * Unchecked error whose fixed message says no user was found in cfg/user.xml.
 */
package br.com.landedor.digitador.initialization.model;

public class MissingUserException extends RuntimeException {

    public MissingUserException() {
        super("Usuário não encontrado em cfg/user.xml");
    }

}
