/*
 * Stand-in for the app's recharge server, which can't be had here: a small JDK HTTP server on this
 * machine's loopback that answers the app's requests in the XML that AddBene reads.
 * Run alone as `java stubs/RechargeServer.java [port]` (port 8090 by default, as in base_url).
 * Its sign-in is a stand-in too: UserName and Password are not checked.
 * The OTP "SMS" is printed with the sender's mobile.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class RechargeServer {

    /** Id, bank, IFSC. */
    static final String[][] BANKS = {
            {"1", "State Bank of India", "SBIN0001234"},
            {"2", "Syndicate Bank", "SYNB0005678"},
            {"3", "HDFC Bank", "HDFC0000123"},
            {"4", "ICICI Bank", "ICIC0000456"},
            {"5", "Punjab National Bank", "PUNB0012300"},
    };

    /** The OTP of each beneficiary that waits for it, by id. */
    public final Map<String, String> pending = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1000);
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    public RechargeServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        String body;
        switch (exchange.getRequestURI().getPath()) {
            case "/getifsc.aspx":
                StringBuilder xml = new StringBuilder("<NewDataSet>");
                for (String[] bank : BANKS) {
                    xml.append("<Recharge><Id>").append(bank[0]).append("</Id><Bank>").append(bank[1])
                            .append("</Bank><IFSCode>").append(bank[2]).append("</IFSCode></Recharge>");
                }
                body = xml.append("</NewDataSet>").toString();
                break;
            case "/addbene.aspx":
                body = addBene(query);
                break;
            case "/addbeneotp.aspx":
                body = verifyOtp(query.get("beneid"), query.get("otp"));
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String addBene(Map<String, String> query) {
        String ifsc = query.getOrDefault("beneifsc", "").trim().toUpperCase();
        for (String[] bank : BANKS) {
            if (bank[2].equals(ifsc)) {
                String id = String.valueOf(nextId.getAndIncrement());
                String otp = String.format("%06d", random.nextInt(1000000));
                pending.put(id, otp);
                System.out.println("SMS to " + query.get("mobile") + ": your OTP is " + otp);
                return "<data><status>Success</status><message>OTP sent</message><id>" + id + "</id></data>";
            }
        }
        return "<data><status>Failure</status><message>Unknown IFSC</message></data>";
    }

    private String verifyOtp(String id, String otp) {
        if (id == null || otp == null || !otp.equals(pending.get(id))) {
            return "<data><status>Failure</status><message>Wrong OTP</message></data>";
        }
        pending.remove(id);
        return "<data><status>Success</status><message>Beneficiary added</message><id>" + id + "</id></data>";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        new RechargeServer(port);
        System.out.println("Recharge stand-in server on http://localhost:" + port + "/");
    }
}
