// Stand-in for the secured service (e.g. a WMS), which this machine lacks: it answers every
// request with text/plain echoing the method, the request URI and the body it received.
// Run: java stubs/ProtectedService.java [port]   (default 8090)

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class ProtectedService {

    public static void main(String[] pArgs) throws Exception {
        int lPort = pArgs.length > 0 ? Integer.parseInt(pArgs[0]) : 8090;
        HttpServer lServer = HttpServer.create(new InetSocketAddress(lPort), 0);
        lServer.createContext("/", pExchange -> {
            byte[] lBody = pExchange.getRequestBody().readAllBytes();
            String lHead = pExchange.getRequestMethod() + " " + pExchange.getRequestURI() + "\n";
            byte[] lEcho = (lHead + new String(lBody, "UTF-8")).getBytes("UTF-8");
            pExchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            pExchange.sendResponseHeaders(200, lEcho.length);
            try (OutputStream lOut = pExchange.getResponseBody()) {
                lOut.write(lEcho);
            }
        });
        lServer.start();
        System.out.println("ProtectedService echoing on port " + lPort);
    }
}
