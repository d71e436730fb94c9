/*
 * Shared constants for the HTTP layer. HttpUtil uses the scheme prefixes to pick the client and
 * default port, and uses the two error strings.
 */
package com.valrorio.rrtxt.syncTask;

public class HttpConstants {

    public static final int NORMAL = 300;

    public static final int ERRCODE_403 = 403;

    public static final int ERRCODE_405 = 405;

    public static final int ERRCODE_303 = 303;

    public static final int ERRCODE_305 = 305;

    public static final String FORMAT_JSON = "json";

    public static final String HTTP_HEADER = "http";

    public static final String HTTPS_HEADER = "https";

    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * doPost returns these strings in place of a body when it fails.
     */
    public static final String ERROR_NETWORK_TIMEOUT = "network error";

    public static final String ERROR_SYSTEM = "system error";

}
