/*
 * Performs blocking HTTP calls with the Apache client: a form-encoded POST that returns the body
 * text, and GETs that store an image through ImageSDCard. Each call builds its own client with
 * 15-second connect and read timeouts, picks the SSL-registered client when the URL starts with
 * "https", and applies a mobile-network proxy chosen from the active connection's APN. Each call
 * then aborts its request and shuts the connection manager down in finally. doPost keeps the last
 * non-empty Set-Cookie it sees in the static mCookie, which all callers share.
 */
package com.valrorio.rrtxt.syncTask;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.Uri;
import android.text.TextUtils;

import com.valrorio.rrtxt.iccpbase.utils.StrUtils;
import com.valrorio.rrtxt.imageload.ImageLoadCallback;
import com.valrorio.rrtxt.imageload.ImageSDCard;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Http API 实现（GET/POST）。
 */
public class HttpUtil {

    private static final String THREEGWAP_PROXY_HOST = "10.0.0.172";

    private static final int THREEGWA_PROXY_PORT = 80;

    private static final String CMWAP_PROXY_HOST = "10.0.0.172";

    private static final int CMWAP_PROXY_PORT = 80;

    private static final String CTWAP_PROXY_HOST = "10.0.0.200";

    private static final int CTWAP_PROXY_PORT = 80;

    private static final int CONNECTTIMEOUT = 15000;// 连接超时时间

    private static final int SOCKETTIMEOUT = 15000;// 读取超时时间

    private static final String APNTYPE_3GWAP = "3gwap";

    private static final String APNTYPE_CMWAP = "cmwap";

    private static final String APNTYPE_CTWAP = "ctwap";

    private static final String APNTYPE_UNIWAP = "uniwap";

    /**
     * Overwritten by doPost on each 200 reply that carries a non-empty Set-Cookie header. A reply
     * without one leaves the previous value in place.
     */
    public static String mCookie;

    public static final int HTTP_PORT = 80;

    public static final int HTTPS_PORT = 443;

    /**
     * When true, doPost asks for gzip and unwraps a reply whose Content-Encoding is gzip.
     */
    private static boolean enableGZIP = true;

    private static boolean enableSSL(String url) {
        return url.startsWith(HttpConstants.HTTPS_HEADER);
    }

    /**
     * 执行POST操作<br>
     * 
     * @param url
     *            请求地址
     * @param cookie
     * @param userAgent
     *            用户代理
     * @param params
     *            POST参数
     * @return
     */
    public static String doPost(Context mContext, String url, String cookie, String userAgent, Map<String, String> params) {
        /* HTTP参数设置，设置连接超时时间 */
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTTIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, SOCKETTIMEOUT); // 请求超时

        // setProxy afterwards writes into the same HttpParams object that was handed to the client
        // here.
        DefaultHttpClient httpClient = enableSSL(url) ? createSSLHttpClient(httpParameters, url) : new DefaultHttpClient(
                httpParameters);

        setProxy(mContext, httpParameters);

        HttpPost post = new HttpPost(url);

        post.addHeader("Accept", "text/xml,text/javascript,text/html");
        post.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

        if (cookie != null) {
            post.addHeader("Cookie", cookie);
        }

        // A null userAgent is sent as the literal "ICCP".
        if (userAgent == null)
            post.addHeader("User-Agent", "ICCP");
        else
            post.addHeader("User-Agent", userAgent);

