/*
 * Stand-in for the Zipper server: a small working replacement of the REST service that the app's
 * RestService calls, for this machine. It answers the five calls from what the app sends: one RSA
 * key pair for its run, accounts read from a JSON file, file totals from a media folder
 * (<media>/<userid>/), and a real zip of an account's files. Sending the email is the one part it
 * only records: it prints the message and keeps it in outbox.
 *
 * Start: java zipper.ZipperServer [port] [accounts file] [media folder]
 * (defaults 8080, stubs/accounts.json, stubs/media).
 */
package zipper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;

public class ZipperServer {
    static class Account {
        String userid;
        String password;
        String email;
    }

    private static final Set<String> IMAGES = Set.of("jpg", "jpeg", "png", "gif", "bmp", "heic", "webp");
    private static final Set<String> VIDEOS = Set.of("mp4", "mov", "3gp", "mkv", "avi", "m4v");

    /** The messages that would have been emailed, in the order they were sent. */
    public final List<String> outbox = new CopyOnWriteArrayList<>();

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final KeyPair keyPair;
    private final File media;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Set<String> uuids = ConcurrentHashMap.newKeySet();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> states = new ConcurrentHashMap<>();
    private final Map<String, String> notifyAddresses = new ConcurrentHashMap<>();

    public ZipperServer(int port, File accountsFile, File media) throws IOException, GeneralSecurityException {
        this.media = media;
        try (Reader reader = new InputStreamReader(new FileInputStream(accountsFile), StandardCharsets.UTF_8)) {
            List<Account> list = gson.fromJson(reader, new TypeToken<List<Account>>() {}.getType());
            for (Account account : list) {
                accounts.put(account.userid, account);
            }
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4));
        keyPair = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/v1/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The file that a zip request writes for this endpoint. */
    public File zipFile(String endpointId) {
        return new File(media, endpointId + ".zip");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String call = exchange.getRequestMethod() + " " + path[2] + (path.length > 3 ? "/" + path[3] : "");
        if (call.equals("HEAD security/secretKey")) {
            String uuid = UUID.randomUUID().toString();
            uuids.add(uuid);
            exchange.getResponseHeaders().add("x-fa-secret-key", ((RSAPublicKey) keyPair.getPublic()).getModulus().toString());
            exchange.getResponseHeaders().add("x-fa-uuid", uuid);
            exchange.sendResponseHeaders(200, -1);
        } else if (call.equals("POST security/authenticate")) {
            authenticate(exchange);
        } else {
            String endpointId = path.length > 3 ? path[3] : "";
            String token = exchange.getRequestHeaders().getFirst("x-fa-auth-token");
            if (token == null || !endpointId.equals(tokens.get(token))) {
                exchange.sendResponseHeaders(401, -1);
            } else if (call.startsWith("GET status/")) {
                sendJson(exchange, status(endpointId));
            } else if (call.startsWith("POST zip/")) {
                sendJson(exchange, zip(endpointId));
            } else if (call.startsWith("POST notify/")) {
                try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                    notifyAddresses.put(endpointId, gson.fromJson(reader, Map.class).get("emailAddress").toString());
                }
                sendMailIfReady(endpointId);
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        }
    }

    private void authenticate(HttpExchange exchange) throws IOException {
        String uuid = exchange.getRequestHeaders().getFirst("x-fa-uuid");
        String authorization = exchange.getRequestHeaders().getFirst("x-fa-authorization");
        Account account = null;
        if (uuid != null && uuids.contains(uuid) && authorization != null) {
            try {
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
                // Upper-case hex; the leading 01 keeps the zeros at its start.
                byte[] encrypted = new BigInteger("01" + authorization, 16).toByteArray();
                byte[] plain = cipher.doFinal(encrypted, 1, encrypted.length - 1);
                Map<?, ?> credentials = gson.fromJson(new String(plain, StandardCharsets.UTF_8), Map.class);
                Account candidate = accounts.get(String.valueOf(credentials.get("userid")));
                if (candidate != null && candidate.password.equals(credentials.get("password"))) {
                    account = candidate;
                }
            } catch (GeneralSecurityException | RuntimeException e) {
                // Not a credential that this server's key encrypted: refused below.
            }
        }
        if (account == null) {
            exchange.sendResponseHeaders(401, -1);
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, account.userid);
        exchange.getResponseHeaders().add("x-fa-auth-token", token);
        exchange.getResponseHeaders().add("x-fa-endpoint-id", account.userid);
        exchange.getResponseHeaders().add("x-fa-email-address", account.email);
        exchange.sendResponseHeaders(200, -1);
    }

