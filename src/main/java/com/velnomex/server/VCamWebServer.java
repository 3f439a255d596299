package com.velnomex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Serves the viewfinder page over HTTPS and starts the WSS server; both use one self-signed
 * certificate made in memory at start, because phone browsers only give orientation data to
 * secure pages.
 */
@Environment(EnvType.CLIENT)
public class VCamWebServer {

    private static final String PAGE = "/assets/vcam/web/index.html";

    private final int httpPort;
    private final int wsPort;
    private VCamWebSocketServer wsServer;

    public VCamWebServer(int httpPort, int wsPort) {
        this.httpPort = httpPort;
        this.wsPort = wsPort;
    }

    public VCamWebSocketServer getWsServer() {
        return wsServer;
    }

    /** Starts the HTTPS server on httpPort and the WSS server on wsPort. */
    public void start() {
        try {
            SSLContext sslContext = createSslContext();

            HttpsServer httpsServer = HttpsServer.create(new InetSocketAddress("0.0.0.0", httpPort), 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            httpsServer.createContext("/", this::handlePage);
            httpsServer.start();

            wsServer = new VCamWebSocketServer(wsPort);
            wsServer.setSSLContext(sslContext);
            wsServer.start();
        } catch (Exception e) {
            throw new IllegalStateException("[VCam] Could not start the web server", e);
        }
    }

    /** GET / answers the viewfinder page with the WebSocket port filled in; other paths get 404. */
    private void handlePage(HttpExchange exchange) throws IOException {
        byte[] body;
        int status;
        if (exchange.getRequestURI().getPath().equals("/")) {
            try (InputStream in = VCamWebServer.class.getResourceAsStream(PAGE)) {
                String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                body = page.replace("__WS_PORT__", String.valueOf(wsPort)).getBytes(StandardCharsets.UTF_8);
            }
            status = 200;
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        } else {
            body = "Not found".getBytes(StandardCharsets.UTF_8);
            status = 404;
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A fresh RSA key pair and a self-signed certificate, valid for a year, in one SSLContext. */
    private static SSLContext createSslContext() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();

        X500Name name = new X500Name("CN=VCam");
        long now = System.currentTimeMillis();
        Certificate certificate = new JcaX509CertificateConverter().getCertificate(
            new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 86_400_000L),
                new Date(now + 365 * 86_400_000L), name, keyPair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));

        // The key store lives only in memory, so its password protects nothing.
        char[] password = new char[0];
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("vcam", keyPair.getPrivate(), password, new Certificate[] {certificate});

        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        return sslContext;
    }
}
