package com.nortebex.security;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * The default hostname verifier of TLS connections: the host must equal a DNS or IP subject
 * alternative name of the server's certificate, where a leading "*." stands for one label.
 */
public class VerticaHostnameVerifier implements HostnameVerifier {

    @Override
    public boolean verify(String host, SSLSession session) {
        // Lower-casing with Locale.ROOT keeps the match independent of the default locale.
        String wanted = host.toLowerCase(Locale.ROOT);
        try {
            Collection<List<?>> names = ((X509Certificate) session.getPeerCertificates()[0]).getSubjectAlternativeNames();
            if (null == names) {
                return false;
            }
            for (List<?> name : names) {
                String given = String.valueOf(name.get(1)).toLowerCase(Locale.ROOT);
                // "*.example.com" matches "a.example.com", whose text from its first dot is
                // ".example.com". It matches neither "example.com" nor "a.b.example.com".
                if (given.equals(wanted) || (given.startsWith("*.") && wanted.indexOf('.') > 0
                        && wanted.substring(wanted.indexOf('.')).equals(given.substring(1)))) {
                    return true;
                }
            }
        } catch (SSLPeerUnverifiedException | CertificateParsingException e) {
            return false;
        }
        return false;
    }
}
