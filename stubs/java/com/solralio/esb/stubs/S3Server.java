/*
 * Stand-in for Amazon S3: an HTTPS server on 127.0.0.1:443 that serves the objects of a folder,
 * <folder>/<bucket>/<key>, to the AWS SDK's `new AmazonS3Client()`. The JVM of the client points
 * s3.amazonaws.com and <bucket>.s3.amazonaws.com at 127.0.0.1 with -Djdk.net.hosts.file (see
 * stubs/s3-hosts) and accepts the self-signed key with -Dcom.amazonaws.sdk.disableCertChecking=true.
 * HEAD / answers for a bucket, GET /<key> gives an object, anything missing is 404.
 *
 * Usage: S3Server <folder>
 */
package com.solralio.esb.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class S3Server {

    private static final char[] PASSWORD = "s3-stand-in".toCharArray();

    public static HttpsServer start(final File folder) throws Exception {
        File keyFile = File.createTempFile("s3-stand-in", ".p12");
        keyFile.delete();
        keyFile.deleteOnExit();
        genKeyPair(keyFile, "s3", "CN=s3.amazonaws.com", new String(PASSWORD));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyFile)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            String host = exchange.getRequestHeaders().getFirst("Host");
            File bucket = new File(folder, host.substring(0, Math.max(host.indexOf(".s3."), 0)));
            File object = new File(bucket, exchange.getRequestURI().getPath().substring(1));
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            // A bucket HEAD always reports us-east-1, whereas S3 reports the bucket's own region.
            if (head && object.equals(bucket) && bucket.isDirectory()) {
                exchange.getResponseHeaders().set("x-amz-bucket-region", "us-east-1");
                exchange.sendResponseHeaders(200, -1);
            } else if (!head && object.isFile() && !object.equals(bucket)) {
                // The whole object is always sent and Range headers are ignored, unlike S3, which
                // honours them.
                byte[] content = Files.readAllBytes(object.toPath());
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(content);
                }
            } else {
                // Everything else, including an object HEAD and any PUT or DELETE, gets a bare 404
                // with no XML error body, whereas S3 serves those requests and sends an XML error
                // document on failure.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    /** A PKCS12 keystore with one RSA key pair, made by the JDK's keytool. */
    public static void genKeyPair(File keystore, String alias, String dname, String password) throws Exception {
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keyalg", "RSA", "-alias", alias, "-dname", dname, "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", password, "-keypass", password).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool could not make " + keystore);
        }
    }

    public static void main(String[] args) throws Exception {
        start(new File(args[0]));
        System.out.println("S3 stand-in: https://127.0.0.1:443 serves " + new File(args[0]).getAbsolutePath());
    }
}
