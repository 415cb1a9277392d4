package br.com.landedor.digitador.stub;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in do servidor de atualização (http://updates.example/app/api), que não se pode obter aqui.
 * Uso: java -jar digitador-stubs.jar PORTA PASTA_DE_VERSOES
 * A pasta de versões tem uma subpasta por versão, cada uma com lib/ e seus jars, e usuarios.properties
 * (usuario=senha) para a liberação de versão. O inicializador chega a ele pelo seu proxy.properties
 * (proxyHost=localhost, proxyPort=PORTA).
 */
public class ServidorAtualizacao {

    private static final String RAIZ = "/app/api/";

    private static final String CONFIG = "dependencies-config.xml";

    public static void main(String[] args) throws IOException {
        File versoes = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try {
                responder(exchange, versoes);
            } catch (Exception ex) {
                ex.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("Servidor de atualização na porta " + args[0] + ", versões em " + versoes.getAbsolutePath());
    }

    private static void responder(HttpExchange exchange, File versoes) throws Exception {
        String caminho = exchange.getRequestURI().getPath();
        String[] partes = caminho.startsWith(RAIZ) ? caminho.substring(RAIZ.length()).split("/") : new String[0];
        byte[] corpo = null;

        if (partes.length == 3 && partes[0].equals("rollout") && partes[1].equals("validar-versao")) {
            corpo = String.valueOf(podeAtualizar(exchange, versoes, partes[2])).getBytes(UTF_8);
        } else if (partes.length >= 3 && partes[0].equals("atualizacao")) {
            File versao = pastaDaVersao(versoes, partes[1]);
            String arquivo = String.join("/", Arrays.copyOfRange(partes, 2, partes.length));
            if (versao == null) {
                corpo = null;
            } else if (arquivo.equals(CONFIG)) {
                corpo = config(versao);
            } else if (arquivo.equals(CONFIG + ".sha256")) {
                corpo = resumo("SHA-256", config(versao)).getBytes(UTF_8);
            } else if (partes.length == 4 && partes[2].equals("lib")) {
                File jar = new File(versao, "lib/" + partes[3]);
                corpo = jar.isFile() ? Files.readAllBytes(jar.toPath()) : null;
            }
        }

        System.out.println(exchange.getRequestMethod() + " " + caminho + " -> " + (corpo == null ? 404 : 200));
        if (corpo == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.sendResponseHeaders(200, corpo.length);
        exchange.getResponseBody().write(corpo);
    }

    // "lasted" é a versão mais nova pelo número; qualquer outro nome, a pasta com esse nome
    private static File pastaDaVersao(File versoes, String nome) {
        File[] pastas = versoes.listFiles(File::isDirectory);
        File escolhida = null;
        for (File pasta : pastas == null ? new File[0] : pastas) {
            boolean serve = nome.equals("lasted")
                    ? escolhida == null || compararVersoes(pasta.getName(), escolhida.getName()) > 0
                    : pasta.getName().equals(nome);
            if (serve) {
                escolhida = pasta;
            }
        }
        return escolhida;
    }

    private static int compararVersoes(String a, String b) {
        String[] x = a.split("\\D+");
        String[] y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diferenca = Long.compare(numero(x, i), numero(y, i));
            if (diferenca != 0) {
                return diferenca;
            }
        }
        return a.compareTo(b);
    }

    private static long numero(String[] partes, int i) {
        return i < partes.length && !partes[i].isEmpty() ? Long.parseLong(partes[i]) : 0;
    }

    // O dependencies-config.xml de uma versão: o que a sua lib/ tem, com o SHA-256 de cada jar
    private static byte[] config(File versao) throws Exception {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<dependencies-config>\n");
        xml.append("    <version>").append(versao.getName()).append("</version>\n");
        File[] jars = new File(versao, "lib").listFiles(File::isFile);
        jars = jars == null ? new File[0] : jars;
        Arrays.sort(jars);
        for (File jar : jars) {
            xml.append("    <dependency>\n        <filename>").append(jar.getName()).append("</filename>\n")
                    .append("        <hash>").append(resumo("SHA-256", Files.readAllBytes(jar.toPath()))).append("</hash>\n")
                    .append("    </dependency>\n");
        }
        return xml.append("</dependencies-config>\n").toString().getBytes(UTF_8);
    }

    private static boolean podeAtualizar(HttpExchange exchange, File versoes, String versao) throws Exception {
        Properties usuarios = new Properties();
        File arquivo = new File(versoes, "usuarios.properties");
        if (arquivo.isFile()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(arquivo), UTF_8)) {
                usuarios.load(reader);
            }
        }
        String usuario = exchange.getRequestHeaders().getFirst("usuario");
        String senha = usuario == null ? null : usuarios.getProperty(usuario);
        return senha != null
                && resumo("MD5", senha.getBytes(UTF_8)).equals(exchange.getRequestHeaders().getFirst("senha"))
                && pastaDaVersao(versoes, versao) != null;
    }

    private static String resumo(String algoritmo, byte[] dados) throws Exception {
        byte[] digest = MessageDigest.getInstance(algoritmo).digest(dados);
        return String.format("%0" + digest.length * 2 + "x", new BigInteger(1, digest));
    }

}
