/*
 * Adapts OkHttp to the HttpURLConnection interface: request properties are collected, and the
 * first call that needs a status, header or body builds and executes one request, then caches its
 * Response for all later calls. Redirects and cookies are never handled automatically. In
 * publicOnly mode, private headers are refused, only ports 80, 443, 8080 and 8443 are allowed, and
 * the socket must reach an address that PublicMediaAddress resolved and accepts as public.
 * disconnect can cancel the call from another thread through the volatile fields.
 */
package com.privonex.ucturbo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

final class DownloadConnection extends HttpURLConnection {
    /**
     * Shared client that returns 3xx responses to the caller unchanged and neither sends nor
     * stores cookies.
     */
    static final OkHttpClient BASE = new OkHttpClient.Builder()
            .followRedirects(false).followSslRedirects(false)
            .cookieJar(CookieJar.NO_COOKIES).build();
    /**
     * The analysis client bypasses any proxy, resolves through PublicMediaAddress, limits a whole
     * call to 20 s and does not retry failed connections.
     */
    static final OkHttpClient ANALYSIS = BASE.newBuilder().proxy(Proxy.NO_PROXY)
            .dns(host -> PublicMediaAddress.resolve(host, PublicMediaAddress::boundedDns))
            .callTimeout(20, TimeUnit.SECONDS).retryOnConnectionFailure(false).build();
    final Map<String, String> headers = new LinkedHashMap<>();
    final boolean publicOnly;
    volatile Call call;
    Response response;
    volatile boolean canceled;

    DownloadConnection(URL url) { this(url, false); }
    DownloadConnection(URL url, boolean publicOnly) { super(url); this.publicOnly = publicOnly; }

    @Override public void setRequestProperty(String key, String value) {
        // Blocked only in publicOnly mode; name matching ignores case.
        if (publicOnly && ("Cookie".equalsIgnoreCase(key) || "Authorization".equalsIgnoreCase(key)
                || "Proxy-Authorization".equalsIgnoreCase(key) || "Referer".equalsIgnoreCase(key)))
            throw new IllegalArgumentException("Private headers forbidden for analysis");
        // Keys are stored as given, so two spellings of one name both reach the builder, where
        // header() replaces the earlier value and the later one wins. Values set after the
        // response exists are never sent.
        headers.put(key, value);
    }

    synchronized Response response() throws IOException {
        // Synchronizing ensures a successful response is fetched once and then shared by every
        // accessor.
        if (response != null) return response;
        if (canceled) throw new IOException("Download canceled");
        HttpUrl url = HttpUrl.get(this.url.toString());
        Request.Builder builder = new Request.Builder().url(url)
                .method(getRequestMethod(), null);
        for (Map.Entry<String, String> header : headers.entrySet())
            builder.header(header.getKey(), header.getValue());
        OkHttpClient client = publicOnly ? ANALYSIS : BASE;
        if (publicOnly) {
            // OkHttp supplies the scheme's default port, so a URL without an explicit port passes
            // as 80 or 443.
            if (url.port() != 80 && url.port() != 443 && url.port() != 8080 && url.port() != 8443)
                throw new IOException("Analysis port is not supported");
            String checkedHost = url.host();
            List<InetAddress> checked = PublicMediaAddress.resolve(checkedHost, PublicMediaAddress::boundedDns);
            // Pin the connection to the addresses that were checked as public.
            client = ANALYSIS.newBuilder().connectionPool(new ConnectionPool())
                    .dns(host -> PublicMediaAddress.pinned(checkedHost, host, checked))
                    .addNetworkInterceptor(chain -> {
                        java.net.Socket socket = chain.connection().socket();
                        InetAddress actual = socket.getInetAddress();
                        if (!PublicMediaAddress.publicAddress(actual) || !checked.contains(actual))
                            throw new IOException("Connected address differs from checked public DNS");
                        return chain.proceed(chain.request());
                    }).build();
        }
        // Timeouts come from the HttpURLConnection setters; the default of 0 means no limit in
        // both APIs.
        client = client.newBuilder()
                .connectTimeout(getConnectTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(getReadTimeout(), TimeUnit.MILLISECONDS).build();
        call = client.newCall(builder.build());
        // Handles a disconnect that ran before call was assigned.
        if (canceled) call.cancel();
        response = call.execute();
        // Also sets the inherited responseCode field.
        responseCode = response.code();
        return response;
    }

    @Override public int getResponseCode() throws IOException { return response().code(); }
    @Override public String getHeaderField(String name) {
        // Failures return null here and an empty map in getHeaderFields, rather than throwing.
        try { return response().header(name); } catch (IOException e) { return null; }
    }
    @Override public Map<String, List<String>> getHeaderFields() {
        try { return response().headers().toMultimap(); }
        catch (IOException e) { return Collections.emptyMap(); }
    }
    @Override public long getContentLengthLong() {
        String value = getHeaderField("Content-Length");
        // A missing or malformed Content-Length yields -1.
        try { return value == null ? -1L : Long.parseLong(value); }
        catch (Exception ignored) { return -1L; }
    }
    @Override public String getContentType() { return getHeaderField("Content-Type"); }
    @Override public InputStream getInputStream() throws IOException {
        ResponseBody body = response().body();
        if (body == null) throw new IOException("No response body");
        return body.byteStream();
    }
    @Override public void connect() throws IOException { response(); }
    @Override public void disconnect() {
        // The flag makes a later response() fail even when no call exists yet.
        canceled = true;
        Call c = call; if (c != null) c.cancel();
        Response r = response; if (r != null) r.close();
    }
    @Override public boolean usingProxy() { return false; }
}
