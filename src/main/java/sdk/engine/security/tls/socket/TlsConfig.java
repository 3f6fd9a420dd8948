package sdk.engine.security.tls.socket;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS material of the engine found in its keystore directory: extra trusted certificates
 * (truststore.p12) and client certificates (one PKCS12 file per certificate under client/).
 * Without a directory the platform's trust store is used and no client certificate is presented.
 */
public class TlsConfig {
    public final String keystoreDirPath;
    public final String packageName;
    public final List<File> clientCertificates = new ArrayList<>();

    public TlsConfig(String keystoreDirPath, String packageName) {
        this.keystoreDirPath = keystoreDirPath;
        this.packageName = packageName;
        if (keystoreDirPath != null) {
            File[] files = new File(keystoreDirPath, "client").listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.getName().endsWith(".p12")) clientCertificates.add(f);
                }
            }
        }
    }

    private char[] password() {
        return packageName != null ? packageName.toCharArray() : new char[0];
    }

    public TrustManagerFactory getTrustManagerFactory() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        KeyStore trust = null;
        if (keystoreDirPath != null) {
            File f = new File(keystoreDirPath, "truststore.p12");
            if (f.exists()) {
                trust = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(f)) {
                    trust.load(in, password());
                }
            }
        }
        tmf.init(trust);
        return tmf;
    }

    /**
     * @param defaultOnly when true, only the platform's default key managers are given
     */
    public KeyManager[] getKeyManagers(boolean defaultOnly) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        if (defaultOnly || clientCertificates.isEmpty()) {
            kmf.init(null, null);
            return kmf.getKeyManagers();
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(clientCertificates.get(0))) {
            ks.load(in, password());
        }
        kmf.init(ks, password());
        return kmf.getKeyManagers();
    }
}
