/*
 * Stand-in for the web image search service that FetchImageTask queries, which can't be reached
 * here. GET /search?q=TEXT answers with the URLs of the images in its folder whose file names share
 * a word with TEXT, one a line, most shared words first (nothing when none match); GET /images/NAME
 * serves that image.
 * Run: java stubs/imagesearch/ImageSearchServer.java [port, 8089] [folder, stubs/images]
 */
package imagesearch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

public class ImageSearchServer {
    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8089, new File(args.length > 1 ? args[1] : "stubs/images"));
    }

    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/search", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            Set<String> wanted = words(URLDecoder.decode(query == null ? "" : query.replaceFirst("^q=", ""), StandardCharsets.UTF_8));
            List<String> names = new ArrayList<>(Arrays.asList(folder.list()));
            names.removeIf(name -> shared(name, wanted) == 0);
            names.sort(Comparator.comparingInt((String name) -> -shared(name, wanted)).thenComparing(name -> name));
            StringBuilder answer = new StringBuilder();
            for (String name : names) {
                answer.append("http://" + exchange.getRequestHeaders().getFirst("Host") + "/images/" + name + "\n");
            }
            send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/images/", exchange -> {
            File image = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
            send(exchange, image.isFile() ? 200 : 404, image.isFile() ? Files.readAllBytes(image.toPath()) : new byte[0]);
        });
        server.start();
        return server;
    }

    private static Set<String> words(String text) {
        Set<String> words = new HashSet<>(Arrays.asList(text.toLowerCase(Locale.ROOT).split("[^a-z0-9]+")));
        words.remove("");
        return words;
    }

    /** How many words of the file name, less its extension, are wanted. */
    private static int shared(String fileName, Set<String> wanted) {
        Set<String> words = words(fileName.replaceFirst("\\.[^.]*$", ""));
        words.retainAll(wanted);
        return words.size();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
