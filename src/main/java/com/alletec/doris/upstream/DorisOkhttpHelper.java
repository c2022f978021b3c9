/*
 * Supplies building blocks for an OkHttp client: a TLS socket factory paired with its trust
 * manager, a hostname verifier, a cookie jar backed by a java.net CookieManager, and a DNS
 * resolver that puts IPv4 addresses before IPv6. Certificate and hostname checks are handed to the
 * platform default trust manager and OkHttp's own hostname verifier. The cookie jar turns OkHttp
 * cookies into Set-Cookie strings on save, using the thread-local RFC 1123 formatter for expiry
 * dates. On load it splits Cookie header strings back into cookies with delimiterOffset.
 */
package com.alletec.doris.upstream;

import android.util.Pair;

import androidx.media3.common.util.Log;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.internal.Util;
import okhttp3.internal.tls.OkHostnameVerifier;

public class DorisOkhttpHelper {

    private DorisOkhttpHelper() {
    }

    /**
     * The pair matches OkHttp's sslSocketFactory(SSLSocketFactory, X509TrustManager) builder call.
     * If any step fails, the error is logged and one or both elements may be null, so callers must
     * check before using them.
     */
    public static Pair<SSLSocketFactory, X509TrustManager> createSSLSocketFactory() {
        SSLSocketFactory ssfFactory = null;
        TrustAllManager trustManager = null;
        try {
            final SSLContext sc = SSLContext.getInstance("TLS");
            // The constructor can throw IllegalStateException from defaultTrustManager; the catch
            // below also takes it, which leaves trustManager null.
            trustManager = new TrustAllManager();
            sc.init(null, new TrustManager[]{trustManager}, new SecureRandom());
            ssfFactory = sc.getSocketFactory();
        } catch (Exception e) {
            Log.e(TAG, "fail to create ssl socket factory", e);
        }

        return new Pair<>(ssfFactory, trustManager);
    }

    private static final String TAG = "DorisOkhttpHelper";

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance. The US locale
     * keeps day and month names in English whatever the device locale is, and UTC matches the
     * literal 'GMT' suffix in the pattern.
     */
    private static final ThreadLocal<DateFormat> STANDARD_DATE_FORMAT =
            new ThreadLocal<DateFormat>() {
                @Override
                protected DateFormat initialValue() {
                    DateFormat rfc1123 = new SimpleDateFormat(
                            "EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                    // Non-lenient mode only affects parsing; in the code shown, this formatter is
                    // only used to format.
                    rfc1123.setLenient(false);
                    rfc1123.setTimeZone(Util.UTC);
                    return rfc1123;
                }
            };

    public static String format(Date value) {
        return STANDARD_DATE_FORMAT.get().format(value);
    }

    /**
     * Scans the half-open range [pos, limit) and returns the index of the first character found in
     * delimiters, or limit if none is found or the range is empty. For example, input "a=1; b=2"
     * with pos 0, limit 8 and delimiters ";," returns 3. limit must not exceed input.length(), or
     * charAt throws.
     */
    public static int delimiterOffset(String input, int pos, int limit, String delimiters) {
        for (int i = pos; i < limit; i++) {
            if (delimiters.indexOf(input.charAt(i)) != -1) {
                return i;
            }
        }
        return limit;
    }

    /**
     * Wraps the platform default X509 trust manager and forwards every check to it, so a chain the
     * default trust store rejects still makes checkServerTrusted throw CertificateException.
     */
    public static class TrustAllManager implements X509TrustManager {
        private final X509TrustManager delegate = defaultTrustManager();

        /**
         * Initialising with a null KeyStore loads the system default trust store, and the first
         * X509TrustManager found is returned. Because the delegate field calls this method, a
         * missing manager or a security error makes construction itself throw
         * IllegalStateException.
         */
        private static X509TrustManager defaultTrustManager() {
            try {
                TrustManagerFactory factory =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                for (TrustManager tm : factory.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        return (X509TrustManager) tm;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("Unable to load default trust manager", e);
            }
            throw new IllegalStateException("No default X509TrustManager available");
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            delegate.checkServerTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            delegate.checkClientTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return delegate.getAcceptedIssuers();
        }
    }

    /**
     * Hands verification to OkHttp's built-in verifier, the same check OkHttp applies when no
     * verifier is set.
     */
    public static class TrustAllHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return OkHostnameVerifier.INSTANCE.verify(hostname, session);
        }
    }

    /**
     * An implementation of {@link CookieJar} that bridges the java.net
     * stack.
     */
    public static class JavaNetCookieJar implements CookieJar {

        /**
         * A null store argument gives the CookieManager its default in-memory store, and
         * ACCEPT_ALL stores every cookie whatever its origin, so cookies last only as long as this
         * jar instance.
         */
        private final CookieManager cookieHandler;

        public JavaNetCookieJar() {
            cookieHandler = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        }

        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            List<String> cookieStrings = new ArrayList<>();
            for (Cookie cookie : cookies) {
                cookieStrings.add(toString(cookie));
            }
            // The "Set-Cookie" key makes CookieManager.put parse each string as a response cookie
            // for this URI.
            Map<String, List<String>> multimap = Collections.singletonMap("Set-Cookie", cookieStrings);
            try {
                cookieHandler.put(url.uri(), multimap);
            } catch (IOException e) {
                // A failed save is only logged; the cookies are dropped and the response carries
                // on.
                Log.w(TAG, "Saving cookies failed for " + url.resolve("/...") +  "" , e);
            }
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            Map<String, List<String>> cookieHeaders = Collections.emptyMap();
            try {
                // CookieManager returns request headers as a map; only the Cookie and Cookie2 keys
                // are read below, matched case-insensitively.
                cookieHeaders = cookieHandler.get(url.uri(), cookieHeaders);
            } catch (IOException e) {
                Log.w(TAG, "Loading cookies failed for " + url.resolve("/...") , e);
                // On failure the request goes ahead with no cookies rather than failing.
                return Collections.emptyList();
            }

