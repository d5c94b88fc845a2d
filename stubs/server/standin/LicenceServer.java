/*
 * Stand-in for the licence server that the app calls at the fixed address
 * https://mlp.provider.example/mlp/devices/create (AssistantRequests.fetchLicense, the login's
 * licence request; Logger's log upload goes to the same host). The licence check stays in force:
 * this stand-in refuses every request with HTTP 403 and never hands out a licence. Runs and tests
 * point the fixed host at 127.0.0.1 with the hosts file stubs/server/hosts (-Djdk.net.hosts.file),
 * so the stand-in listens on 127.0.0.1:443.
 */
package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;

public final class LicenceServer {

    private LicenceServer() {
    }

    public static void start(int port, SSLContext tls) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            byte[] body = "{\"error\":\"forbidden\"}".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(403, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
    }
}
