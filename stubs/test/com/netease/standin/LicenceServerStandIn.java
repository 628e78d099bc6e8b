package com.netease.standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the SDK key server: an HTTPS server on 127.0.0.1:443 that reads each login request
 * and always refuses it, in the respbase form that LoginTask reads. Its certificate, made by the
 * build for ar.sdk.example, is the keystore that the system property licence.keystore names; the
 * hosts file in stubs/ points that name at this machine.
 */
public class LicenceServerStandIn implements AutoCloseable {
    private static final String REFUSED = "{\"respbase\":{\"code\":\"100003\",\"msg\":\"app key refused\"}}";

    private final HttpsServer server;
    private final AtomicInteger requests = new AtomicInteger();

    public LicenceServerStandIn() throws IOException, GeneralSecurityException {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("licence.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/ar/user/sdkLogin.do", exchange -> {
            try (InputStream body = exchange.getRequestBody()) {
                body.readAllBytes();
                requests.incrementAndGet();
                System.out.println("[licence stand-in] refused a login request");
            }
            byte[] answer = REFUSED.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    /** Login requests read so far. */
    public int requests() {
        return requests.get();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