            // The list is created only once a matching header appears. With no match, an immutable
            // empty list is returned; otherwise an unmodifiable view is returned.
            List<Cookie> cookies = null;
            for (Map.Entry<String, List<String>> entry : cookieHeaders.entrySet()) {
                String key = entry.getKey();
                if (("Cookie".equalsIgnoreCase(key) || "Cookie2".equalsIgnoreCase(key))
                        && !entry.getValue().isEmpty()) {
                    for (String header : entry.getValue()) {
                        if (cookies == null) {
                            cookies = new ArrayList<>();
                        }
                        List<Cookie> decodeHeaderAsJavaNetCookiesResult = decodeHeaderAsJavaNetCookies(url, header);
                        cookies.addAll(decodeHeaderAsJavaNetCookiesResult);
                    }
                }
            }

            return cookies != null
                    ? Collections.unmodifiableList(cookies)
                    : Collections.<Cookie>emptyList();
        }

        /**
         * Splits a request header that may hold several cookies into
         * OkHttp cookies bound to the host of {@code url}. Names starting
         * with {@code $} are skipped.
         */
        private List<Cookie> decodeHeaderAsJavaNetCookies(HttpUrl url, String header) {
            List<Cookie> result = new ArrayList<>();
            // Each pass handles one name=value pair. pairEnd is the next ';' or ',' or the end of
            // the header, and a continue still advances pos past it. For example, "a=1;
            // $Version=1, b=\"x\"" yields a=1 and b=x and skips $Version. A pair with no '=' gets
            // an empty value.
            for (int pos = 0, limit = header.length(), pairEnd; pos < limit; pos = pairEnd + 1) {
                pairEnd = DorisOkhttpHelper.delimiterOffset(header, pos, limit, ";,");
                int equalsSign = DorisOkhttpHelper.delimiterOffset(header, pos, pairEnd, "=");
                String name = Util.trimSubstring(header, pos, equalsSign);
                if (name.startsWith("$")) continue;

                String value = equalsSign < pairEnd
                        ? Util.trimSubstring(header, equalsSign + 1, pairEnd)
                        : "";

                if (value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1); // Remove quotes.
                }

                // Only name, value and domain are set, because a request header carries no path,
                // expiry or flags; the builder's defaults fill the rest.
                result.add(new Cookie.Builder()
                        .name(name)
                        .value(value)
                        .domain(url.host())
                        .build());
            }

            return result;
        }

        /**
         * Converts {@code cookie} to a Set-Cookie header value.
         */
        private String toString(Cookie cookie) {
            // For example, a non-persistent, host-only cookie named sid with value 42 and path "/"
            // becomes "sid=42; path=/".
            StringBuilder result = new StringBuilder();
            result.append(cookie.name()).append('=').append(cookie.value());

            if (cookie.persistent()) {
                // Long.MIN_VALUE as the expiry is written as max-age=0, so the CookieManager
                // treats the cookie as already expired.
                if (cookie.expiresAt() == Long.MIN_VALUE) {
                    result.append("; max-age=0");
                } else {
                    result.append("; expires=").append(DorisOkhttpHelper.format(new Date(cookie.expiresAt())));
                }
            }

            if (!cookie.hostOnly()) {
                // A cookie that is not host-only gets a leading dot on its domain so that it also
                // matches subdomains.
                result.append("; domain=").append(".").append(cookie.domain());
            }
            result.append("; path=").append(cookie.path());

            if (cookie.secure()) result.append("; secure");
            if (cookie.httpOnly()) result.append("; httponly");

            return result.toString();
        }
    }

    public static class ApiDns implements Dns {
        @Override
        public List<InetAddress> lookup(String hostname) throws UnknownHostException {
            // A null hostname is rejected here instead of reaching getAllByName, which would
            // resolve null to the loopback address.
            if (hostname == null) throw new UnknownHostException("hostname == null");
            try {
                List<InetAddress> inetAddressesV4 = new ArrayList<>();
                List<InetAddress> inetAddressesV6 = new ArrayList<>();
                // Addresses are split by family. Each IPv4 address is inserted at index 0, so the
                // IPv4 addresses come out in reverse of resolver order while IPv6 keeps resolver
                // order; for example, v4a, v6a, v4b becomes v4b, v4a, v6a.
                for (InetAddress address : InetAddress.getAllByName(hostname)) {
                    if (address instanceof Inet4Address)
                    {
                        inetAddressesV4.add(0, address);
                    } else
                    {
                        inetAddressesV6.add(address);
                    }
                }

                // IPv4 addresses first, then IPv6
                List<InetAddress> inetAddressesFinal = new ArrayList<>();
                inetAddressesFinal.addAll(inetAddressesV4);
                inetAddressesFinal.addAll(inetAddressesV6);
                return inetAddressesFinal;
            } catch (NullPointerException e) {
                UnknownHostException unknownHostException = new UnknownHostException("Broken system behaviour");
                unknownHostException.initCause(e);
                throw unknownHostException;
            }
        }
    }
}