    private Map<String, Object> status(String endpointId) {
        List<String> missing = new ArrayList<>();
        long imageSize = 0, videoSize = 0, totalSize = 0;
        int images = 0, videos = 0, files = 0;
        for (File file : files(endpointId)) {
            files++;
            if (file.length() == 0) {
                missing.add(file.getName());
                continue;
            }
            String name = file.getName().toLowerCase(Locale.ROOT);
            String extension = name.substring(name.lastIndexOf('.') + 1);
            totalSize += file.length();
            if (IMAGES.contains(extension)) {
                images++;
                imageSize += file.length();
            } else if (VIDEOS.contains(extension)) {
                videos++;
                videoSize += file.length();
            }
        }
        Map<String, Object> fileStatus = new LinkedHashMap<>();
        fileStatus.put("missingFileNames", missing);
        fileStatus.put("totalFiles", files);
        fileStatus.put("totalImageSize", imageSize);
        fileStatus.put("totalImages", images);
        fileStatus.put("totalMissingFiles", missing.size());
        fileStatus.put("totalSize", totalSize);
        fileStatus.put("totalVideo", videos);
        fileStatus.put("totalVideoSize", videoSize);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("email", accounts.get(endpointId).email);
        body.put("fileStatusDTO", fileStatus);
        body.put("status", states.getOrDefault(endpointId, "NA"));
        return body;
    }

    private Map<String, Object> zip(String endpointId) {
        List<File> files = new ArrayList<>();
        for (File file : files(endpointId)) {
            if (file.length() > 0) {
                files.add(file);
            }
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("success", !files.isEmpty());
        if (files.isEmpty()) {
            body.put("reason", "There are no uploaded files to zip.");
            return body;
        }
        states.put(endpointId, "DOWNLOAD_INITIATED");
        new Thread(() -> {
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile(endpointId)))) {
                for (File file : files) {
                    zip.putNextEntry(new ZipEntry(file.getName()));
                    Files.copy(file.toPath(), zip);
                    zip.closeEntry();
                }
            } catch (IOException e) {
                e.printStackTrace();
                states.put(endpointId, "NA");
                return;
            }
            states.put(endpointId, "ZIPPED_UPLOAD_COMPLETED");
            sendMailIfReady(endpointId);
        }).start();
        return body;
    }

    private synchronized void sendMailIfReady(String endpointId) {
        String address = notifyAddresses.get(endpointId);
        if (address != null && "ZIPPED_UPLOAD_COMPLETED".equals(states.get(endpointId))) {
            notifyAddresses.remove(endpointId);
            String message = "To: " + address + "\nSubject: Your download is ready\n\n"
                    + "Your photos and videos are zipped: " + zipFile(endpointId).getName() + "\n";
            System.out.println(message);
            outbox.add(message);
        }
    }

    private File[] files(String endpointId) {
        File[] files = new File(media, endpointId).listFiles(File::isFile);
        return files == null ? new File[0] : files;
    }

    private void sendJson(HttpExchange exchange, Object body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File accounts = new File(args.length > 1 ? args[1] : "stubs/accounts.json");
        File media = new File(args.length > 2 ? args[2] : "stubs/media");
        new ZipperServer(port, accounts, media).start();
        System.out.println("Zipper server stand-in on http://localhost:" + port + "/, media in " + media);
    }
}
