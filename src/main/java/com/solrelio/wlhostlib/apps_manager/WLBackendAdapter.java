/*
 * Fetches catalog documents and files over HTTP for the apps manager. The two manifest calls build
 * a document URL from the backend URL and device ID, fetch it through downloadFile, parse the
 * bytes as a UTF-8 JSON object and turn each manifest into a WLAppManifest once its URLs are
 * resolved. Failures come back as a BackendResponse with an EBackendError rather than as
 * exceptions, except an interrupt during a manifest download, which is thrown as
 * InterruptedException.
 */
package com.solrelio.wlhostlib.apps_manager;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.plugininterfaceslib.interfaces.EBackendError;
import com.solrelio.plugininterfaceslib.interfaces.IAppManifest;
import com.solrelio.plugininterfaceslib.interfaces.IBackendAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP client of the app catalog backend. Under the backend URL it asks for home.json, the home
 * app's manifest, and apps.json, an object of app ID to manifest, each with the device ID in the
 * deviceID query parameter. Icon and bundle URLs in a manifest may be relative to its document.
 */
public class WLBackendAdapter implements IBackendAdapter {
    private static final String TAG = "WLBackendAdapter";
    private static final String HOME_MANIFEST = "home.json";
    private static final String APP_MANIFESTS = "apps.json";
    private static final String HOME_APP_ID = "home";
    /**
     * Milliseconds, used for both the connect and the read timeout when the caller passes zero or
     * less.
     */
    private static final int DEFAULT_TIMEOUT = 30000;
    private static final int BUFFER_SIZE = 8192;

    private final URL m_backendURL;
    private final String m_deviceID;

    public WLBackendAdapter(String backendURL, String deviceID) throws MalformedURLException {
        // The trailing slash makes documents resolve inside the backend path: against a base
        // ending in "/api", "home.json" would replace "api", while against "/api/" it becomes
        // "/api/home.json".
        m_backendURL = new URL(backendURL.endsWith("/") ? backendURL : backendURL + "/");
        // A null device ID is sent as an empty deviceID parameter.
        m_deviceID = deviceID != null ? deviceID : "";
    }

    @Override
    public BackendResponse<IAppManifest> downloadHomeApp(int timeout) throws InterruptedException {
        try {
            URL url = getDocumentURL(HOME_MANIFEST);
            BackendResponse<byte[]> response = downloadDocument(url, timeout);
            // A failed download passes its error on unchanged, e.g. SERVER_ERROR for a non-200
            // answer.
            if (response.getResponse() == null)
                return new BackendResponse<>(response.getError(), null);

            // The home manifest is read with "home" passed as its default app ID.
            return new BackendResponse<>(EBackendError.SUCCESS, readManifest(HOME_APP_ID, readJSON(response), url));
        } catch (JSONException | MalformedManifestException | IOException ex) {
            MCSLogger.log(MCSLogger.eWarning, TAG, ex, "downloadHomeApp: Invalid home manifest!");
            return new BackendResponse<>(EBackendError.INVALID_RESPONSE, null);
        }
    }

    @Override
    public BackendResponse<List<IAppManifest>> downloadAppManifests(int timeout) throws InterruptedException {
        try {
            URL url = getDocumentURL(APP_MANIFESTS);
            BackendResponse<byte[]> response = downloadDocument(url, timeout);
            if (response.getResponse() == null)
                return new BackendResponse<>(response.getError(), null);

            JSONObject apps = readJSON(response);
            List<IAppManifest> manifests = new ArrayList<>();
            // Each key of apps.json is passed as the default ID of its manifest; the list follows
            // the order of apps.keys().
            for (Iterator<String> appIDs = apps.keys(); appIDs.hasNext(); ) {
                String appID = appIDs.next();
                // getJSONObject throws for a value that is not an object, and any one bad manifest
                // fails the whole list with INVALID_RESPONSE.
                manifests.add(readManifest(appID, apps.getJSONObject(appID), url));
            }
            return new BackendResponse<>(EBackendError.SUCCESS, manifests);
        } catch (JSONException | MalformedManifestException | IOException ex) {
            MCSLogger.log(MCSLogger.eWarning, TAG, ex, "downloadAppManifests: Invalid application manifests!");
            return new BackendResponse<>(EBackendError.INVALID_RESPONSE, null);
        }
    }

