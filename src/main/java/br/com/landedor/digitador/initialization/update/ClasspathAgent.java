package br.com.landedor.digitador.initialization.update;

import java.lang.instrument.Instrumentation;

/**
 * Recebe a Instrumentation da JVM (atributo Launcher-Agent-Class do manifesto, Java 9+),
 * usada para pôr os jars de lib/ no classpath quando o class loader do sistema não é um URLClassLoader.
 */
public final class ClasspathAgent {

    static Instrumentation instrumentation;

    private ClasspathAgent() {
    }

    public static void agentmain(String args, Instrumentation inst) {
        instrumentation = inst;
    }

}
