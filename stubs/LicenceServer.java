/*
 * Stand-in for the licence server that License.SERVER names, which can't be had here. It listens
 * on 127.0.0.1 only and answers every action License sends (?a=licence, compte, recuperer,
 * sauvegarde, restaurer, and the payer page) with a refusal: {"ok":false,"message":"..."} in
 * French. It never sends a key, an account or a backup, so nothing passes the licence or trial
 * check through it. Start it with `java stubs/LicenceServer.java [port]` (default 8787), then
 * run the app or the tests with -Dcommerce.licence.server=http://127.0.0.1:<port>/commerce/
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class LicenceServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                // The request body (form fields or a gzip backup) is read and dropped.
                InputStream in = ex.getRequestBody();
                while (in.read(new byte[8192]) > 0) { }
                String q = ex.getRequestURI().getRawQuery();
                String a = "";
                for (String kv : (q == null ? "" : q).split("&")) if (kv.startsWith("a=")) a = kv.substring(2);
                byte[] out = ("{\"ok\":false,\"message\":\"" + message(a) + "\"}").getBytes("UTF-8");
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                ex.sendResponseHeaders(200, out.length);
                OutputStream os = ex.getResponseBody(); os.write(out); os.close();
            }
        });
        server.start();
        System.out.println("Serveur de licences de remplacement sur http://127.0.0.1:" + port + "/");
    }

    static String message(String action) {
        switch (action) {
            case "licence": return "Aucun paiement reçu pour cet appareil (serveur de remplacement).";
            case "compte": return "Aucun compte pour cet appareil (serveur de remplacement).";
            case "recuperer": return "Numéro ou code de récupération inconnu (serveur de remplacement).";
            case "sauvegarde": return "Sauvegarde en ligne refusée (serveur de remplacement).";
            case "restaurer": return "Aucune sauvegarde en ligne pour cet appareil (serveur de remplacement).";
            case "payer": return "Paiement en ligne indisponible (serveur de remplacement).";
            default: return "Action inconnue (serveur de remplacement).";
        }
    }
}
