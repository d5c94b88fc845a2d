/*
 * Starts the two stand-in servers (see README, "Stand-ins"): the PBX API (PbxServer) on
 * 127.0.0.1:<port> and the licence server (LicenceServer) on 127.0.0.1:443. Both serve the
 * self-signed certificate for 127.0.0.1 and mlp.provider.example that the build makes with keytool
 * (target/stubs/standin-keystore.p12).
 * Usage: StandIns [api port, default 8443] [licence port, default 443] [data file]
 */
package standin;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIns {

    public static final String KEYSTORE = "target/stubs/standin-keystore.p12";
    public static final String PASSWORD = "changeit";

    public static void main(String[] args) throws Exception {
        int apiPort = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        int licencePort = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        Path data = Path.of(args.length > 2 ? args[2] : "stubs/server/pbx-data.json");
        SSLContext tls = tls(Path.of(System.getProperty("standin.keystore", KEYSTORE)));
        PbxServer.start(apiPort, data, tls);
        LicenceServer.start(licencePort, tls);
        System.out.println("PBX API stand-in: https://127.0.0.1:" + apiPort + "/ns-api/ (data " + data + ")");
        System.out.println("Licence server stand-in: https://127.0.0.1:" + licencePort + "/ (refuses every request)");
    }

    /** A TLS context serving the key pair in the given PKCS12 key store. */
    public static SSLContext tls(Path keyStore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        return tls;
    }
}
