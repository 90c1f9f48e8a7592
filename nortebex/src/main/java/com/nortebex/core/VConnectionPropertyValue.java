/*
 * Holds default values for connection properties, the literal strings some of them are spelled
 * with, two prebuilt Variant values for the direct batch insert flag, and an enum for the
 * preferred address family. Every member is static. The constants are fixed values or class
 * references, and the two Variants are built once when the class initializes.
 * AddressFamilyPreference.fromString turns free text into an enum constant and falls back to None.
 */
package com.nortebex.core;

import java.sql.Connection;

import com.nortebex.dsi.core.utilities.Variant;
import com.nortebex.dsi.exceptions.UtilsException;
import com.nortebex.security.TLSMode;
import com.nortebex.security.VerticaHostnameVerifier;
import com.nortebex.support.LogLevel;

/**
 * Default and special values of the connection properties.
 */
public final class VConnectionPropertyValue {

    // ===========================
    // Defaults

    public static final int DEFAULT_RESULT_BUFFER_SIZE = 8192;

    /**
     * Enum form of the level whose string spelling is LOG_LEVEL_OFF below.
     */
    public static final LogLevel DEFAULT_LOG_LEVEL = LogLevel.OFF;

    /**
     * Root namespace; LOG_NS_IO, LOG_NS_CORE, LOG_NS_JDBC and LOG_NS_KV below all lie under it.
     */
    public static final String DEFAULT_LOG_NS = "com.nortebex";

    public static final String DEFAULT_LOG_PATH = "";

    public static final boolean DEFAULT_AUTOCOMMIT = true;

    public static final boolean DEFAULT_READ_ONLY = false;

    public static final String DEFAULT_USER = "";

    public static final String DEFAULT_PASSWORD = "";

    public static final int DEFAULT_PORT = 5433;

    public static final int DEFAULT_LOGIN_TIMEOUT = 0;

    public static final int DEFAULT_LOGIN_NETWORK_TIMEOUT = 0;

    public static final int DEFAULT_LOGIN_NODE_TIMEOUT = 0;

    public static final String DEFAULT_SOCKET_FACTORY_NAME = "";

    public static final String DEFAULT_SSL_SOCKET_FACTORY_NAME = "";

    public static final TLSMode DEFAULT_TLSMODE = TLSMode.DISABLE;

    /**
     * Stored as a fully qualified class name string, taken from the class literal so it stays
     * correct if the class is renamed or moved.
     */
    public static final String DEFAULT_HOST_NAME_VERIFIER = VerticaHostnameVerifier.class.getName();

    public static final boolean DEFAULT_THREE_PART_NAMING = true;

    public static final boolean DEFAULT_BI_DIRECT = false;

    public static final boolean DEFAULT_BI_STRING = true;

    public static final boolean DEFAULT_STRICT_CATALOG_FILTERING = false;

    /**
     * Resolves to the JDBC constant value 2, the same number that TXN_READ_COMMITED spells as a
     * string.
     */
    public static final int DEFAULT_TXN_ISOLATION = Connection.TRANSACTION_READ_COMMITTED;

    public static final String DEFAULT_LOCALE = "en_US@collation=binary";

    public static final String DEFAULT_SESSION_TIMEZONE = "";

    public static final String DEFAULT_SEARCH_PATH = "";

    public static final String DEFAULT_CONNECT_SQL = "";

    public static final boolean DEFAULT_ADD_TZ_TO_TIMESTAMP_PARAMETERS = false;

    public static final String DEFAULT_BACKUP_SERVER_NODE = "";

    public static final boolean DEFAULT_CONNECTION_LOAD_BALANCE = false;

    public static final String DEFAULT_JAAS_CONFIG_NAME = "verticajdbc";

    public static final String DEFAULT_KRB_SERVICE_NAME = "vertica";

    public static final String DEFAULT_KRB_HOST_NAME = "";

    public static final String DEFAULT_OAUTH_ACCESS_TOKEN = "";

    public static final String DEFAULT_OAUTH_REFRESH_TOKEN = "";

    public static final String DEFAULT_OAUTH_TOKEN_URL = "";

    public static final String DEFAULT_OAUTH_CLIENT_ID = "";

    public static final String DEFAULT_OAUTH_CLIENT_SECRET = "";

    public static final String DEFAULT_OAUTH_DISCOVERY_URL = "";

    public static final String DEFAULT_OAUTH_SCOPE = "";

    public static final String DEFAULT_OAUTH_JSON_CONFIG = "";

    public static final boolean DEFAULT_STREAMING_BATCH_INSERT = false;

    public static final boolean DEFAULT_DISABLE_COPY_LOCAL = false;

    public static final boolean DEFAULT_BINARY_TRANSFER = true;

    /**
     * Equal to DEFAULT_RESULT_BUFFER_SIZE (8192), but the two are separate constants, so changing
     * one leaves the other as is.
     */
    public static final int DEFAULT_NETWORK_BUFFER_SIZE = 8192;

    public static final int DEFAULT_NETWORK_TIMEOUT = 0;

