/*
 * Runs the launcher jar as its own JVM in a temporary install folder and checks its output, its
 * log/inicializador.log and the files it leaves there. Before each test a free port is picked;
 * tests that need updates publish version folders under versoes, start the server from the STUBS
 * jar on that port and point the folder's proxy.properties at it. The server process is killed
 * after each test. A run that expects an error is ended by the harness once that message reaches
 * the log.
 */
package br.com.landedor.digitador.initialization;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Roda target/inicializador.jar como o usuário, contra o stand-in do servidor de atualização (stubs/). */
class InicializadorIT {

    /**
     * Absolute because each run uses the install folder as its working directory; the same path is
     * also the first argument in the expected output.
     */
    private static final String JAR = new File("target/inicializador.jar").getAbsolutePath();

    /**
     * Used twice: copied into lib/ as digitador.jar, and started with -jar by iniciarServidor.
     */
    private static final File STUBS = new File("stubs/target/digitador-stubs.jar").getAbsoluteFile();

    /**
     * The bracket right after JAR means the launched program's only expected argument is the
     * launcher jar path.
     */
    private static final String DIGITADOR_INICIADO = "Digitador iniciado: argumentos [" + JAR + "]";

    /**
     * Install folder and working directory of each run; lib, cfg, log and proxy.properties end up
     * here.
     */
    @TempDir
    Path pasta;

    /**
     * One subfolder per served version, plus usuarios.properties and servidor.log.
     */
    @TempDir
    Path versoes;

    private int porta;

    private Process servidor;

    @BeforeEach
    void escolherPorta() throws IOException {
        // Port 0 lets the system pick a free port; the socket is closed at once so the server can
        // bind that number later.
        try (ServerSocket socket = new ServerSocket(0)) {
            porta = socket.getLocalPort();
        }
    }

    @AfterEach
    void pararServidor() {
        // Null in tests that never start the server.
        if (servidor != null) {
            servidor.destroyForcibly();
        }
    }

    /**
     * With dependency checking off and a local jar matching the config's hash, no server is
     * needed; a missing proxy.properties is expected to be written with empty values.
     */
    @Test
    void iniciaDigitadorDeLibSemVerificarDependencias() throws Exception {
        Files.createDirectories(pasta.resolve("lib"));
        Files.copy(STUBS.toPath(), pasta.resolve("lib/digitador.jar"));
        escrever(pasta.resolve("dependencies-config.xml"), "<dependencies-config><version>1.0</version><dependency>"
                + "<filename>digitador.jar</filename><hash>" + sha256(STUBS.toPath()) + "</hash></dependency></dependencies-config>");

        String saida = iniciar(pasta, null, "-Dverificar.dependencias=false", "-jar", JAR, "ABRIR_IMPORTACAO_SANTACRUZ");

        // The launcher argument is expected to arrive as the system property
        // ABRIR_IMPORTACAO_SANTACRUZ=true, not as an argument.
        assertTrue(saida.contains(DIGITADOR_INICIADO + ", ABRIR_IMPORTACAO_SANTACRUZ=true"), saida);
        assertTrue(log(pasta).contains("Verificando dependencias"));
        assertEquals("proxyHost=\nproxyPort=\n", ler(pasta.resolve("proxy.properties")));
    }

    /**
     * First run installs the served 1.0, the second must download nothing, and the third must
     * start offline from what is installed.
     */
    @Test
    void primeiraPartidaBaixaTudoESegundaNada() throws Exception {
        versao("1.0", "a");
        iniciarServidor();

        assertTrue(iniciar(pasta, null, "-jar", JAR).contains(DIGITADOR_INICIADO));
        assertTrue(ler(pasta.resolve("dependencies-config.xml")).contains("<version>1.0</version>"));
        assertArrayEquals(Files.readAllBytes(versoes.resolve("1.0/lib/extra.jar")), Files.readAllBytes(pasta.resolve("lib/extra.jar")));
        // Split length is occurrences plus one, e.g. two "download arquivo" entries not at the end
        // give three pieces; only the equality below matters.
        int downloads = log(pasta).split("download arquivo").length;

        assertTrue(iniciar(pasta, null, "-jar", JAR).contains(DIGITADOR_INICIADO));
        assertEquals(downloads, log(pasta).split("download arquivo").length);

        // Sem servidor, segue com a configuração e os jars locais
        servidor.destroyForcibly().waitFor();
        assertTrue(iniciar(pasta, null, "-jar", JAR).contains(DIGITADOR_INICIADO));
    }

