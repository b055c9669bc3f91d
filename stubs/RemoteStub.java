/*
 * Loopback stand-in of the two servers the plugin calls, serving plain files from a folder:
 *   GitHub contents API  GET /repos/{owner}/{repo}/contents/{path}?ref={ref}  -> {folder}/github/{owner}/{repo}/{ref}/{path}, raw
 *   PSTool API (base /pstool)
 *     GET /pstool/projects/{project}/configs/tag/{tag}/meta        -> {folder}/pstool/{project}/tags/{tag}.json, as it is
 *     GET /pstool/projects/{project}/configs/filter?filterId={id}  -> {"bytes": AES/CFB of {folder}/pstool/{project}/filters/{id}}
 *     GET /pstool/projects/{project}/configs/{id}                  -> {"bytes": AES/CFB of {folder}/pstool/{project}/configs/{id}}
 * Usage: java stubs/RemoteStub.java <port> <folder> <AES key, base64> <AES IV, base64>
 * Point the plugin at it with GITHUB_API_URL=http://127.0.0.1:<port> and PS_API_BASE_URL=http://127.0.0.1:<port>/pstool.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class RemoteStub {
    private static final Pattern GITHUB = Pattern.compile("/repos/([^/]+)/([^/]+)/contents/(.+)");
    private static final Pattern META = Pattern.compile("/pstool/projects/([^/]+)/configs/tag/([^/]+)/meta");
    private static final Pattern FILTER = Pattern.compile("/pstool/projects/([^/]+)/configs/filter");
    private static final Pattern CONFIG = Pattern.compile("/pstool/projects/([^/]+)/configs/([^/]+)");

    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args[1]);
        Base64.Decoder base64 = Base64.getDecoder();
        SecretKeySpec key = new SecretKeySpec(base64.decode(args[2]), "AES");
        IvParameterSpec iv = new IvParameterSpec(base64.decode(args[3]));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                String query = exchange.getRequestURI().getQuery();
                Matcher m;
                // The stub returns the raw file whatever the Accept and Authorization headers say.
                // GitHub instead returns JSON metadata unless the raw media type is requested.
                if ((m = GITHUB.matcher(path)).matches()) {
                    // With no leading ref query the stub serves the "main" folder, while GitHub
                    // uses the repository's default branch.
                    String ref = query != null && query.startsWith("ref=") ? query.substring(4) : "main";
                    send(exchange, folder.resolve(Path.of("github", m.group(1), m.group(2), ref, m.group(3))), null, null);
                } else if ((m = META.matcher(path)).matches()) {
                    send(exchange, folder.resolve(Path.of("pstool", m.group(1), "tags", m.group(2) + ".json")), null, null);
                } else if ((m = FILTER.matcher(path)).matches() && query != null && query.startsWith("filterId=")) {
                    send(exchange, folder.resolve(Path.of("pstool", m.group(1), "filters", query.substring(9))), key, iv);
                } else if ((m = CONFIG.matcher(path)).matches()) {
                    send(exchange, folder.resolve(Path.of("pstool", m.group(1), "configs", m.group(2))), key, iv);
                } else {
                    reply(exchange, 404, new byte[0]);
                }
            } catch (Exception e) {
                reply(exchange, 500, e.toString().getBytes());
            }
        });
        server.start();
        System.out.println("RemoteStub serving " + folder + " on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** The file as it is, or, given a key, {"bytes": base64 of the file encrypted with AES/CFB}. */
    private static void send(HttpExchange exchange, Path file, SecretKeySpec key, IvParameterSpec iv) throws Exception {
        if (!Files.isRegularFile(file)) {
            reply(exchange, 404, new byte[0]);
            return;
        }
        byte[] body = Files.readAllBytes(file);
        if (key != null) {
            Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            body = ("{\"bytes\":\"" + Base64.getEncoder().encodeToString(cipher.doFinal(body)) + "\"}").getBytes();
        }
        reply(exchange, 200, body);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