    public static final boolean DEFAULT_ENABLE_ROUTABLE_QUERIES = false;

    public static final boolean DEFAULT_FAIL_ON_MULTINODE_PLANS = true;

    public static final int DEFAULT_MAX_POOLED_CONNECTIONS = 20;

    public static final int DEFAULT_MAX_POOLED_CONNECTIONS_PER_NODE = 5;

    public static final int DEFAULT_METADATA_CACHE_LIFETIME = 300;

    public static final int DEFAULT_NODE_DOWN_WAIT_TIME = 60;

    public static final int DEFAULT_MAX_POOLED_CONNECTION_USES = 1000;

    public static final boolean DEFAULT_SIMPLE_QUERIES_ONLY = false;

    public static final boolean DEFAULT_MULTIPLE_ACTIVE_RESULT_SETS = false;

    /**
     * Dotted version string of the same form that ProtocolUtils.protocolStrToInt parses in the io
     * classes, for example 3.15.
     */
    public static final String DEFAULT_PROTOCOL = "3.5";

    /**
     * None is also what AddressFamilyPreference.fromString returns for text it does not recognize,
     * so an unrecognized value gives the same preference as this default.
     */
    public static final AddressFamilyPreference DEFAULT_PREFERRED_ADDRESS_FAMILY = AddressFamilyPreference.None;

    public static final String DEFAULT_KEYSTORE_PATH = "";

    public static final String DEFAULT_KEYSTORE_PASSWORD = "";

    public static final String DEFAULT_TRUSTSTORE_PATH = "";

    public static final String DEFAULT_TRUSTSTORE_PASSWORD = "";

    public static final String DEFAULT_OAUTH_TRUSTSTORE_PATH = "";

    public static final String DEFAULT_OAUTH_TRUSTSTORE_PASSWORD = "";
    public static final boolean DEFAULT_REQUEST_COMPLEX_TYPES = true;
    public static final String DEFAULT_WORKLOAD = "";

    // ===========================
    // Variants

    /**
     * Variant values "1" and "0" used for the direct batch insert (BI) flag.
     */
    public static final Variant BI_DIRECT_TRUE_VARIANT;
    public static final Variant BI_DIRECT_FALSE_VARIANT;

    static {
        // A failed Variant construction surfaces as an error during class initialization.
        try {
            // Both fields are final, so each must be assigned exactly once in this block. The
            // checked UtilsException cannot leave a static initializer, which is why it is wrapped
            // in an unchecked exception below.
            BI_DIRECT_TRUE_VARIANT = new Variant(0, "1");
            BI_DIRECT_FALSE_VARIANT = new Variant(0, "0");
        } catch (UtilsException e) {
            throw new RuntimeException(e);
        }
    }

    // ===========================
    // Special values

    public static final String TRUE = "true";

    public static final String FALSE = "false";

    public static final String LOG_LEVEL_OFF = "off";

    public static final String LOG_LEVEL_ERROR = "error";

    public static final String LOG_LEVEL_WARNING = "warning";

    public static final String LOG_LEVEL_INFO = "info";

    public static final String LOG_LEVEL_DEBUG = "debug";

    public static final String LOG_LEVEL_TRACE = "trace";

    public static final String LOG_NS_IO = "com.nortebex.io";

    public static final String LOG_NS_CORE = "com.nortebex.core";

    public static final String LOG_NS_JDBC = "com.nortebex.jdbc";

    /**
     * Extends LOG_NS_JDBC by one more package segment.
     */
    public static final String LOG_NS_KV = "com.nortebex.jdbc.kv";

    /**
     * Same namespace as DEFAULT_LOG_NS, so by default logging covers every com.nortebex package.
     */
    public static final String LOG_NS_ALL = "com.nortebex";

    /**
     * TXN_SERIALIZABLE and TXN_READ_COMMITED are the decimal strings of
     * java.sql.Connection.TRANSACTION_SERIALIZABLE (8) and TRANSACTION_READ_COMMITTED (2).
     */
    public static final String TXN_SERIALIZABLE = "8";

    public static final String TXN_READ_COMMITED = "2";

    /**
     * Same digit as java.sql.Connection.TRANSACTION_NONE.
     */
    public static final String TXN_SERVER_DEFAULT = "0";

    // =========================================================================
    // Connection Properties Enums
    // =========================================================================

    public enum AddressFamilyPreference {
        /**
         * The constant names are also the accepted spellings, because fromString matches against
         * toString().
         */
        None,
        IPv4,
        IPv6;

        /**
         * Looks up a constant by name, ignoring case: "ipv6" yields IPv6, while "v6", an empty
         * string or null matches nothing and yields None, since equalsIgnoreCase returns false for
         * null. It is package-private, so only code in com.nortebex.core can call it.
         */
        static AddressFamilyPreference fromString(String value) {
            for (AddressFamilyPreference preference : values()) {
                if (preference.toString().equalsIgnoreCase(value)) {
                    return preference;
                }
            }
            // something else -- we will fall back to default
            return None;
        }
    }

}
