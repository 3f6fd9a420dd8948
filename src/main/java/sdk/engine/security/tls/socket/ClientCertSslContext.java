/*
 * Builds a TLS 1.2 SSLContext from caller-supplied key managers and from trust managers that
 * TlsConfig derives from the keystore directory, and keeps the caller's client certificate files
 * with it.
 */
package sdk.engine.security.tls.socket;

import java.io.File;
import java.security.SecureRandom;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * An SSL context that presents the engine's client certificate and trusts the engine's trust store.
 */
public class ClientCertSslContext {
    public final SSLContext sslContext;
    public final List<File> clientCertificates;

    public ClientCertSslContext(String keystoreDirPath, String packageName, KeyManager[] keyManagers, List<File> clientCertificates) throws Exception {
        this.clientCertificates = clientCertificates;
        // With a null path, or no truststore.p12 in the directory, the factory is initialised with
        // a null key store, so the platform's default trust anchors apply.
        TrustManagerFactory tmf = new TlsConfig(keystoreDirPath, packageName).getTrustManagerFactory();
        sslContext = SSLContext.getInstance("TLSv1.2");
        sslContext.init(keyManagers, tmf.getTrustManagers(), new SecureRandom());
    }
}