    /**
     * A newer version is expected only when the server accepts the credentials in cfg/user.xml, or
     * when that file is absent.
     */
    @Test
    void novaVersaoSoParaUsuarioLiberadoOuSemUsuario() throws Exception {
        versao("1.0", "a");
        iniciarServidor();
        iniciar(pasta, null, "-jar", JAR);
        versao("2.0", "b");
        // Server-side password for maria; usuario writes it to cfg/user.xml Base64-encoded.
        escrever(versoes.resolve("usuarios.properties"), "maria=s3nha\n");

        usuario("errada");
        iniciar(pasta, null, "-jar", JAR);
        assertTrue(ler(pasta.resolve("dependencies-config.xml")).contains("<version>1.0</version>"));

        usuario("s3nha");
        assertTrue(iniciar(pasta, null, "-jar", JAR).contains(DIGITADOR_INICIADO));
        assertTrue(ler(pasta.resolve("dependencies-config.xml")).contains("<version>2.0</version>"));
        assertArrayEquals(Files.readAllBytes(versoes.resolve("2.0/lib/extra.jar")), Files.readAllBytes(pasta.resolve("lib/extra.jar")));

        Files.delete(pasta.resolve("cfg/user.xml"));
        // 10.0 must win over 2.0, so versions are compared by number; as plain text "10.0" sorts
        // before "2.0".
        versao("10.0", "c");
        iniciar(pasta, null, "-jar", JAR);
        assertTrue(ler(pasta.resolve("dependencies-config.xml")).contains("<version>10.0</version>"));
    }

    /**
     * An edited config must be replaced by the served bytes and a corrupted jar downloaded again;
     * a config that is not XML must end in the error message.
     */
    @Test
    void configEditadaEJarCorrompidoSaoBaixadosDeNovo() throws Exception {
        versao("1.0", "a");
        iniciarServidor();
        iniciar(pasta, null, "-jar", JAR);
        String config = ler(pasta.resolve("dependencies-config.xml"));
        escrever(pasta.resolve("dependencies-config.xml"), config + "<!-- editado -->\n");
        escrever(pasta.resolve("lib/extra.jar"), "corrompido");

        assertTrue(iniciar(pasta, null, "-jar", JAR).contains(DIGITADOR_INICIADO));
        assertEquals(config, ler(pasta.resolve("dependencies-config.xml")));
        assertArrayEquals(Files.readAllBytes(versoes.resolve("1.0/lib/extra.jar")), Files.readAllBytes(pasta.resolve("lib/extra.jar")));

        escrever(pasta.resolve("dependencies-config.xml"), "isto não é xml");
        iniciar(pasta, "Ocorreu um erro ao verificar as dependencias", "-jar", JAR);
        assertTrue(log(pasta).contains("Ocorreu um erro ao verificar as dependencias"));
    }

    /**
     * Three download failures, each ending in the error message: nothing listening for the config,
     * a jar the server lacks, and a downloaded jar whose bytes don't match the configured hash.
     */
    @Test
    void falhasDeDownloadTerminamNoDialogo() throws Exception {
        // No server has been started yet, so nothing listens on this port.
        proxy(pasta, String.valueOf(porta));
        iniciar(pasta, "Erro ao baixar arquivo de configuração", "-jar", JAR);
        String log = log(pasta);
        assertTrue(log.contains("InitializationException: Erro ao baixar arquivo de configuração"), log);

        versao("1.0", "a");
        iniciarServidor();
        // Second install folder with its own config, proxy.properties and log/ folder.
        Path outra = Files.createDirectories(pasta.resolve("cliente"));
        escrever(outra.resolve("dependencies-config.xml"), "<dependencies-config><version>1.0</version><dependency>"
                + "<filename>falta.jar</filename><hash>00</hash></dependency></dependencies-config>");
        proxy(outra, String.valueOf(porta));
        iniciar(outra, "Erro ao baixar arquivo falta.jar", "-Dverificar.dependencias=false", "-jar", JAR);
        log = log(outra);
        assertTrue(log.contains("Tentativa 3 de 3") && log.contains("InitializationException: Erro ao baixar arquivo falta.jar"), log);

        // Jar baixado que não confere com o hash da configuração não entra no classpath
        escrever(outra.resolve("dependencies-config.xml"), "<dependencies-config><version>1.0</version><dependency>"
                + "<filename>digitador.jar</filename><hash>00</hash></dependency></dependencies-config>");
        iniciar(outra, "Erro ao baixar arquivo digitador.jar", "-Dverificar.dependencias=false", "-jar", JAR);
        assertTrue(log(outra).contains("InitializationException: Erro ao baixar arquivo digitador.jar"));
    }

