/*
 * Provides a hostname verifier that passes every check straight to the platform's default
 * HttpsURLConnection verifier, for the avatar download connection.
 */
package com.bradero.AAA;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class DsdAAAHostnameVerifier implements HostnameVerifier {

    @Override
    public boolean verify(String hostname, SSLSession sslSession) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
    }
}
