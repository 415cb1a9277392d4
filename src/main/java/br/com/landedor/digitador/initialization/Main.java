/*
 * Entry point for the launcher: it sets the proxy, runs the update and dependency check, then
 * starts Digitador. The order matters, since proxy settings must exist before UpdateManager
 * connects, and the jars it adds must be on the classpath before Digitador loads. Any exception is
 * logged, not rethrown.
 */
package br.com.landedor.digitador.initialization;

import br.com.landedor.digitador.initialization.update.UpdateManager;
import br.com.landedor.digitador.main.Digitador;

import java.io.File;
import java.util.Arrays;
import java.util.logging.Logger;

public class Main {

    private static final Logger logger = Logger.getLogger(Main.class.getName());

    public static void main(String [] args) {
        try {
            
            String verificarDependenciasProperty = System.getProperty("verificar.dependencias", "true");
            // Only the text true, in any case, enables update checks, and the default is enabled.
            boolean verificarAtualizacoes = Boolean.valueOf(verificarDependenciasProperty);
            // The flag property becomes "true" only when some argument equals its name exactly.
            System.setProperty("ABRIR_IMPORTACAO_SANTACRUZ", String.valueOf(Arrays.asList(args).contains("ABRIR_IMPORTACAO_SANTACRUZ")));
            // Configura proxy para consultas remotas
            UpdateManager.configureProxy();
            
            UpdateManager.checkAndUpdate(verificarAtualizacoes);
            
            // Sem o caminho do jar, os argumentos originais sao repassados
            String[] mainArgs = args;
            try {
                File fileJarPath = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                // On success the original arguments are dropped and Digitador gets only the path
                // of the jar or directory holding this class.
                mainArgs = new String[]{fileJarPath.getPath()};
            } catch (Exception ex) {
            }
            
            Digitador.main(mainArgs);
        } catch (Exception ex) {
            logger.severe("Ocorreu um erro durante a execução do inicializador.");
            logger.severe(UpdateManager.stackTraceToString(ex));
        }
    }

}