    /**
     * A proxyPort that is not a number must be logged as invalid; the server then sees no GET and
     * the config download fails.
     */
    @Test
    void proxyPortQueNaoENumeroNaoDefineProxy() throws Exception {
        versao("1.0", "a");
        iniciarServidor();
        proxy(pasta, porta + "a");

        iniciar(pasta, "Erro ao baixar arquivo de configuração", "-jar", JAR);
        String log = log(pasta);
        assertTrue(log.contains("Valor [" + porta + "a] inválido para propriedade [proxyPort] de proxy."), log);
        assertFalse(ler(versoes.resolve("servidor.log")).contains("GET"));
    }

    /**
     * Publishes version nome; extra.jar's single entry holds conteudoExtra, so each version's
     * extra.jar differs in content and hash.
     */
    private void versao(String nome, String conteudoExtra) throws IOException {
        Path lib = Files.createDirectories(versoes.resolve(nome + "/lib"));
        Files.copy(STUBS.toPath(), lib.resolve("digitador.jar"));
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(lib.resolve("extra.jar")))) {
            jar.putNextEntry(new ZipEntry("extra.txt"));
            jar.write(conteudoExtra.getBytes(UTF_8));
        }
    }

    /**
     * Polls until the server accepts connections: attempts 0 to 100 sleep 100 ms after failing and
     * attempt 101 rethrows, so about ten seconds at most.
     */
    private void iniciarServidor() throws Exception {
        servidor = new ProcessBuilder(java(), "-jar", STUBS.getPath(), String.valueOf(porta), versoes.toString())
                .redirectErrorStream(true).redirectOutput(versoes.resolve("servidor.log").toFile()).start();
        for (int tentativa = 0; ; tentativa++) {
            try (Socket socket = new Socket("localhost", porta)) {
                break;
            } catch (IOException ex) {
                if (tentativa > 100) {
                    throw ex;
                }
                Thread.sleep(100);
            }
        }
        proxy(pasta, String.valueOf(porta));
    }

    /**
     * Writes cfg/user.xml for maria with the password Base64-encoded from UTF-8 bytes, the form
     * PasswordDecoder reverses.
     */
    private void usuario(String senha) throws IOException {
        Files.createDirectories(pasta.resolve("cfg"));
        escrever(pasta.resolve("cfg/user.xml"), "<usuario>\n    <user>maria</user>\n    <pass>"
                + Base64.getEncoder().encodeToString(senha.getBytes(UTF_8)) + "</pass>\n</usuario>\n");
    }

    private static void proxy(Path pasta, String porta) throws IOException {
        escrever(pasta.resolve("proxy.properties"), "proxyHost=localhost\nproxyPort=" + porta + "\n");
    }

    // Roda o inicializador; um diálogo de erro é modal: o processo é encerrado quando o log mostra a mensagem
    private static String iniciar(Path pasta, String mensagemDeErro, String... argumentos) throws Exception {
        List<String> comando = new ArrayList<>(Arrays.asList(java()));
        comando.addAll(Arrays.asList(argumentos));
        Process processo = new ProcessBuilder(comando).directory(pasta.toFile())
                .redirectErrorStream(true).redirectOutput(pasta.resolve("saida.txt").toFile()).start();
        long limite = System.currentTimeMillis() + 60_000;
        while (!processo.waitFor(200, TimeUnit.MILLISECONDS)) {
            // && binds tighter than ||, so the time limit applies even when no message is awaited;
            // after the kill the next waitFor returns true and ends the loop.
            if (System.currentTimeMillis() > limite || mensagemDeErro != null && log(pasta).contains(mensagemDeErro)) {
                processo.destroyForcibly().waitFor();
            }
        }
        return ler(pasta.resolve("saida.txt"));
    }

    /**
     * Gives an empty string before the log exists, so contains checks fail instead of throwing.
     */
    private static String log(Path pasta) throws IOException {
        Path log = pasta.resolve("log/inicializador.log");
        return Files.exists(log) ? ler(log) : "";
    }

    /**
     * Child processes use the same runtime as the tests, taken from java.home.
     */
    private static String java() {
        return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    }

    /**
     * %064x restores leading zeros that BigInteger drops, e.g. a digest starting with byte 0x00
     * would print as at most 62 digits; signum 1 keeps the value positive.
     */
    private static String sha256(Path arquivo) throws Exception {
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(arquivo))));
    }

    private static String ler(Path arquivo) throws IOException {
        return new String(Files.readAllBytes(arquivo), UTF_8);
    }

    private static void escrever(Path arquivo, String texto) throws IOException {
        Files.write(arquivo, texto.getBytes(UTF_8));
    }

}
