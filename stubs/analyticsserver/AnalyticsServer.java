/*
 * STAND-IN for the analytics and licensing server that the usage-analytics SDK (com.mitera.rui.sdk)
 * reports to; the real server can't be had here. It speaks the SDK's wire protocol
 * (shared/docs/sdk-server-protocol.md): AES/CFB8 with the product keys of stubs/products.txt,
 * signed line replies with the header "Server: RUI". It registers clients, accepts log uploads
 * into <data>/<client id>.log and hands out the reach-out messages queued as text files in
 * <data>/reachout/. As a licence server it refuses every key.
 *
 * Needs only the JDK. Start it from the repository root:
 *     java stubs/analyticsserver/AnalyticsServer.java --port 80 --data standin-data
 */

package analyticsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AnalyticsServer {
    private static final Path PRODUCTS = Paths.get("stubs", "products.txt");
    private static final String UPLOAD_PATH = "/upload/";
    private static final String FILE_DELIMITER = "++0--===--0++";
    private static final int TRAILER_LENGTH = 20;
    private static final int SIGNATURE_LENGTH = 44;

    private final Map<String, byte[]> productKeys;
    private final Path data;

    /** The decoded body of a request: its text, and the key and cipher state to answer with. */
    private record Request(byte[] content, boolean verified, byte[] key, byte[] replyIV) {
    }

    private AnalyticsServer(Map<String, byte[]> productKeys, Path data) {
        this.productKeys = productKeys;
        this.data = data;
    }

    public static void main(String[] args) throws IOException {
        int port = 80;
        Path data = Paths.get("standin-data");
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--data")) {
                data = Paths.get(args[i + 1]);
            }
        }
        start(port, data);
        System.out.println("Analytics server stand-in on port " + port + ", data in " + data.toAbsolutePath());
    }

    /** Starts the stand-in on the loopback interface; the products come from stubs/products.txt. */
    public static HttpServer start(int port, Path data) throws IOException {
        Map<String, byte[]> keys = new LinkedHashMap<>();
        for (String line : Files.readAllLines(PRODUCTS)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 2 && !line.startsWith("#")) {
                keys.put(fields[0], HexFormat.of().parseHex(fields[1]));
            }
        }
        Files.createDirectories(data.resolve("reachout"));
        AnalyticsServer standIn = new AnalyticsServer(keys, data);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", standIn::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            boolean upload = path.startsWith(UPLOAD_PATH);
            Request request = "true".equals(exchange.getRequestHeaders().getFirst("Content-Cleartext"))
                    ? new Request(body, isSigned(body), null, null) : decrypt(body, upload);
            byte[] content = Arrays.copyOf(request.content(), Math.max(0, request.content().length - SIGNATURE_LENGTH));
            Map<String, String> tags = new LinkedHashMap<>();
            if (upload) {
                tags.put("TYPE", "upload");
                tags.put("CLIENTID", path.substring(UPLOAD_PATH.length()));
            } else {
                for (String line : new String(content, StandardCharsets.UTF_8).split("\n")) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        tags.putIfAbsent(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                    }
                }
            }
            List<String> reply = request.verified()
                    ? answer(tags, content, exchange.getRequestHeaders().getFirst("Host"))
                    : List.of("STATUS:VERIFICATIONERROR");
            System.out.println(tags.getOrDefault("TYPE", "-") + " " + tags.getOrDefault("PRODUCTID", "-") + " "
                    + tags.getOrDefault("CLIENTID", "-") + (request.verified() ? "" : " (bad signature)"));
            send(exchange, request, reply);
        } catch (IOException | GeneralSecurityException | RuntimeException ex) {
            ex.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private List<String> answer(Map<String, String> tags, byte[] content, String host) throws IOException {
        String type = tags.getOrDefault("TYPE", "");
        if (type.equals("newreg")) {
            tags.put("CLIENTID", UUID.randomUUID().toString().replace("-", ""));
            Files.writeString(data.resolve("clients.txt"), tags.get("CLIENTID") + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        String clientId = tags.getOrDefault("CLIENTID", "");
        switch (type) {
            case "newreg":
                return List.of("CLIENTID:" + clientId, "****CONFIG", "CONFIGVERSION:1", "CALLHOMEURL:");
            case "testconn":
                return List.of(productKeys.containsKey(tags.get("PRODUCTID")) ? "STATUS:OK" : "STATUS:INVALIDPROD");
            case "upload":
                return upload(clientId, new GZIPInputStream(new ByteArrayInputStream(content)).readAllBytes());
            case "ping":
                return List.of("STATUS:OK");
            case "sync":
                return List.of("INSTRUCTION:UPLOAD", "URL:" + host + UPLOAD_PATH + clientId);
            case "msgcheck":
                return reachOut();
            case "keycheck":
            case "keyset":
                // the stand-in knows no licence key: type UNKNOWN, not expired, activated, blacklisted or whitelisted
                return List.of("LICENSETYPE:3", "EXPIRED:0", "ACTIVATED:0", "BLACKLISTED:0", "WHITELISTED:0");
            default:
                return List.of("STATUS:UNKNOWNREQUEST");
        }
    }

    /** Appends the event lines of the uploaded log files to the client's log. */
    private List<String> upload(String clientId, byte[] files) throws IOException {
        if (!clientId.matches("[A-Za-z0-9]+")) {
            return List.of("STATUS:INVALIDCLIENT");
        }
        String events = Arrays.stream(new String(files, StandardCharsets.UTF_8).split("\n"))
                .filter(line -> !line.isBlank() && !line.trim().equals(FILE_DELIMITER))
                .map(line -> line + "\n")
                .collect(Collectors.joining());
        Files.writeString(data.resolve(clientId + ".log"), events, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return List.of("STATUS:OK");
    }

    /** Hands out the oldest queued reach-out message, once. */
    private List<String> reachOut() throws IOException {
        File[] queued = data.resolve("reachout").toFile().listFiles(File::isFile);
        if (queued == null || queued.length == 0) {
            return List.of("COUNT:0");
        }
        Arrays.sort(queued, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
        String text = Files.readString(queued[0].toPath()).replaceAll("\\s+", " ").replaceAll("[^\\x20-\\x7e]", "?").trim();
        Files.delete(queued[0].toPath());
        return List.of("COUNT:" + queued.length, "TYPE:1", "MESSAGE:" + text);
    }

    /** Tries each product key on the body and keeps the one whose plaintext carries a valid signature. */
    private Request decrypt(byte[] body, boolean upload) throws GeneralSecurityException {
        if (body.length <= TRAILER_LENGTH) {
            return new Request(new byte[0], false, productKeys.values().iterator().next(), new byte[16]);
        }
        byte[] t = Arrays.copyOfRange(body, body.length - TRAILER_LENGTH, body.length);
        byte[] salt = { t[0], t[7], t[8], t[17] };
        byte[] iv = new byte[16];
        System.arraycopy(t, 1, iv, 0, 6);
        System.arraycopy(t, 9, iv, 6, 8);
        System.arraycopy(t, 18, iv, 14, 2);
        byte[] cipherText = Arrays.copyOf(body, body.length - TRAILER_LENGTH);
        byte[] stream = new byte[16 + cipherText.length];
        System.arraycopy(iv, 0, stream, 0, 16);
        System.arraycopy(cipherText, 0, stream, 16, cipherText.length);
        byte[] replyIV = Arrays.copyOfRange(stream, stream.length - 16, stream.length);
        Request fallback = null;
        for (byte[] productKey : productKeys.values()) {
            byte[] key = effectiveKey(productKey, salt);
            byte[] plain = cfb8(Cipher.DECRYPT_MODE, key, iv, cipherText);
            Request request = new Request(plain, isSigned(plain), key, replyIV);
            boolean plausible = upload ? plain.length > 1 && plain[0] == (byte) 0x1f && plain[1] == (byte) 0x8b
                    : new String(plain, StandardCharsets.ISO_8859_1).startsWith("****REQUESTINFO");
            if (request.verified()) {
                return request;
            }
            if (fallback == null || plausible) {
                fallback = request;
            }
        }
        return fallback;
    }

    /** The SDK's key derivation: the salt takes bytes 0, 4, 8 and 12, all XORed with the key's old bytes there. */
    private static byte[] effectiveKey(byte[] productKey, byte[] salt) {
        byte[] key = productKey.clone();
        byte x = 0;
        for (int i = 0; i < salt.length; i++) {
            x ^= key[i * 4];
            key[i * 4] = salt[i];
        }
        for (int i = 0; i < key.length; i++) {
            key[i] ^= x;
        }
        return key;
    }

    private static byte[] cfb8(int mode, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    private static String signature(byte[] data) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Whether the data ends in the Base64 SHA-256 signature of what comes before it. */
    private static boolean isSigned(byte[] data) {
        int length = data.length - SIGNATURE_LENGTH;
        return length >= 0 && signature(Arrays.copyOf(data, length))
                .equals(new String(data, length, SIGNATURE_LENGTH, StandardCharsets.ISO_8859_1));
    }

    /** Sends the lines and their signature line, encrypted by going on with the request's cipher stream. */
    private static void send(HttpExchange exchange, Request request, List<String> lines) throws IOException, GeneralSecurityException {
        String text = lines.stream().map(line -> line + "\n").collect(Collectors.joining());
        text += signature(text.getBytes(StandardCharsets.UTF_8)) + "\n";
        byte[] reply = text.getBytes(StandardCharsets.UTF_8);
        if (request.key() != null) {
            reply = cfb8(Cipher.ENCRYPT_MODE, request.key(), request.replyIV(), reply);
        }
        exchange.getResponseHeaders().set("Server", "RUI");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}
