/*
 * Stand-in for the attendance API that Sign_Up calls; the real server can't be had here.
 * POST /api/uniqueid.php answers "Success" for an employee_id that has no registration yet, else "Registered".
 * POST /api/login.php keeps a multipart registration: FOLDER/<employee_id>/ holds one file per field and the
 * photo (profilePic).
 * Alone: java stubs/AttendanceServer.java PORT FOLDER, and the app with -Dattendance.api=http://127.0.0.1:PORT/api/
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class AttendanceServer {
    private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Attendance API stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/api/");
    }

    /** Starts the server on the loopback address; port 0 takes a free port. */
    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/uniqueid.php", exchange -> {
            String id = form(new String(exchange.getRequestBody().readAllBytes(), UTF_8)).get("employee_id");
            answer(exchange, id != null && !new File(folder, id).exists() ? "Success" : "Registered");
        });
        server.createContext("/api/login.php", exchange -> {
            Map<String, byte[]> parts = multipart(exchange);
            // Written aside first, so that a registration shows whole or not at all.
            Path upload = Files.createTempDirectory(folder.toPath(), ".upload");
            for (Map.Entry<String, byte[]> part : parts.entrySet()) {
                Files.write(upload.resolve(part.getKey()), part.getValue());
            }
            Files.move(upload, new File(folder, new String(parts.get("employee_id"), UTF_8)).toPath());
            answer(exchange, "Registered");
        });
        folder.mkdirs();
        server.start();
        return server;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            fields.put(URLDecoder.decode(nameValue[0], UTF_8), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], UTF_8) : "");
        }
        return fields;
    }

    /** The parts of a multipart/form-data body by name; ISO-8859-1 keeps every byte as one char. */
    private static Map<String, byte[]> multipart(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
        Map<String, byte[]> parts = new LinkedHashMap<>();
        for (String part : body.split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(part);
            if (headersEnd >= 0 && name.find() && name.start() < headersEnd) {
                parts.put(name.group(1), part.substring(headersEnd + 4, part.length() - 2).getBytes(ISO_8859_1));
            }
        }
        return parts;
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
