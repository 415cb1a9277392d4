/*
 * Keeps the local dependency configuration and lib jars in step with an update server, then puts
 * the jars on the system classpath before the application starts. checkAndUpdate first compares
 * the remote latest version with the local one and, if a rollout check with the user's credentials
 * allows it, replaces dependencies-config.xml with the latest copy. It then verifies that file
 * against the server's published SHA-256 for its version, and finally downloads any jar whose hash
 * differs. All state is static: the shared logger, wired to a log file by the static initializer,
 * and the files dependencies-config.xml, lib, cfg/user.xml and proxy.properties in the working
 * directory. configureProxy is meant to run before checkAndUpdate so that the proxy system
 * properties are set before any connection opens.
 */
package br.com.landedor.digitador.initialization.update;

import br.com.landedor.digitador.initialization.InitializationException;
import br.com.landedor.digitador.initialization.model.Credentials;
import br.com.landedor.digitador.initialization.model.Dependency;
import br.com.landedor.digitador.initialization.model.DependencyConfig;
import br.com.landedor.digitador.initialization.model.MissingUserException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarFile;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UpdateManager {

    private final static Logger logger = Logger.getLogger(UpdateManager.class.getName());

    /**
     * Server URLs are built by joining these pieces; versioned paths put a config version where
     * LAST_VERSION would go, giving ROOT + UPDATE + version + DEPENDENCIES_CONFIG_XML.
     */
    private static final String PROTOCOL = "http://";

    private static final String SERVER_URL = "updates.example";

    private static final String ROOT = "/app/api";

    private static final String UPDATE = "/atualizacao/";

    private static final String LAST_VERSION = "lasted";

    private static final String DEPENDENCIES_CONFIG_XML = "/dependencies-config.xml";

    private static final String SHA256_POSFIX = ".sha256";

    /**
     * Address of the newest configuration; openRemoteConfig requests it anew on every call.
     */
    private static String dependenciesConfigUrl = PROTOCOL + SERVER_URL + ROOT + UPDATE + LAST_VERSION + DEPENDENCIES_CONFIG_XML;

    private static String dependenciesConfigSha256Url = PROTOCOL + SERVER_URL + ROOT + UPDATE + LAST_VERSION + DEPENDENCIES_CONFIG_XML + SHA256_POSFIX;

    static {
        // Runs once, on first use of the class, so the file handler is in place before
        // configureProxy or checkAndUpdate log anything.
        setupLogging();
    }

    /**
     * Asks the rollout endpoint whether this user may move to version, sending the user name and
     * the MD5 hex of the decoded password as request headers. Only a 200 response whose body, with
     * whitespace removed, reads true in any case yields true. Any other status yields false, and
     * network or hashing errors propagate to canUpdateTo.
     */
    private static boolean validateRollout(Credentials credentials, String version) throws IOException, NoSuchAlgorithmException {

        String urlString = PROTOCOL + SERVER_URL + ROOT + "/rollout/validar-versao/" + version;

        HttpURLConnection con = openConnection("GET", urlString);

        con.setRequestProperty("usuario", credentials.user);
        con.setRequestProperty("senha", md5Hex(credentials.password));
        con.setRequestProperty("Content-Type", "application/json");

        int responseCode = con.getResponseCode();

        logger.severe("Resposta [" + responseCode + " - " + con.getResponseMessage() + "]");

        if (responseCode == HttpURLConnection.HTTP_OK) {
            try (InputStream responseStream = con.getInputStream()) {
                return Boolean.valueOf(readTokens(responseStream));
            }
        }

        return false;

    }

    /**
     * Gate for the latest-config download: it reads the credentials and passes them to
     * validateRollout. A missing or unreadable cfg/user.xml surfaces as MissingUserException and
     * allows the update, while every other failure, such as an unreachable server, denies it.
     */
    private static boolean canUpdateTo(String version) {

        try {

            Credentials credentials = readUserCredentials();

            logger.severe("Usuário [" + credentials + "], verificando se usuário pode atualizar para versão [" + version + "]");

            boolean canUpdate = validateRollout(credentials, version);
            logger.severe("Usuário pode atualizar [" + canUpdate + "]");

            return canUpdate;

        } catch (MissingUserException missingEx) {

            logger.severe(UpdateManager.stackTraceToString(missingEx));
            return true;

        } catch (Exception ex) {

            logger.severe(UpdateManager.stackTraceToString(ex));

            return false;

        }

    }

    /**
     * Runs two phases, each with its own catch, so a failure in the version check still lets the
     * dependency phase run. With verificarAtualizacoes false the version and config checks are
     * skipped, but the jar check against the local config still runs and may download.
     */
    public static void checkAndUpdate(boolean verificarAtualizacoes) {
        logger.info("Verificando atualização");

        try {

            if (verificarAtualizacoes && hasNewVersion()) {

                logger.info("Novas atualizações encontradas");

                // The remote config is fetched again here, after hasNewVersion, to learn which
                // version the rollout check must approve.
                DependencyConfig remoteConfig = parseDependencyConfig(openRemoteConfig());

                if (canUpdateTo(remoteConfig.version)) {
                    // Overwrites the local dependencies-config.xml with the latest copy, so the
                    // checksum step below works against that new version.
                    downloadDefaultConfig();
                }

            }

        } catch (Exception ex) {
            logger.severe("Ocorreu um erro ao verificar atualização");
            logger.severe(stackTraceToString(ex));
        }

        try {
            
            logger.info("Verificando dependencias");
            
            if (verificarAtualizacoes) {
                try {
                    // The version in the checksum URL comes from the local file, so after a
                    // download above it is the newly fetched version.
                    DependencyConfig local = parseDependencyConfig(openLocalConfig());
                    
                    HttpURLConnection lastChecksumFileConnection = openConnection("GET", PROTOCOL + SERVER_URL + ROOT + UPDATE + local.version + DEPENDENCIES_CONFIG_XML + SHA256_POSFIX);
                    
                    // readTokens strips whitespace, so a checksum file ending in a newline still
                    // compares equal to the 64-character hex from sha256.
                    String lastChecksum = readTokens(lastChecksumFileConnection.getInputStream());
                    
                    logger.info("checksum do arquivo remoto = " + lastChecksum);

                    // A second stream is opened because the one parsed above has already been
                    // consumed.
                    String localChecksum = sha256(openLocalConfig());

                    logger.info("checksum do arquivo local = " + localChecksum);                    

                    if (!localChecksum.equals(lastChecksum)) {
                        // A mismatch replaces the local file with the server's copy for the
                        // version that file names.
                        downloadVersionedConfig();
                    }
                    
                } catch(Exception ex) {
                    // Any failure above, such as an unreadable local file or no server access,
                    // triggers one more download. If that also fails, startup continues with the
                    // existing local file and only aborts to the outer catch when none exists.
                    try {
                        downloadVersionedConfig();
                    } catch (InitializationException downloadEx) {
                        if (!new File("dependencies-config.xml").exists()) {
                            throw downloadEx;
                        }
                        logger.severe(stackTraceToString(downloadEx));
                    }
                }
            }

            // From here on only the local file decides which jars are needed; a parse failure ends
            // the phase with a message dialog.
            final DependencyConfig local = parseDependencyConfig(openLocalConfig());

            File libDirectory = new File("lib");
            // A plain file named lib is deleted so the directory can be created in its place.
            if (!libDirectory.exists()) {
                libDirectory.mkdir();
            } else if (libDirectory.isFile()) {
                libDirectory.delete();
                libDirectory.mkdir();
            }

            // LinkedHashMap keeps config order, so downloads run in the order of the dependency
            // elements; a filename listed twice keeps a single entry.
            Map<File, String> filesToDownload = new LinkedHashMap<>();
            for (Dependency dependency : local.dependencies) {
                File file = new File("lib", dependency.filename);

                String expectedHash = dependency.hash;
                // fileSha256 returns null for a file it cannot open; for a missing file the exists
                // test below short-circuits before equals is reached.
                String actualHash = fileSha256(file);

                if (!file.exists() || !actualHash.equals(expectedHash)) {
                    filesToDownload.put(file, expectedHash);
                } else {
                    // Jars whose hash matches go on the classpath at once; the rest are added
                    // after their download below.
                    addToClasspath(file);
                }
            }

            if (!filesToDownload.isEmpty()) {
                // The progress window is sized by the number of jars to fetch, and items are
                // numbered from 1.
                DownloadProgress.open(filesToDownload.size());

                // Counter shared by the loop: incrementAndGet gives 1, 2, 3 for startItem, and get
                // repeats that number for finishItem.
                AtomicInteger index = new AtomicInteger(0);

                for (File file : filesToDownload.keySet()) {

                    DownloadProgress.startItem(index.incrementAndGet());

                    try {
                        // Jars come from the lib folder under the local config's version; for
                        // example, version 2.0 and a.jar give ROOT/atualizacao/2.0/lib/a.jar.
                        downloadFile(new URL(String.format("%s/atualizacao/%s/lib/%s", PROTOCOL + SERVER_URL + ROOT, local.version, file.getName())), file);
                        // The downloaded file is hashed again and must match its config entry, or
                        // it counts as a download failure.
                        if (!fileSha256(file).equals(filesToDownload.get(file))) {
                            throw new InitializationException("Hash do arquivo baixado não confere com a configuração: " + file.getName());
                        }
                    } catch(Exception ex) {
                        logger.severe("Falha ao baixar arquivo [" + file + "]");
                        logger.severe(stackTraceToString(ex));
                        // The progress window closes before rethrowing, and the wrapped message is
                        // what the outer catch shows; jars after this one are not attempted.
                        DownloadProgress.close();
                        throw new InitializationException("Erro ao baixar arquivo " + file.getName(), ex);
                    }

                    addToClasspath(file);

                    DownloadProgress.finishItem(index.get());
                }

                DownloadProgress.close();
            }

        } catch (Exception ex) {
            logger.severe("Ocorreu um erro ao verificar as dependencias");
            logger.severe(stackTraceToString(ex));
            // The dialog shows only the exception message, and the full trace goes to the log;
            // Main still starts Digitador afterwards.
            JOptionPane.showMessageDialog(null, ex.getMessage());
        }
    }

    /**
     * Each call opens a new stream on the working-directory file, for a single parse or hash.
     */
    private static InputStream openLocalConfig() throws FileNotFoundException {
        return new FileInputStream("dependencies-config.xml");
    }

    /**
     * Goes through openConnection, so the request carries the timestamp query and no-cache
     * headers; an error status makes getInputStream throw IOException.
     */
    private static InputStream openRemoteConfig() throws IOException {
        return openConnection("GET", dependenciesConfigUrl).getInputStream();
    }

    /**
     * Reads the user and pass elements of cfg/user.xml and decodes the stored password with
     * PasswordDecoder. A missing file and every parse or decode error all become
     * MissingUserException, so callers cannot tell them apart.
     */
    private static Credentials readUserCredentials() {

        File file = new File("cfg" + File.separator + "user.xml");

        try {

            if (!file.exists()) {
                throw new MissingUserException();
            }

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Entidades externas desativadas
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(file);
            // readXmlValue yields null for an absent element, so either credential may be null
            // here.
            Credentials credentials = new Credentials(readXmlValue(doc, "user"), readXmlValue(doc, "pass"));

            credentials.password = PasswordDecoder.decode(credentials.password);

            return credentials;

        } catch (Exception e) {
            throw new MissingUserException();
        }
    }

    /**
     * True only when both configs parse and their version strings differ; versions are compared
     * for equality, not order. The remote config is read first, so an unreachable server is
     * reported without touching the local file. Parse errors arrive as InitializationException and
     * propagate to checkAndUpdate.
     */
    private static boolean hasNewVersion() {
        try {

            DependencyConfig remote = parseDependencyConfig(openRemoteConfig());
            DependencyConfig local = parseDependencyConfig(openLocalConfig());

            return !local.version.equals(remote.version);
        } catch (MalformedURLException ex) {
            logger.severe(stackTraceToString(ex));
            throw new InitializationException("URL de acesso ao servidor de atualização de versão com formato inválido", ex);
        } catch (FileNotFoundException ex) {
            logger.severe(stackTraceToString(ex));
            downloadDefaultConfig();
            return false;
        } catch (NoRouteToHostException ex) {
            logger.severe("Sem acesso ao servidor de atualização de versão do ePan");
            logger.severe(stackTraceToString(ex));
        } catch (IOException e) {
            logger.severe("Sem acesso ao servidor de atualização de versão do ePan");
            logger.severe(stackTraceToString(e));
        }

        // An unreachable server or another I/O error falls through to false, so the application
        // starts with its current config.
        return false;
    }

    /**
     * Builds a DependencyConfig from every dependency element at any depth, taking the text of its
     * first filename and hash descendants plus the text of the document's first version element.
     * Any failure is logged and rethrown as InitializationException.
     */
    private static DependencyConfig parseDependencyConfig(InputStream inputStream) {
        try {

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Entidades externas desativadas
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder docBuilder = dbFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(inputStream);

            // normalize merges adjacent text nodes, so the first-child lookup in readXmlValue gets
            // the whole text.
            doc.getDocumentElement().normalize();

            NodeList nodeList = doc.getElementsByTagName("dependency");

            List<Dependency> dependencies = new ArrayList<>();
            for (int i = 0; i < nodeList.getLength(); i++) {
                Element element = (Element) nodeList.item(i);
                dependencies.add(new Dependency(readXmlValue(element, "filename"), readXmlValue(element, "hash")));
            }

            return new DependencyConfig(readXmlValue(doc, "version"), dependencies);
        } catch (Exception e) {
            logger.severe(stackTraceToString(e));
            throw new InitializationException("Erro ao processar arquivo de configuração.", e);
        }
    }

    /**
     * Accepts an Element or a Document and returns the value of the first child of the first
     * descendant named nodeName, usually its text. A missing element, an empty element, or another
     * argument type leaving nodeList null all return null instead of throwing.
     */
    private static String readXmlValue(Object element, String nodeName) {
        try {
            NodeList nodeList = null;

            if (element instanceof Element) {
                nodeList = ((Element) element).getElementsByTagName(nodeName);
            } else if (element instanceof Document) {
                nodeList = ((Document) element).getElementsByTagName(nodeName);
            }

            return nodeList.item(0).getChildNodes().item(0).getNodeValue();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * When the system class loader is a URLClassLoader, the jar URL is added through its protected
     * addURL by reflection. Otherwise the instrumentation held by ClasspathAgent appends the jar
     * to the system class loader search. Any failure becomes InitializationException and ends the
     * dependency phase.
     */
    private static void addToClasspath(File f) {
        try {
            ClassLoader systemClassLoader = ClassLoader.getSystemClassLoader();
            if (systemClassLoader instanceof URLClassLoader) {
                Method method = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
                method.setAccessible(true);
                method.invoke(systemClassLoader, f.toURI().toURL());
            } else {
                ClasspathAgent.instrumentation.appendToSystemClassLoaderSearch(new JarFile(f));
            }
        } catch (Exception e) {
            throw new InitializationException(String.format("Erro ao adicionar %s no classpath do ePan", f.getName()), e);
        }
    }

    /**
     * Returns the lowercase hex SHA-256 of the file, or null when it cannot be opened or read.
     */
    private static String fileSha256(File file) {
        try {
            return sha256(new FileInputStream(file));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Hashes the string's bytes in the platform default charset and formats the MD5 digest as 32
     * lowercase hex characters, the form validateRollout sends.
     */
    private static String md5Hex(String data) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");

        InputStream input = new ByteArrayInputStream(data.getBytes());
        
        byte[] buffer = new byte[1024];
        int read = 0;
        while ((read = input.read(buffer)) != -1) {
            md.update(buffer, 0, read);
        }
        input.close();

        byte[] digest = md.digest();

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < digest.length; i++) {
            // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, keeping
            // the zero pad: byte 0x0a gives 266, "10a", then "0a"; byte -1 masks to 255, gives
            // 511, "1ff", then "ff".
            builder.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
        }
        return builder.toString();
    }
    
    /**
     * Reads the stream to its end in 1 KB chunks and closes it, so every caller passes a fresh
     * stream; it returns 64 lowercase hex characters, padded as in md5Hex.
     */
    private static String sha256(InputStream inputStream) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");

        byte[] buffer = new byte[1024];
        int read = 0;
        while ((read = inputStream.read(buffer)) != -1) {
            md.update(buffer, 0, read);
        }
        inputStream.close();

        byte[] digest = md.digest();

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < digest.length; i++) {
            builder.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
        }
        return builder.toString();
    }
    
    /**
     * Joins every whitespace-separated token with no separator, so "ab cd\n" becomes "abcd".
     * Closing the scanner also closes the given stream, and the platform default charset is used.
     */
    private static String readTokens(InputStream is) {
        BufferedReader bfReader = new BufferedReader(new InputStreamReader(is));
        Scanner scanner = new Scanner(bfReader);

        final StringBuilder builder = new StringBuilder();
        while (scanner.hasNext()) {
            builder.append(scanner.next());
        }
        scanner.close();
        return builder.toString();
    }

    /**
     * Fetches the newest config over dependencies-config.xml, wrapping any failure in
     * InitializationException.
     */
    private static void downloadDefaultConfig() {
        try {            
            downloadFile(new URL(PROTOCOL + SERVER_URL + ROOT + UPDATE + LAST_VERSION + DEPENDENCIES_CONFIG_XML), new File("dependencies-config.xml"));
        } catch (Exception ex) {
            throw new InitializationException("Erro ao baixar arquivo de configuração", ex);
        }
    }

    /**
     * Re-downloads the config for the version named in the current local file and overwrites it.
     * It needs a parsable local file, so it fails when none exists.
     */
    private static void downloadVersionedConfig() {
        try {
            DependencyConfig local = parseDependencyConfig(openLocalConfig());
            downloadFile(new URL(PROTOCOL + SERVER_URL + ROOT + UPDATE + local.version + DEPENDENCIES_CONFIG_XML), new File("dependencies-config.xml"));
        } catch (Exception ex) {
            throw new InitializationException("Erro ao baixar arquivo de configuração", ex);
        }
    }

    /**
     * Tries up to three times, opening the URL anew each time and truncating the target file. Each
     * failure, the third included, is logged and followed by a three-second pause; after three
     * failures InitializationException is thrown.
     */
    private static void downloadFile(URL url, File fileToLocal) {

        logger.info("download arquivo [" + fileToLocal + "]");

        int attempt = 1;
        boolean downloaded = false;

        while (attempt <= 3) {

            try {

                try (ReadableByteChannel rbc = Channels.newChannel(url.openStream());
                        FileOutputStream fos = new FileOutputStream(fileToLocal)) {
                    // transferFrom with Long.MAX_VALUE copies until the blocking source channel
                    // reaches end of stream.
                    fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
                }
                downloaded = true;
                break;

            } catch (Exception ex) {

                logger.log(
                        Level.SEVERE,
                        String.format("Falha ao baixar arquivo [" + fileToLocal + "]. Tentativa %s de %s.", attempt, 3),
                        ex
                );

                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    // An interrupt during the pause is printed and the retry loop carries on.
                    e.printStackTrace();
                }

                attempt++;
            }

        }

        if (!downloaded) {
            throw new InitializationException("Após 3 tentativas, não foi possível baixar arquivo [" + fileToLocal + "].");
        }
    }

    /**
     * Removes the logger's own handlers and appends to log/inicializador.log in UTF-8. The log
     * directory is created first because FileHandler does not create parent directories. Failures
     * go to standard output, since the logger may have no handler yet, and parent handlers are not
     * disabled, so records also reach the root logger's handlers.
     */
    private static void setupLogging() {
        try {
            for (Handler handler : logger.getHandlers()) {
                logger.removeHandler(handler);
            }

            File logDirectory = new File("log");
            logDirectory.mkdir();

            SimpleFormatter formatterTxt = new SimpleFormatter();

            FileHandler fileHandler = new FileHandler("log/inicializador.log", true);
            fileHandler.setEncoding("UTF-8");

            fileHandler.setFormatter(formatterTxt);

            logger.addHandler(fileHandler);
        } catch (Exception ex) {
            System.out.println(stackTraceToString(ex));
        }

    }

    /**
     * Public so that Main logs full traces the same way.
     */
    public static String stackTraceToString(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }
    
    /**
     * Appends a d query parameter holding the current time to the second and sets no-cache
     * headers, so caches are less likely to serve an old config or checksum. The address is
     * expected to have no query yet, since ?d= is always appended. The connection is only
     * configured here; the request goes out when the caller reads the response code or input
     * stream.
     */
    private static HttpURLConnection openConnection(String method, String address) throws IOException{
        
        URL url = new URL(address + "?d=" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("ddMMyyyyHHmmss")));        
        
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        
        con.setRequestProperty("Cache-Control", "no-cache");
        con.setRequestProperty("Pragma", "no-cache");
        con.setRequestProperty("Expires", "0");
        con.setRequestMethod(method);
        con.setUseCaches(false);
        
        return con;
    }

    /**
     * Reads proxyHost and proxyPort from proxy.properties in the working directory and, when both
     * are set, applies them to HTTP, HTTPS and FTP through system properties, which later URL
     * connections pick up. Every failure is logged and ignored, leaving direct connections.
     */
    public static void configureProxy() {
        
        File proxyConfiguration = null;

        try {

            proxyConfiguration = new File("proxy.properties");

            // File.length returns 0 for a missing file as well as an empty one, so either case
            // first copies the classpath resource of the same name into place.
            if (proxyConfiguration.length() == 0) {
                try (InputStream resourceStream = ClassLoader.getSystemResourceAsStream(proxyConfiguration.getName())) {
                    byte[] bytes = new byte[resourceStream.available()];
                    resourceStream.read(bytes);

                    try (FileOutputStream fileOutputStream = new FileOutputStream(proxyConfiguration)) {
                        fileOutputStream.write(bytes);
                    }
                }
            }

            try (FileInputStream inputStream = new FileInputStream(proxyConfiguration)) {

                Properties props = new Properties();

                props.load(inputStream);

                String proxyHost = props.getProperty("proxyHost");
                String proxyPort = props.getProperty("proxyPort");
                
                // If either value is absent or empty, nothing is set and connections stay direct.
                if (proxyHost != null && !proxyHost.isEmpty() && proxyPort != null && !proxyPort.isEmpty()) {

                    // Stripping non-digits must not shorten the port: "8080" passes, while "80a"
                    // shrinks to "80", gets logged and sets no proxy.
                    if (proxyPort.replaceAll("[^0-9]", "").length() != proxyPort.length()) {
                        logger.severe("Valor [" + proxyPort + "] inválido para propriedade [proxyPort] de proxy.");
                        return;
                    }

                    // useSystemProxies is enabled too, and the explicit host and port go to all
                    // three protocols.
                    System.setProperty("java.net.useSystemProxies", "true");
                    System.setProperty("http.proxyHost", proxyHost);
                    System.setProperty("http.proxyPort", proxyPort);
                    System.setProperty("https.proxyHost", proxyHost);
                    System.setProperty("https.proxyPort", proxyPort);
                    System.setProperty("ftp.proxyHost", proxyHost);
                    System.setProperty("ftp.proxyPort", proxyPort);
                    
                } 
            }
            
        } catch (Exception e) {

            // A missing bundled resource, an unreadable file or a load error all end here.
            logger.severe("Falha ao carregar configurações de proxy.");

        }

    }
}
