/*
 * Stand-in web server for SelneLin and beltanex: it replaces the tile servers, the download site
 * and the shared-position service, which these machines cannot reach. Both programs use it as
 * their HTTP proxy, so every request arrives with its full URL.
 *
 *   java stubs/StandInServer.java PORT FOLDER
 *
 * Listens on 127.0.0.1 only and logs each request on standard output. It answers:
 * - a request with an "action" query parameter as the shared-position service (readers, positions
 *   and their crypt keys kept in memory; position.set publishes a position as a phone does);
 * - a path under /Download/ as the download site: SelneLin.ver (the newest jar of FOLDER by name,
 *   then its size in bytes) and the files of FOLDER;
 * - anything else as a tile server: a 256x256 image coloured from its zoom/x/y, JPEG when the URL
 *   names jpg, PNG otherwise.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class StandInServer {

    static File folder;

    /** Reader id by pseudo, and the IDs each reader follows. */
    static final Map<String, String> readers = new HashMap<>();
    static final Map<String, Set<String>> followed = new HashMap<>();
    /** Published positions by ID: crypt key, then the position tags (empty: no data yet). */
    static final Map<String, String[]> positions = new HashMap<>();
    static int nextReader = 1;

    public static void main(String[] args) throws Exception {
        folder = new File(args.length > 1 ? args[1] : ".");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 50);
        server.createContext("/", StandInServer::handle);
        server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("StandInServer listening on 127.0.0.1:" + args[0]);
    }

    static void handle(HttpExchange ex) {
        try {
            URI uri = ex.getRequestURI();
            System.out.println(ex.getRequestMethod() + " " + uri);
            Map<String, String> q = query(uri.getRawQuery());
            String path = uri.getPath() == null ? "/" : uri.getPath();
            if (q.containsKey("action")) {
                String reply;
                synchronized (StandInServer.class) {
                    reply = sharedPosition(q);
                }
                send(ex, 200, "text/xml", reply.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/Download/")) {
                download(ex, path.substring("/Download/".length()));
            } else {
                tile(ex, uri.toString(), q);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int p = kv.indexOf('=');
                if (p > 0)
                    q.put(kv.substring(0, p), URLDecoder.decode(kv.substring(p + 1), StandardCharsets.UTF_8));
            }
        return q;
    }

    static String sharedPosition(Map<String, String> q) {
        String rid = q.getOrDefault("rid", "");
        String name = q.getOrDefault("name", "");
        switch (q.get("action")) {
            case "sys.reader.getId":
                if (name.isEmpty())
                    return "<error>Invalid pseudo</error>";
                if (!readers.containsKey(name)) {
                    String id = "R" + (nextReader++);
                    readers.put(name, id);
                    followed.put(id, new HashSet<>());
                }
                return "<rid>" + readers.get(name) + "</rid>";
            case "sys.reader.setId":
                if (!followed.containsKey(rid))
                    return "<error>Invalid RId</error>";
                if (name.isEmpty() || (readers.containsKey(name) && !readers.get(name).equals(rid)))
                    return "<error>Pseudo already used</error>";
                readers.values().remove(rid);
                readers.put(name, rid);
                return "<ok>1</ok>";
            case "position.check":
                return positions.containsKey(q.getOrDefault("id0", "")) ? "<ok>1</ok>" : "<error>Unknown ID</error>";
            case "position.set": {
                String id = q.getOrDefault("id0", "");
                String crypt = q.getOrDefault("crypt0", "");
                String[] pos = positions.get(id);
                if (id.isEmpty() || (pos != null && !pos[0].equals(crypt)))
                    return "<error>Invalid crypt</error>";
                if (q.containsKey("stop")) {
                    positions.remove(id);
                    return "<ok>1</ok>";
                }
                String data = "";
                if (q.containsKey("lat"))
                    data = "<lat>" + q.get("lat") + "</lat><lon>" + q.get("lon") + "</lon>"
                            + "<speed>" + q.getOrDefault("speed", "0") + "</speed>"
                            + "<alt>" + q.getOrDefault("alt", "0") + "</alt>"
                            + "<time>" + (System.currentTimeMillis() / 1000) + "</time>"
                            + "<gray>" + q.getOrDefault("gray", "0") + "</gray>";
                positions.put(id, new String[] {crypt, data});
                return "<ok>1</ok>";
            }
            case "position.get": {
                if (!followed.containsKey(rid))
                    return "<error>Invalid RId</error>";
                StringBuilder reply = new StringBuilder();
                for (int j = 0; q.containsKey("id" + j); j++) {
                    String id = q.get("id" + j);
                    String[] pos = positions.get(id);
                    String data;
                    if (pos == null)
                        data = "Invalid ID";
                    else if (!pos[0].equals(q.getOrDefault("crypt" + j, "")))
                        data = "Invalid crypt";
                    else if (pos[1].isEmpty())
                        data = "No Data";
                    else
                        data = pos[1];
                    if (pos != null)
                        followed.get(rid).add(id);
                    reply.append("<position id=\"").append(id).append("\" >").append(data).append("</position>");
                }
                return reply.toString();
            }
            case "position.clear":
                if (!followed.containsKey(rid))
                    return "<error>Invalid RId</error>";
                if (q.containsKey("id0"))
                    followed.get(rid).remove(q.get("id0"));
                else
                    followed.get(rid).clear();
                return "<ok>1</ok>";
            default:
                return "<error>Unknown action</error>";
        }
    }

    static void download(HttpExchange ex, String name) throws Exception {
        if (name.equals("SelneLin.ver")) {
            File newest = null;
            File[] files = folder.listFiles();
            for (File f : files == null ? new File[0] : files)
                if (f.getName().toLowerCase().endsWith(".jar")
                        && (newest == null || f.getName().compareToIgnoreCase(newest.getName()) > 0))
                    newest = f;
            if (newest == null) {
                send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            send(ex, 200, "text/plain", (newest.getName() + "\n" + newest.length() + "\n").getBytes(StandardCharsets.UTF_8));
            return;
        }
        File f = new File(folder, name);
        if (name.contains("..") || !f.isFile())
            send(ex, 404, "text/plain", new byte[0]);
        else
            send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
    }

    /** x, y and z come from the query, or else from the last three numbers of the path. */
    static void tile(HttpExchange ex, String url, Map<String, String> q) throws Exception {
        String[] nums = url.replaceAll("\\?.*", "").replaceAll("[^0-9]+", " ").trim().split(" ");
        int n = nums.length;
        String z = q.getOrDefault("z", n >= 3 ? nums[n - 3] : "0");
        String x = q.getOrDefault("x", n >= 2 ? nums[n - 2] : "0");
        String y = q.getOrDefault("y", n >= 1 ? nums[n - 1] : "0");
        // Every tile is one flat colour picked from the hash of its z/x/y, inside a dark grey
        // border, instead of map imagery as a real tile server sends; the same tile address always
        // gives the same colour.
        int hash = (z + "/" + x + "/" + y).hashCode();
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor(((hash * 0x9E3779B9) >>> 8) / 16777216f, 0.6f, 0.9f));
        g.fillRect(0, 0, 256, 256);
        g.setColor(Color.DARK_GRAY);
        g.drawRect(0, 0, 255, 255);
        g.dispose();
        boolean jpeg = url.toLowerCase().contains("jpg") || url.toLowerCase().contains("jpeg");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, jpeg ? "jpeg" : "png", out);
        send(ex, 200, jpeg ? "image/jpeg" : "image/png", out.toByteArray());
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0)
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
    }
}
