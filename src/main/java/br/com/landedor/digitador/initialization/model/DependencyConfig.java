/*
 * Pairs a version label with its dependency list; the constructor stores the given list itself,
 * without copying it.
 */
package br.com.landedor.digitador.initialization.model;

import java.util.List;

public class DependencyConfig {

    public final String version;

    public final List<Dependency> dependencies;

    public DependencyConfig(String version, List<Dependency> dependencies) {
        this.version = version;
        this.dependencies = dependencies;
    }

}