    /**
     * HTTP(S) GET of the whole file. The notification, when given, gets the announced size and the
     * bytes received after each chunk. An interrupt of the calling thread, noticed before and
     * between chunks, gives ABORTED and stays set.
     */
    @Override
    public BackendResponse<byte[]> downloadFile(URL url, IDownloadNotification notification, int timeout) {
        HttpURLConnection connection = null;
        try {
            if (Thread.currentThread().isInterrupted())
                return new BackendResponse<>(EBackendError.ABORTED, null);

            URLConnection urlConnection = url.openConnection();
            // A file: or other non-HTTP URL is refused with UNSPECIFIED_ERROR.
            if (!(urlConnection instanceof HttpURLConnection)) {
                MCSLogger.log(MCSLogger.eWarning, TAG, "downloadFile: %s is not an HTTP URL!", url);
                return new BackendResponse<>(EBackendError.UNSPECIFIED_ERROR, null);
            }
            connection = (HttpURLConnection) urlConnection;
            connection.setConnectTimeout(timeout > 0 ? timeout : DEFAULT_TIMEOUT);
            connection.setReadTimeout(timeout > 0 ? timeout : DEFAULT_TIMEOUT);

            // getResponseCode sends the request, a GET by default; anything but 200, other 2xx
            // codes included, gives SERVER_ERROR.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                MCSLogger.log(MCSLogger.eWarning, TAG, "downloadFile: %s answered %d!", url, status);
                return new BackendResponse<>(EBackendError.SERVER_ERROR, null);
            }

            if (notification != null)
                notification.onSizeReceived(connection.getContentLength());

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read, so the chunk just read and all bytes gathered so
                    // far are dropped.
                    if (Thread.currentThread().isInterrupted())
                        return new BackendResponse<>(EBackendError.ABORTED, null);

                    bytes.write(buffer, 0, count);
                    if (notification != null)
                        notification.onProgress(bytes.size());
                }
            }
            return new BackendResponse<>(EBackendError.SUCCESS, bytes.toByteArray());
        } catch (IOException ex) {
            MCSLogger.log(MCSLogger.eWarning, TAG, ex, "downloadFile: Failed to download %s!", url);
            return new BackendResponse<>(EBackendError.NETWORK_ERROR, null);
        } finally {
            // Runs on every return path once a connection was opened, the aborted and error ones
            // included.
            if (connection != null)
                connection.disconnect();
        }
    }

    private BackendResponse<byte[]> downloadDocument(URL url, int timeout) throws InterruptedException {
        BackendResponse<byte[]> response = downloadFile(url, null, timeout);
        // Turns ABORTED into an exception so the manifest calls stop and pass the interrupt up
        // through their throws clause.
        if (response.getError() == EBackendError.ABORTED)
            throw new InterruptedException("Download of " + url + " interrupted!");
        return response;
    }

    private URL getDocumentURL(String document) throws MalformedURLException, UnsupportedEncodingException {
        // URLEncoder encodes form-style, so a space in the device ID is sent as "+".
        return new URL(m_backendURL, document + "?deviceID=" + URLEncoder.encode(m_deviceID, "UTF-8"));
    }

    private static JSONObject readJSON(BackendResponse<byte[]> response) throws JSONException {
        // The top level must be a JSON object, or the constructor throws JSONException.
        return new JSONObject(new String(response.getResponse(), StandardCharsets.UTF_8));
    }

    /**
     * Resolves the icon and bundle URLs against the document's URL, then parses the manifest.
     */
    private static IAppManifest readManifest(String defaultAppID, JSONObject json, URL documentURL)
            throws JSONException, MalformedURLException, MalformedManifestException {
        JSONObject icons = json.optJSONObject(WLAppManifest.KEY_ICONS);
        if (icons != null) {
            List<String> iconTypes = new ArrayList<>();
            // Keys are gathered first so the icons object is not changed while its key iterator is
            // in use.
            for (Iterator<String> types = icons.keys(); types.hasNext(); )
                iconTypes.add(types.next());
            for (String iconType : iconTypes)
                icons.put(iconType, resolve(documentURL, icons.optString(iconType)));
        }
        // The passed json is changed in place; a missing bundle URL is stored as "".
        json.put(WLAppManifest.KEY_BUNDLE_URL, resolve(documentURL, json.optString(WLAppManifest.KEY_BUNDLE_URL)));

        return new WLAppManifest(defaultAppID, json, true);
    }

    private static String resolve(URL documentURL, String url) throws MalformedURLException {
        // Blank stays ""; a relative "icons/a.png" against a document URL ending in
        // "/apps.json?deviceID=x" becomes the same path ending in "/icons/a.png", and an absolute
        // URL stays as given.
        return url.trim().isEmpty() ? "" : new URL(documentURL, url.trim()).toString();
    }
}
