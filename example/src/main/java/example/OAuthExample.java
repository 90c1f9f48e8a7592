/*
 * Runs the client's OAuth steps against in-memory streams and an authorization server. It frames a
 * server OAuth request as bytes and reads it back. The request's token URL and client id then
 * drive a client-credentials token request over HTTPS, using a trust store taken from the
 * environment. Finally it writes the verified-files message for the files named on the command
 * line and prints the bytes. The issuer setting shapes the URLs inside the framed request, so it
 * also decides where the token is fetched.
 */
package example;

import com.nortebex.core.VConnection;
import com.nortebex.io.AuthOAuthResponseMessage;
import com.nortebex.io.VStream;
import com.nortebex.io.VerifiedFilesRequestMessage;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.jdbc.common.OAuthFlow;
import com.nortevik.client.jdbc.common.OAuthSettings;
import com.nortevik.client.jdbc.common.SSLSettings;
import com.nortevik.client.jdbc.oauth.OAuthFactory;
import com.nortevik.client.support.ILogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * Reads the server's OAuth request, gets a token with the client-credentials grant from the
 * authorization server that it names, and sends the verified-files list of the files given.
 * Settings: OAUTH_SERVER_URL (the issuer, default https://localhost:8443/default), OAUTH_TRUSTSTORE
 * (default stubs/target/truststore.p12) and OAUTH_TRUSTSTORE_PASSWORD (default changeit).
 */
public final class OAuthExample {
    /**
     * Exits with 2 when no file is named and with 1 when any step throws, after printing the
     * exception's toString.
     */
    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println("usage: OAuthExample FILE...");
            System.exit(2);
        }
        try {
            run(args);
        } catch (Exception e) {
            System.err.println("failed: " + e);
            System.exit(1);
        }
    }

    /**
     * Uses the environment variable when it is set, even to an empty string; the default applies
     * only when the variable is absent.
     */
    private static String setting(String name, String defaultValue) {
        return System.getenv().getOrDefault(name, defaultValue);
    }

    private static void run(String[] args) throws Exception {
        String issuer = setting("OAUTH_SERVER_URL", "https://localhost:8443/default");

        // 1. The server's OAuth request, as the server writes it after the type byte.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The reader takes three NUL-terminated UTF-8 fields in this order: authorize URL, token
        // URL, client id.
        for (String field : new String[] {issuer + "/authorize", issuer + "/token", "example-client"}) {
            body.write((field + "\0").getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream serverBytes = new ByteArrayOutputStream();
        // The length word counts its own 4 bytes, because ResponseMessage.read subtracts 4. With
        // the default issuer the fields are 41 + 37 + 15 = 93 bytes, so the word is 97. No type
        // byte is written, since read starts at the length word.
        new DataOutputStream(serverBytes).writeInt(4 + body.size());
        body.writeTo(serverBytes);
        // Protocol 3.15 is used because MessagesTest shows this request is read from 3.15 on and
        // fails under 3.5.
        VStream in = new VStream(new VConnection("3.15"), new ByteArrayInputStream(serverBytes.toByteArray()),
                new ByteArrayOutputStream());
        AuthOAuthResponseMessage request =
                new AuthOAuthResponseMessage(in, in.getConnection().getEffectiveProtocolVersion());
        // read must run before the getters, because it is what consumes the length word and the
        // fields.
        request.read();
        System.out.println("auth URL:  " + request.getAuthUrl());
        System.out.println("token URL: " + request.getTokenUrl());
        System.out.println("client id: " + request.getClientId());

        // 2. A token with the client-credentials grant.
        HiveJDBCSettings settings = new HiveJDBCSettings();
        // The factory reads this nested object, so it is filled in place rather than replaced.
        OAuthSettings oAuthSettings = settings.m_oAuthSettings;
        oAuthSettings.m_authFlow = OAuthFlow.CLIENT_CREDENTIALS;
        // In OAuthFactoryTest the AZURE source puts the client id and secret in the form body,
        // whereas AWS sends them in a Basic Authorization header.
        oAuthSettings.m_authSource = OAuthSettings.OAuthSource.AZURE;
        // The server's token URL becomes the URL that token requests are posted to; the auth URL
        // is only printed.
        oAuthSettings.m_authorizationUrl = request.getTokenUrl();
        oAuthSettings.m_authClientID = request.getClientId();
        oAuthSettings.m_authClientSecret = "example-secret";
        SSLSettings sslSettings = new SSLSettings();
        // The same SSLSettings object is stored on the OAuth settings and also passed to the
        // factory.
        sslSettings.m_trustStorePath = setting("OAUTH_TRUSTSTORE", "stubs/target/truststore.p12");
        sslSettings.m_trustStorePassword = setting("OAUTH_TRUSTSTORE_PASSWORD", "changeit");
        oAuthSettings.m_tokenEndpointSSLSettings = sslSettings;
        // OAuthFactoryTest shows this call also sets m_expiryTime on these settings, which the
        // next lines print.
        String token = OAuthFactory.clientCredentialOAuth(settings, sslSettings, new StderrLogger());
        // Prints at most the first 24 characters; a shorter token prints whole.
        System.out.println("token:     " + token.substring(0, Math.min(24, token.length())) + "...");
        System.out.println("expires:   " + Instant.ofEpochMilli(oAuthSettings.m_expiryTime));

        // 3. The verified-files list.
        File[] files = new File[args.length];
        for (int i = 0; i < args.length; i++) {
            files[i] = new File(args[i]);
            // Every path is checked before anything is sent, so a missing path or a directory
            // stops the run with exit code 1.
            if (!files[i].isFile()) {
                throw new FileNotFoundException(args[i]);
            }
        }
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        VerifiedFilesRequestMessage message = new VerifiedFilesRequestMessage(files);
        // The input is empty because sending reads nothing. sendMessage flushes the buffered
        // output, so sent holds the whole message by the next line.
        new VStream(new VConnection("3.15"), new ByteArrayInputStream(new byte[0]), sent).sendMessage(message);
        // MessagesTest shows the layout: type byte 'F', Int4 length, an Int2 zero from 3.15 on,
        // Int2 file count, then for each file its absolute path, a NUL and an Int8 size.
        System.out.println("sent " + sent.size() + " bytes: " + HexFormat.of().formatHex(sent.toByteArray()));
        System.out.println("debug:     " + Arrays.toString(message.getDebugInfo()));
    }

    /** The caller's own logger: warnings and errors to standard error. */
    private static final class StderrLogger implements ILogger {
        /**
         * Trace and debug lines are dropped; only warnings and errors reach standard error.
         */
        @Override
        public void logTrace(String message) {
        }

        @Override
        public void logDebug(String message) {
        }

        @Override
        public void logWarning(String message) {
            System.err.println("WARNING " + message);
        }

        @Override
        public void logError(String message) {
            System.err.println("ERROR " + message);
        }
    }
}
