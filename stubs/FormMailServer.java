// A stand-in for the vendor's form-mail script that ErrorLogDialog posts the error log to, which can't be had here:
// on loopback it takes the form post (email, subject, body), appends the message to a mailbox file and replies
// "calc success.". Start: java stubs/FormMailServer.java [port] [mailbox file]
// (defaults: 8025, mailbox.txt beside this file); point the calculator at it with -Dsmc.formmail.url=<address>.
import com.sun.net.httpserver.*;
import java.io.IOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class FormMailServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8025;
        Path mailbox = args.length > 1 ? Path.of(args[1]) : Path.of(FormMailServer.class.getProtectionDomain()
                .getCodeSource().getLocation().toURI()).resolveSibling("mailbox.txt");
        InetAddress lo = InetAddress.getLoopbackAddress();
        HttpServer server = HttpServer.create(new InetSocketAddress(lo, port), 0);
        server.createContext("/", exchange -> handle(exchange, mailbox));
        server.start();
        System.out.println("Listening on http://" + lo.getHostAddress() + ":"
                + server.getAddress().getPort() + "/ (mailbox " + mailbox.toAbsolutePath() + ")");
    }

    private static void handle(HttpExchange exchange, Path mailbox) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) { // the dialog sends "+" as "%2B" encoded: undo that
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8).replace("%2B", "+"));
            }
        }
        String message = "From: " + form.get("email") + "\nSubject: " + form.get("subject")
                + "\n\n" + form.get("body") + "\n----------\n";
        synchronized (FormMailServer.class) {
            Files.writeString(mailbox, message, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        byte[] bytes = "calc success.".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