        try {
            // Null or empty params give no entity, so the POST goes out without a body. An
            // encoding failure is printed, and the request is still sent without a body.
            List<NameValuePair> ps = buildParams(params);
            if (ps != null) {
                UrlEncodedFormEntity reqEntity = new UrlEncodedFormEntity(ps, "UTF-8");

                post.setEntity(reqEntity);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (enableGZIP)
            post.addHeader("Accept-Encoding", "gzip");
        try {
            HttpResponse resp = httpClient.execute(post);
            int code = resp.getStatusLine().getStatusCode();
            // Only status 200 yields a body. Any other status returns null, which is the only way
            // this method returns null.
            if (code == 200) {
                HttpEntity entity = resp.getEntity();
                BufferedReader reader;
                if (enableGZIP) {
                    Header contentEncoding = resp.getFirstHeader("Content-Encoding");
                    // The gzip header name is matched exactly, while its value is compared
                    // case-insensitively. Without that header the stream is read as is.
                    if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                        reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(entity.getContent())));
                    } else {
                        reader = new BufferedReader(new InputStreamReader(entity.getContent()));
                    }
                } else
                    reader = new BufferedReader(new InputStreamReader(entity.getContent()));
                StringBuffer buffer = new StringBuffer();

                String line;
                // readLine drops the line breaks, so a body of "a\nb" is returned as "ab".
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                String s = buffer.toString();
                // 记录最后一个 set-cookie 响应头
                Header[] headers = resp.getAllHeaders();
                if (headers != null) {
                    for (Header header : headers) {
                        if (header == null) {
                            continue;
                        }
                        // The header name is compared case-insensitively. Because later headers
                        // overwrite earlier ones, the last non-empty Set-Cookie wins.
                        if ("set-cookie".equalsIgnoreCase(header.getName())) {
                            String value = header.getValue();
                            if (!TextUtils.isEmpty(value)) {
                                mCookie = value;
                            }
                        }
                    }
                }
                reader.close();
                return s;
            }
            return null;

        } catch (ConnectTimeoutException e) {
            // A connect timeout falls through to the final ERROR_NETWORK_TIMEOUT return. An
            // unknown host returns the same string directly, and any other exception returns
            // ERROR_SYSTEM.
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return HttpConstants.ERROR_NETWORK_TIMEOUT;
        } catch (Exception e) {
            e.printStackTrace();
            return HttpConstants.ERROR_SYSTEM;
        } finally {
            // Runs on every path. Because the manager is shut down here, no client or connection
            // is reused by later calls.
            post.abort();
            httpClient.getConnectionManager().shutdown();
        }

        return HttpConstants.ERROR_NETWORK_TIMEOUT;
    }

    /**
     * Downloads the image, stores it with saveImage, then reads it back with getDrawable under the
     * same url, cate, books and bookid. Returns null on a non-200 status or on any exception.
     */
    public static BitmapDrawable getImage(Context mContext, String url, String cate, String books, String bookid) {
        /* HTTP参数设置，设置连接超时时间 */
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTTIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, SOCKETTIMEOUT); // 请求超时

        DefaultHttpClient httpClient = enableSSL(url) ? createSSLHttpClient(httpParameters, url) : new DefaultHttpClient(
                httpParameters);

        setProxy(mContext, httpParameters);

        HttpGet get = new HttpGet(url);

        try {
            HttpResponse resp = httpClient.execute(get);
            int statusCode = resp.getStatusLine().getStatusCode();
            if (statusCode != 200) {
                return null;
            }
            HttpEntity entity = resp.getEntity();
            ImageSDCard imageSDCard = new ImageSDCard();
            InputStream ins = entity.getContent();
            imageSDCard.saveImage(ins, url, cate, books, bookid);
            return imageSDCard.getDrawable(url, cate, books, bookid);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            get.abort();
            httpClient.getConnectionManager().shutdown();
        }
        return null;
    }

    /**
     * Does the same fetch and store as getImage but reports through the callback instead of
     * returning a value. imageLoaded gets a null first argument and the url, and only when
     * saveImage returns non-null. Failures only print a trace.
     */
    public static void downLoadImage(Context mContext, String url, String cate, String books, String bookid,
            ImageLoadCallback callBack) {
        /* HTTP参数设置，设置连接超时时间 */
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTTIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, SOCKETTIMEOUT); // 请求超时

        DefaultHttpClient httpClient = enableSSL(url) ? createSSLHttpClient(httpParameters, url) : new DefaultHttpClient(
                httpParameters);

        setProxy(mContext, httpParameters);

        HttpGet get = new HttpGet(url);

        try {
            HttpResponse resp = httpClient.execute(get);
            if (resp.getStatusLine().getStatusCode() == 200) {
                HttpEntity entity = resp.getEntity();
                ImageSDCard imageSDCard = new ImageSDCard();
                String result = imageSDCard.saveImage(entity.getContent(), url, cate, books, bookid);

                if (result != null)
                    if (callBack != null) {
                        callBack.imageLoaded(null, url);
                    }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            get.abort();
            httpClient.getConnectionManager().shutdown();
        }

    }

    /**
     * Registers plain http on port 80 and https on port 443 with the platform's default SSL
     * factory, behind a ThreadSafeClientConnManager that shares the caller's params. On any
     * exception it falls back to a DefaultHttpClient built with its own default parameters rather
     * than httpParameters.
     */
    static DefaultHttpClient createSSLHttpClient(HttpParams httpParameters, String url) {

        try {
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

            // 设置http httpParameters
            HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
            // HTTP/1.1 and the UTF-8 content charset are written into the caller's params object,
            // so they reach only clients built from it on this path.
            HttpProtocolParams.setContentCharset(httpParameters, "UTF-8");

            // 注册http https 协议 默认端口
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme(HttpConstants.HTTP_HEADER, PlainSocketFactory.getSocketFactory(), HTTP_PORT));
            registry.register(new Scheme(HttpConstants.HTTPS_HEADER, sf, HTTPS_PORT));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParameters, registry);

            return new DefaultHttpClient(ccm, httpParameters);
        } catch (Exception e) {
            return new DefaultHttpClient();
        }
    }

    /**
     * 将请求参数构建成名值对(NameValue List)。<br>
     * 名或值为空的参数将被忽略。
     * 
     * @param params
     *            请求参数
     * @return 名值对(NameValue List)，参数为空时返回null
     * @throws IOException
     */
    private static List<NameValuePair> buildParams(Map<String, String> params) throws IOException {
        List<NameValuePair> ps = null;
        if (params == null || params.isEmpty()) {
            return ps;
        }
        int size = params.size();

        // The capacity is the map size, which is only an upper bound because skipped entries are
        // not added. Pairs keep the map's iteration order.
        ps = new ArrayList<NameValuePair>(size);
        Set<Map.Entry<String, String>> entries = params.entrySet();
        String name;
        String value;
        for (Map.Entry<String, String> entry : entries) {
            name = entry.getKey();
            value = entry.getValue();
            if (!StrUtils.areNotEmpty(name, value)) {
                continue;
            }
            NameValuePair nvPair = new BasicNameValuePair(name, value);
            ps.add(nvPair);
        }

        return ps;
    }

    /**
     * 获取HTTP默认端口
     * @param url
     * @return
     */
    public static int getDefaultPort(String url) {
        int defaultPort = HTTP_PORT;
        if (url.startsWith(HttpConstants.HTTPS_HEADER)) {
            defaultPort = HTTPS_PORT;
        }
        return defaultPort;
    }

    /**
     * 设置http代理
     * @param mContext
     * @param httpParameters
     */
    public static void setProxy(Context mContext, HttpParams httpParameters) {
        // A proxy is considered only when an APN type was found and the platform reports a default
        // host and a positive port. The types wifi, unknown, ctnet, 1x_wap and 1x_net match no
        // branch and get no proxy.
        String apntype = getApnType(mContext);
        if (apntype != null) {
            String proxyHost = Proxy.getDefaultHost();// Android提供的API，用于获取当前默认代理主机
            int proxyPort = Proxy.getDefaultPort();// 获取当前默认代理端口
            if (proxyHost != null && proxyPort > 0) {
                // For cmwap and ctwap, the fixed host and port are set only when the platform
                // values differ from them. If the platform reports exactly the cmwap constants, no
                // proxy parameter is set at all.
                if (apntype.equalsIgnoreCase(APNTYPE_CMWAP)) {
                    // 设置中国移动CMWAP代理
                    if (!CMWAP_PROXY_HOST.equals(proxyHost) || proxyPort != CMWAP_PROXY_PORT) {
                        proxyHost = CMWAP_PROXY_HOST;
                        proxyPort = CMWAP_PROXY_PORT;
                        HttpHost proxy = new HttpHost(proxyHost, proxyPort);
                        httpParameters.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
                    }
                } else if (apntype.equalsIgnoreCase(APNTYPE_3GWAP) || apntype.equalsIgnoreCase(APNTYPE_UNIWAP)) {
                    // 设置中国联通3GWAP
                    if (!THREEGWAP_PROXY_HOST.equals(proxyHost) || proxyPort != THREEGWA_PROXY_PORT) {
                        proxyHost = THREEGWAP_PROXY_HOST;
                        proxyPort = THREEGWA_PROXY_PORT;
                    }
                    // For 3gwap and uniwap the proxy is always set. The platform values are used
                    // when they already equal the constants, and the constants are used otherwise.
                    HttpHost proxy = new HttpHost(proxyHost, proxyPort);
                    httpParameters.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
                } else if (apntype.equalsIgnoreCase(APNTYPE_CTWAP)) {
                    // 设置中国电信CTWAP代理
                    if (!CTWAP_PROXY_HOST.equals(proxyHost) || proxyPort != CTWAP_PROXY_PORT) {
                        proxyHost = CTWAP_PROXY_HOST;
                        proxyPort = CTWAP_PROXY_PORT;
                        HttpHost proxy = new HttpHost(proxyHost, proxyPort);
                        httpParameters.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
                    }
                }
            }
        }
    }

    /**
     * Returns null for a null context, for no active network, or for an unavailable one. Wi-Fi
     * type names give "wifi". For mobile it returns the raw extra info, "unknown" when that is
     * null, or a type refined from the preferred APN row.
     */
    private static String getApnType(Context mContext) {
        String apntype = null;
        Cursor c = null;

        if (mContext != null) {
            try {
                ConnectivityManager cm = (ConnectivityManager) mContext
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                if (netInfo != null && netInfo.isAvailable()) {
                    String typeName = netInfo.getTypeName();
                    String extraInfo = netInfo.getExtraInfo();
                    // Other type names, such as ethernet, leave apntype null.
                    if (typeName.equalsIgnoreCase("MOBILE")) {

                        apntype = (extraInfo == null ? "unknown" : extraInfo);

                        // Extra info that starts with cmwap, uniwap or 3gwap in any case is
                        // returned as is. For example, "CMWAP" stays "CMWAP", which setProxy
                        // matches case-insensitively.
                        if (extraInfo == null || extraInfo.toLowerCase().startsWith(APNTYPE_CMWAP)
                                || extraInfo.toLowerCase().startsWith(APNTYPE_UNIWAP)
                                || extraInfo.toLowerCase().startsWith(APNTYPE_3GWAP))
                            return apntype;

                        // For extra info starting with "#777", the user column of the first
                        // preferred-APN row refines the type, with prefixes tested in order. For
                        // example, "ctwap1" gives "ctwap", "WAPx" gives "1x_wap", "ctnet" gives
                        // "ctnet" and "Card" gives "1x_net". The ctwap and ctnet tests are
                        // case-sensitive, and any other user keeps the raw extra info.
                        if (extraInfo.startsWith("#777")) {
                            // 代表chinaNet
                            Uri apn_uri = Uri.parse("content://telephony/carriers/preferapn");
                            c = mContext.getContentResolver().query(apn_uri, null, null, null, null);
                            if (c.getCount() > 0) {
                                c.moveToFirst();
                                String ctapn = c.getString(c.getColumnIndex("user"));
                                if (ctapn != null && !ctapn.equals("")) {
                                    if (ctapn.startsWith("ctwap")) {
                                        apntype = "ctwap";
                                    } else if (ctapn.toLowerCase().startsWith("wap")) {
                                        apntype = "1x_wap";
                                    } else if (ctapn.startsWith("ctnet")) {
                                        apntype = "ctnet";
                                    } else if (ctapn.toLowerCase().startsWith("card")) {
                                        apntype = "1x_net";
                                    }
                                }
                            }
                        }
                    } else if (typeName.equalsIgnoreCase("WIFI") || typeName.equalsIgnoreCase("WI FI")) {
                        apntype = "wifi";
                    }
                }
            } catch (Exception e) {
                // Any exception during the lookup, including one from the carrier query, yields
                // "unknown", which matches no proxy branch in setProxy.
                apntype = "unknown";
            } finally {
                // The cursor is only non-null after the "#777" query, so this closes it on every
                // path that opened it.
                if (c != null) {
                    c.close();
                }
            }
        }

        return apntype;
    }
}
