package com.solrelio.plugininterfaceslib.interfaces;

import java.net.URL;
import java.util.List;

/**
 * The app catalog backend. Each call blocks; the timeout is in milliseconds, and 0 or less means
 * the adapter's default. When the calling thread is interrupted, the manifest downloads throw
 * InterruptedException and a file download answers ABORTED.
 */
public interface IBackendAdapter {

    /**
     * The result of a request: the error, and the response, which is null unless it succeeded.
     */
    class BackendResponse<T> {
        private final EBackendError m_error;
        private final T m_response;

        public BackendResponse(EBackendError error, T response) {
            m_error = error;
            m_response = response;
        }

        public EBackendError getError() {
            return m_error;
        }

        public T getResponse() {
            return m_response;
        }
    }

    /**
     * Progress of a file download: the size the server announced (-1 when unknown), then the
     * number of bytes received so far.
     */
    interface IDownloadNotification {
        void onSizeReceived(int size);

        void onProgress(int size);
    }

    BackendResponse<IAppManifest> downloadHomeApp(int timeout) throws InterruptedException;

    BackendResponse<List<IAppManifest>> downloadAppManifests(int timeout) throws InterruptedException;

    BackendResponse<byte[]> downloadFile(URL url, IDownloadNotification notification, int timeout);
}
