/*
 * Adapts PlayerHttpCore to Media3's HttpDataSource. open merges the stored request properties with
 * the DataSpec's headers, then passes the URI, method, body, position and length to the core; read
 * forwards to the core, and the getters expose the core's last response. IOExceptions from the
 * core are rewrapped as HttpDataSourceException tagged as open, read or close. The opened flag
 * pairs transferStarted with transferEnded, so listeners hear an end only after a successful open.
 */
package com.privonex.ucturbo;

import android.net.Uri;
import android.webkit.CookieManager;

import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class PlayerHttpSource extends BaseDataSource implements HttpDataSource {
    /**
     * Each created source owns a fresh core whose cookies come from WebView's CookieManager.
     */
    static final class Factory implements DataSource.Factory {
        final boolean privateSource; final String userAgent; final Map<String, String> headers;
        Factory(boolean privateSource, String userAgent, Map<String, String> headers) {
            this.privateSource = privateSource; this.userAgent = userAgent; this.headers = new HashMap<>(headers);
        }
        @Override public DataSource createDataSource() {
            return new PlayerHttpSource(new PlayerHttpCore(
                    url -> CookieManager.getInstance().getCookie(url), privateSource, userAgent, headers));
        }
    }

    final PlayerHttpCore core;
    final Map<String, String> properties = new HashMap<>();
    DataSpec spec;
    boolean opened;

    /**
     * true marks this as a network source for BaseDataSource's transfer listeners.
     */
    PlayerHttpSource(PlayerHttpCore core) { super(true); this.core = core; }
    @Override public long open(DataSpec dataSpec) throws HttpDataSourceException {
        spec = dataSpec; transferInitializing(dataSpec);
        Map<String, String> headers = new HashMap<>(properties);
        // DataSpec headers replace stored properties with the identical key.
        headers.putAll(dataSpec.httpRequestHeaders);
        try {
            long length = core.open(dataSpec.uri.toString(), dataSpec.getHttpMethodString(),
                    dataSpec.httpBody, dataSpec.position, dataSpec.length, headers);
            opened = true; transferStarted(dataSpec); return length;
        } catch (IOException e) {
            throw HttpDataSourceException.createForIOException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }
    }
    @Override public int read(byte[] buffer, int offset, int length) throws HttpDataSourceException {
        try {
            // Only positive counts are reported, so 0 and end-of-stream results are not counted as
            // transfer.
            int r = core.read(buffer, offset, length); if (r > 0) bytesTransferred(r); return r;
        } catch (IOException e) {
            throw HttpDataSourceException.createForIOException(e, spec, HttpDataSourceException.TYPE_READ);
        }
    }
    /**
     * Reports the URL after redirects, or null while nothing is open.
     */
    @Override public Uri getUri() { return core.finalUrl == null ? null : Uri.parse(core.finalUrl.toString()); }
    @Override public int getResponseCode() { return core.responseCode; }
    @Override public Map<String, List<String>> getResponseHeaders() { return core.responseHeaders; }
    @Override public void clearAllRequestProperties() { properties.clear(); }
    @Override public void clearRequestProperty(String name) { properties.remove(name); }
    /**
     * Stored properties take effect on the next open, not on a request already open.
     */
    @Override public void setRequestProperty(String name, String value) { properties.put(name, value); }
    @Override public void close() throws HttpDataSourceException {
        try { core.close(); }
        catch (IOException e) {
            throw HttpDataSourceException.createForIOException(e, spec, HttpDataSourceException.TYPE_CLOSE);
        } finally { if (opened) { opened = false; transferEnded(); } }
    }
}
