/*
 * Pairs one dependency's file name with its expected hash string; both fields are set once.
 */
package br.com.landedor.digitador.initialization.model;

public class Dependency {

    public final String filename;

    public final String hash;

    public Dependency(String filename, String hash) {
        this.filename = filename;
        this.hash = hash;
    }

}
