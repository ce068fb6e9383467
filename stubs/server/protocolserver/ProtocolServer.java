// Replacement for the vendor's protocol server, which can't be had here: serves each district's
// newest protocol archive from a folder, on 127.0.0.1 only, the way the app's FileManager asks.
//   java stubs/server/protocolserver/ProtocolServer.java PORT FOLDER
// FOLDER holds one folder a district, each holding archives <Name>.zip; the newest file is the
// district's current protocol. Answers under /protocol:
//   GET|HEAD /protocol/<district>/         the current archive
//   GET|HEAD /protocol/<district>/<date>/  the same, only when it is newer than date
//                                          (dd-MM-yyyy-HH-mm-ss, UTC); otherwise 404
// Errors are 404 with the JSON body {"Error Message": "..."}.
package protocolserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class ProtocolServer {
    private static final String BASE = "/protocol/";

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Protocol server on http://127.0.0.1:" + server.getAddress().getPort() + "/protocol");
    }

    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(BASE, exchange -> {
            try {
                answer(exchange, folder);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, File folder) throws IOException {
        boolean head = exchange.getRequestMethod().equals("HEAD");
        String path = exchange.getRequestURI().getPath().substring(BASE.length());
        String[] parts = path.replaceFirst("/$", "").split("/", -1);
        String district = parts[0];
        File districtFolder = new File(folder, district);
        if (parts.length > 2) {
            sendError(exchange, head, "Not found.");
            return;
        }
        if (district.isEmpty() || district.startsWith(".") || !districtFolder.isDirectory()) {
            sendError(exchange, head, "Unknown district: " + district);
            return;
        }
        File archive = newestArchive(districtFolder);
        if (archive == null) {
            sendError(exchange, head, "No protocol is available for district " + district + ".");
            return;
        }
        if (parts.length == 2) {
            SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy-HH-mm-ss");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            long since;
            try {
                since = format.parse(parts[1]).getTime() / 1000;
            } catch (ParseException e) {
                sendError(exchange, head, "Unrecognised date: " + parts[1]);
                return;
            }
            if (archive.lastModified() / 1000 <= since) {
                sendError(exchange, head, "No newer protocol exists for district " + district + ".");
                return;
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + archive.getName());
        if (head) {
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, archive.length());
        try (OutputStream body = exchange.getResponseBody()) {
            Files.copy(archive.toPath(), body);
        }
    }

    private static File newestArchive(File districtFolder) {
        File newest = null;
        File[] files = districtFolder.listFiles((dir, name) -> name.endsWith(".zip"));
        for (File file : files == null ? new File[0] : files) {
            if (newest == null || file.lastModified() > newest.lastModified()) {
                newest = file;
            }
        }
        return newest;
    }

    private static void sendError(HttpExchange exchange, boolean head, String message) throws IOException {
        String json = "{\"Error Message\": \"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(404, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
