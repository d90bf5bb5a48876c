/*
 * Keeps the host's catalog of web applications. It loads the catalog from a serialized cache at
 * init, refreshes it from a backend adapter on a background thread, and answers lookups by ID or
 * URI. A refresh downloads the home manifest and then the app manifests, and marks each one new,
 * changed or the same compared with the in-memory map. It then fetches icons and, when an app's
 * last-modified date has moved past its bundle's date, the zip bundle, which it extracts under a
 * private directory. The merged catalog is written to the cache before it replaces the in-memory
 * map, and a single listener hears of progress, failure and changes. init must run before
 * setupBackend, updateApplicationCatalog or terminate, and setupBackend and terminate refuse to
 * run while a refresh thread is alive.
 */
package com.solrelio.wlhostlib.apps_manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Pair;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.plugininterfaceslib.interfaces.EAppMode;
import com.solrelio.plugininterfaceslib.interfaces.EBackendError;
import com.solrelio.plugininterfaceslib.interfaces.IAppManifest;
import com.solrelio.plugininterfaceslib.interfaces.IBackendAdapter;
import com.solrelio.plugininterfaceslib.interfaces.WLIconSet;
import com.solrelio.weblink.core.EWLApplicationType;
import com.solrelio.weblink.utils.WLFileSystemUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also receives availability callbacks: onAppAvailabilityChanged flips an app's canActivate flag,
 * rewrites the cache and reports the apps as changed.
 */
public class WLAppsManager implements InstalledAppsMonitor.IAppAvailabilityChangeNotification {

	private static final String TAG = "WLAppsManager";

    /**
     * Progress adapter handed to downloadFile for one app's bundle; it remembers the total size
     * from onSizeReceived and forwards every progress report tagged with the app's position and
     * the app count of the run.
     */
    private class DownloadNotification implements IBackendAdapter.IDownloadNotification {

        /**
         * Stays 0 until onSizeReceived arrives, which only affects the logged percentage; the
         * forwarded byte counts are passed through unchanged.
         */
        private int m_totalSize = 0;
        private int m_totalApps = 0;
        private int m_currentAppIndex = 0;
        private String m_appID = "";

        DownloadNotification(String appID, int currentAppIndex, int totalApps)
        {
            m_currentAppIndex = currentAppIndex;
            m_totalApps = totalApps;
            m_appID = appID;
        }

        @Override
        public void onSizeReceived(int size) {
            m_totalSize = size;
        }

        @Override
        public void onProgress(int size) {
            // The percentage is rounded up, e.g. 250 of 1000 bytes gives ceil(25.0) = 25, and 251
            // of 1000 gives 26.
            MCSLogger.log(MCSLogger.ELogType.eDebug, TAG, "Bundle for application %s download progress %d!", m_appID, (int) Math.ceil(size / (float) m_totalSize * 100));
            // Raw byte counts go to the listener; notifyAppDownloadProgress adds one to the index
            // so the listener sees 1-based positions.
            WLAppsManager.this.notifyAppDownloadProgress(m_currentAppIndex, m_totalApps, size, m_totalSize);
        }
    }

    /**
     * Runs one catalog refresh while holding a partial wake lock. The PowerManager initializer
     * reads m_context, so an instance can only be built after init; updateApplicationCatalog
     * checks initialization before creating it.
     */
    class DownloadThread extends Thread {
        private final PowerManager m_powerManager =
                (PowerManager) m_context.getSystemService(Context.POWER_SERVICE);

        private PowerManager.WakeLock m_wakeLock;

        DownloadThread() {
            // By default the name is TAG, a '#', then the canonical class name, and it is reused
            // as the log tag for this thread's messages.
            setName(String.format(Locale.US, "%s#%s", TAG, getClass().getCanonicalName()));
        }

        @Override
        public void run() {
            // Gives the thread a Looper, so Android objects that need one on the current thread
            // can be created during the run; the loop itself is never started.
            Looper.prepare();

            MCSLogger.log(MCSLogger.eInfo, getName(), "Started downloading the application catalog!");

            // Only InterruptedException is turned into an ABORTED failure; any other exception
            // ends the thread after the finally block, without the closing log line.
            try {
                acquireWakeLock();
                processApplicationCatalog();
            } catch (InterruptedException ex) {
                notifyAppDownloadFailed(EBackendError.ABORTED);
                MCSLogger.log(MCSLogger.eWarning, getName(), "Download thread interrupted!", ex);
            } finally {
                // Runs on both the normal and the interrupted path so the device is not kept awake
                // after the run.
                releaseWakeLock();
            }

            MCSLogger.log(MCSLogger.eInfo, getName(), "Finished downloading the application catalog!");
        }

        private void acquireWakeLock() {
            // The tag has the form package-name:thread-name.class-name, built from the manager's
            // package and this thread's name and class.
            String tag = String.format(Locale.US, "%s:%s.%s", WLAppsManager.this
                    .getClass()
                    .getPackage()
                    .getName(), getName(), getClass().getCanonicalName());

            // A failure here, such as a missing wake lock permission, is only logged; the download
            // proceeds without the lock, and m_wakeLock is left null so releaseWakeLock skips it.
            try {
                if (m_powerManager != null) {
                    m_wakeLock = m_powerManager.newWakeLock(
                            PowerManager.PARTIAL_WAKE_LOCK,
                            tag);
                    m_wakeLock.acquire();
                }
            } catch (Throwable t) {
                MCSLogger.log(MCSLogger.eWarning, getName(), "Could not acquire the wakelock", t);
                m_wakeLock = null;
            }
        }

        private void releaseWakeLock() {
            // Null when no PowerManager was available or acquisition failed.
            if (m_wakeLock != null) {
                try {

                    m_wakeLock.release();
                } catch (Throwable t) {
                    MCSLogger.log(MCSLogger.eWarning, getName(), "Could not release the wakelock", t);
                }
            }
	    }
    }

	/**
	 * Directory names under the private local directory: bundles, icons and manifests each split
	 * into a home and an apps subtree, e.g. bundles/apps/<appID>; version.js is read from each
	 * extracted bundle.
	 */
	private static final String APPS = "apps";
	private static final String MANIFESTS = "manifests";
	private static final String ICONS = "icons";
	private static final String BUNDLES = "bundles";
	private static final String VERSION_JS = "version.js";

	/**
	 * Per-app manifest file name, e.g. app ID "com.a.b" gives "com.a.b.manifest" inside the
	 * manifests/home or manifests/apps directory.
	 */
	private static final String MANIFEST_FILE_TEMPLATE = "%s.manifest";
	private static final String HOME = "home";
	/**
	 * Name of the catalog cache file, kept directly in the local directory and read back by
	 * loadCatalogFromCache.
	 */
	static final String CATALOG_FILE = "app.catalog";
	private static final String DEFAULT_INDEX_FILE_PATH = "/index.html";
	/**
	 * 64 KiB copy buffer shared by all entries of one extraction.
	 */
	private static final int EXTRACT_BUFFER_SIZE = 65536;


	private IFileSystem m_fileSystem;

	/**
	 * Live catalog keyed by app ID, including the home app and debug apps; readers take the
	 * monitor, and a refresh replaces its contents in one locked step at the end.
	 */
	private final Map<String, WLApplication> m_applicationMap = new HashMap<>();
	/**
	 * Apps first seen in the current refresh; they stay here until the merged catalog is cached,
	 * so they never appear in the live map if the run fails first. Cleared at the start of each
	 * run.
	 */
	private final Map<String, WLApplication> m_applicationMapTemp = new HashMap<>();
    /**
     * Debug apps present when a refresh starts; they are put back last in the final swap so the
     * backend catalog neither drops nor overrides them.
     */
    private final Map<String, WLApplication> m_applicationMapDebug = new HashMap<>();
	/**
	 * Set by processApplication during a refresh or by loadCatalogFromCache; the catalog list
	 * methods compare against it to leave the home app out.
	 */
	private WLApplication m_homeApp = null;

	private Context m_context;
	private IWLAppsManagerNotification m_notification = null;
	private boolean m_isInitialized;
	private IBackendAdapter m_backendAdapter;
	private DownloadThread m_downloadThread;
    /**
     * Holds the latest (appsChanged, homeAppChanged) pair raised while no listener was set;
     * setNotification delivers it once and clears it. Later pairs overwrite earlier ones.
     */
    private Pair<Boolean, Boolean> m_pendingAppChangedNotification = null;

	/**
	 * Builds a WLBackendAdapter from the URL and device ID, whose constructor can throw
	 * MalformedURLException, and passes it to the checked overload.
	 */
	public void setupBackend(String targetURL, String deviceID) throws IllegalStateException, MalformedURLException {
		setupBackend(new WLBackendAdapter(targetURL, deviceID));
	}

	/**
	 * Rejects null first, then requires init and no running refresh, so the adapter cannot be
	 * swapped while a download thread is using it.
	 */
	public void setupBackend(IBackendAdapter backendAdapter) throws IllegalStateException {
        if (backendAdapter == null) {
            MCSLogger.log(MCSLogger.eError, TAG, "setupBackend: null adapter!");
            throw new IllegalArgumentException("Adapter cannot be null!");
        }

		checkIsInitialized();
		checkAppCatalogDownloadInProgress();

		m_backendAdapter = backendAdapter;
	}

	public void init(Context context, IFileSystem fileSystem) throws IllegalStateException {
        if (m_isInitialized) {
            MCSLogger.log(MCSLogger.eError, TAG, "init: Already initialized!");
            throw new IllegalStateException("The application manager is already initialized!");
        }

	    if(context == null){
            MCSLogger.log(MCSLogger.eError, TAG, "init: Context is null!");
            throw new IllegalArgumentException("A context is required!");
        }

        if (fileSystem == null) {
            MCSLogger.log(MCSLogger.eError, TAG, "init: File System is null!");
            throw new IllegalArgumentException("A file system is required!");
        }

		// These fields are set before loadCatalogFromCache because it needs m_context for
		// getLocalDirectory and m_fileSystem for reading.
		this.m_isInitialized = true;
		this.m_context = context;
        this.m_fileSystem = fileSystem;

		try {
			// A missing cache file returns quietly; an unreadable one throws IOException before
			// the live map is touched, so the manager stays initialized with an empty catalog.
			loadCatalogFromCache();
		} catch (IOException e) {
            MCSLogger.log(MCSLogger.eWarning, TAG, "Failed to load application catalog from cache!", e);
		}
	}

	public boolean isInitialized() {
		return this.m_isInitialized;
	}

    /**
     * Only the live map is cleared; m_homeApp, the listener and any pending notification are kept,
     * and init may be called again afterwards.
     */
    public void terminate() throws IllegalStateException {
        checkIsInitialized();
        checkAppCatalogDownloadInProgress();

        m_isInitialized = false;
        m_context = null;
        m_fileSystem = null;
        m_applicationMap.clear();
    }

	/**
	 * Setting a non-null listener first delivers the onAppsChanged that was parked while none was
	 * set, then clears it.
	 */
	public void setNotification(IWLAppsManagerNotification notification) {
		m_notification = notification;

		if(notification != null && m_pendingAppChangedNotification != null)
        {
            notification.onAppsChanged(m_pendingAppChangedNotification.first, m_pendingAppChangedNotification.second);
            m_pendingAppChangedNotification = null;
        }
	}

	/**
	 * Every app except the home app and debug apps, in HashMap order, with none of the
	 * native-install filtering done by getApplicationCatalog.
	 */
	public synchronized List<WLApplication> getBaseApplicationCatalog() {
		List<WLApplication> appList = new ArrayList<>();

		for (WLApplication app : m_applicationMap.values()) {
			if (!app.equals(m_homeApp) && !app.isDebugApp()) {
				appList.add(app);
			}
		}

		return appList;
	}

	/**
	 * Non-home apps, including debug apps, sorted by manifest index; native apps are dropped when
	 * their install URL is blank, unless they are the installed cast app or a client action.
	 */
	public synchronized List<WLApplication> getApplicationCatalog() {
		List<WLApplication> appList = new ArrayList<>();

		for (WLApplication app : m_applicationMap.values()) {
			if (!app.equals(m_homeApp)) {
                final boolean isNativeApp = app.isNativeApp();
                final boolean isCastApp = app.isCastApp();
                final boolean isInstalledCastApp = isCastApp && (app.getManifest().getStartURL().equals("wlcast://") || app.getAppID().equals("com.solrelio.wlcast"));
                final boolean isClientAction = app.isClientAction();

                // Example: a native app whose install URL is null or "   " trims to empty and is
                // left out, while one with a real URL is kept.
                if (isNativeApp && !isInstalledCastApp && !isClientAction) {
                    // This is a native application. Check if it is installed
                    String installURL = app.getManifest().getAppInfo().getInstallURL();
                    if (installURL == null)
                        installURL = "";

                    installURL = installURL.trim();

                    // If this app is not installed, ignore it
                    if (installURL.length() == 0)
                        continue;
                }

                appList.add(app);
            }
		}

		// Ascending by manifest index; Collections.sort is stable, so apps with equal indices keep
		// their HashMap iteration order.
		Collections.sort(appList, new Comparator<WLApplication>() {

			@Override
			public int compare(WLApplication leftSide, WLApplication rightSide) {
				return Integer.valueOf(leftSide.getManifest().getIndex()).compareTo(Integer.valueOf(rightSide.getManifest().getIndex()));
			}
		});

		return appList;
	}

	/**
	 * Builds on the sorted getApplicationCatalog, which takes the monitor itself, and emits only
	 * enabled apps that can activate or are recommended for the home screen.
	 */
	public JSONArray getApplicationsAsJSON() {

		JSONArray applicationArray = new JSONArray();
		List<WLApplication> applications = getApplicationCatalog();

		for (WLApplication application : applications) {
			boolean canActivate = application.canActivate();
			boolean recommendOnHome = application.getManifest().getAppInfo().recommendOnHomeScreen();
			boolean isEnabled = application.isEnabled();

			// Example: canActivate false, recommendOnHome true and enabled gives an entry; any
			// disabled app is skipped whatever the other two flags are.
			if ((canActivate || recommendOnHome) && isEnabled) {
				applicationArray.put(application.asJSON());
			} else {
				MCSLogger.log(TAG, String.format(Locale.US, "getApplicationsAsJSON: Skipping app: %s, canActivate=%b, recommendOnHome=%b, isHidden=%b",
						application.getManifest().getName() != null ? application.getManifest().getName() : "null", canActivate, recommendOnHome, isEnabled));

			}
		}

		return applicationArray;
	}

    public synchronized WLApplication getHomeApplication() {
        return m_homeApp;
    }


    /**
     * Persists in-place changes made to catalog objects and reports apps changed with the home app
     * unchanged; any exception is logged and no notification is sent.
     */
    public synchronized void cacheAppCatalogChanges()
    {

        try {
            cacheCatalog(m_applicationMap);
            notifyAppsChanged(true, false);
        } catch (Exception ex) {
            MCSLogger.log(MCSLogger.ELogType.eError, TAG, "Fail to cache updated App Catalog");
        }
    }

    @SuppressWarnings("unchecked")
	void loadCatalogFromCache() throws IOException {
        File fileSystemFile = new File(getLocalDirectory(), CATALOG_FILE);
		if (!m_fileSystem.isFile(fileSystemFile))
			return;

        final String homeAppID;
        final Map<String, WLApplication> cachedApps = new HashMap<>();


        try (final ObjectInputStream ois = new ObjectInputStream(m_fileSystem.openForReading(fileSystemFile))) {

            // The count travels as a single byte, matching write(int) in cacheCatalog, so it reads
            // as 0 to 255.
            int numberOfApps = ois.read();
            // An empty string stands for "no home app", as written by cacheCatalog.
            homeAppID = ois.readUTF();

            for (int i = 0; i < numberOfApps; i++) {
                String appID = ois.readUTF();
                WLApplication app = (WLApplication) ois.readObject();
                cachedApps.put(appID, app);
            }
        } catch (ClassNotFoundException ex) {
            throw new IOException(ex);
        }

        for (Map.Entry<String, WLApplication> entry : cachedApps.entrySet()) {
            String appID = entry.getKey();
            WLApplication app = entry.getValue();

            // The manifest is looked up in the home subtree only for the cached home ID, the same
            // split cacheCatalog uses when writing.
            File manifestFileSystemFile = new File(
                    getManifestCacheDirectory(entry.getKey().equals(homeAppID)),
                    String.format(Locale.US, MANIFEST_FILE_TEMPLATE, appID)
            );

            // Without a manifest file the application keeps the manifest it was deserialized with.
            if (m_fileSystem.isFile(manifestFileSystemFile))
            {
                try (final ObjectInputStream manifestOIS = new ObjectInputStream(m_fileSystem.openForReading(manifestFileSystemFile))) {
                    IAppManifest manifest = (IAppManifest) manifestOIS.readObject();
                    app.setManifest(manifest);
                } catch (ClassNotFoundException ex) {
                    throw new IOException(ex);
                }
            }
		}

		// All file reading happens outside the monitor; only the swap is locked, so readers see
		// either the old catalog or the complete cached one.
		synchronized (this)
		{
            m_homeApp = cachedApps.get(homeAppID);
            m_applicationMap.clear();
            m_applicationMap.putAll(cachedApps);
        }

        // Reports both flags as true; with no listener set, the pair is parked for
        // setNotification.
        notifyAppsChanged(true, true);

    }

	/**
	 * Rewrites the catalog file from scratch: one byte for the count, the home ID or "", then each
	 * app ID with its serialized object, followed by one manifest file per app. Callers pass
	 * either the live map under the monitor or a private copy.
	 */
	void cacheCatalog(Map<String, WLApplication> applicationMap) throws IOException {

        File fileSystemFile = new File(getLocalDirectory(), CATALOG_FILE);

		if (m_fileSystem.isFile(fileSystemFile))
			m_fileSystem.delete(fileSystemFile);

		// Creation failure throws before anything is written, so the caller's error path runs.
		if (!m_fileSystem.create(fileSystemFile, true))
			throw new IOException("Failed to create catalog file!");

		try (final ObjectOutputStream oos =
				new ObjectOutputStream(m_fileSystem.openForWriting(fileSystemFile, false))) {

			oos.write(applicationMap.size());
			// The empty string marks "no home app" for loadCatalogFromCache.
			oos.writeUTF(m_homeApp != null ? m_homeApp.getAppID() : "");

			for (WLApplication app : applicationMap.values()) {
				oos.writeUTF(app.getAppID());
				oos.writeObject(app);
			}
		}

		for (Map.Entry<String, WLApplication> entry : applicationMap.entrySet()) {
			String appID = entry.getKey();
			WLApplication app = entry.getValue();

			// Home is found by identity with m_homeApp; during a refresh processApplication has
			// already pointed m_homeApp at the object placed in the new catalog.
			File cacheDir = getManifestCacheDirectory(app == m_homeApp);

			// The manifests/home or manifests/apps directory is created on demand; failure aborts
			// the remaining manifests with an IOException naming the app.
			if (!m_fileSystem.isDirectory(cacheDir) && !m_fileSystem.mkdirs(cacheDir))
				throw new IOException(String.format("Failed to create cache directory for app %s!", app.getAppID()));

			File manifestFile = new File(cacheDir, String.format(Locale.US, MANIFEST_FILE_TEMPLATE, appID));

			if (m_fileSystem.isFile(manifestFile))
				m_fileSystem.delete(manifestFile);

			if (!m_fileSystem.create(manifestFile, true))
				throw new IOException(String.format("Failed to cache manifest for app %s!", app.getAppID()));

            try (final ObjectOutputStream manifestOOS =
                    new ObjectOutputStream(m_fileSystem.openForWriting(manifestFile, false))) {
                // The manifest is written on its own so loadCatalogFromCache can reattach it to
                // the application after reading the catalog.
                manifestOOS.writeObject(app.getManifest());
            }
		}
	}

    /**
     * The field can still refer to a finished thread until interruptDownload clears it or the next
     * refresh replaces it, so aliveness is checked as well.
     */
    public synchronized boolean isAppDownloadInProgress() {
		return m_downloadThread != null && m_downloadThread.isAlive();
	}

	synchronized void checkAppCatalogDownloadInProgress() throws IllegalStateException {
        if (isAppDownloadInProgress())
            throw new IllegalStateException("Catalog update in progress!");
	}

    /**
     * Blocks the caller until the refresh thread ends, polling every 10 ms; if the caller is
     * interrupted while waiting, it restores its own interrupt flag and returns with the field
     * still set.
     */
    public synchronized void interruptDownload() {
        if (isAppDownloadInProgress()) {
            // The thread learns of the interrupt only where an InterruptedException reaches run,
            // which reports ABORTED, or where the backend adapter checks it between chunks. The
            // field is cleared once the thread has ended; wait releases the monitor, which the
            // thread takes while it ends.
            m_downloadThread.interrupt();
            while (m_downloadThread.isAlive()) {
                try {
                    wait(10);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            m_downloadThread = null;
        }
	}

	/**
	 * Refuses to start while a refresh is alive or before init; setupBackend must already have
	 * supplied an adapter, because processApplicationCatalog calls it without a null check.
	 */
	public synchronized void updateApplicationCatalog() throws IllegalStateException {
		checkAppCatalogDownloadInProgress();
		checkIsInitialized();
        (m_downloadThread = createDownloadThread()).start();
	}

    /**
     * Package-visible factory used by updateApplicationCatalog to obtain the thread it starts.
     */
    DownloadThread createDownloadThread() {
        return new DownloadThread();
    }

	/**
	 * Runs on the download thread. Manifests are fetched and each app is classified, processed and
	 * its bundle updated; then the merged catalog is cached and swapped in. Each failure reports
	 * and returns early, leaving manifests already swapped into live entries and bundles already
	 * extracted in place.
	 */
	void processApplicationCatalog() throws InterruptedException {

        notifyAppDownloadStarted();
        // Both scratch maps are emptied so new apps or debug apps from an earlier run are not
        // merged into this one.
        m_applicationMapTemp.clear();
        m_applicationMapDebug.clear();

        // The debug snapshot is taken before any downloads, so only debug apps added before the
        // run started are restored at the end.
        for (WLApplication app : m_applicationMap.values()) {
            if (app.isDebugApp())
            {
                m_applicationMapDebug.put(app.getAppID(), app);
            }
        }

		// The home manifest is fetched first; a non-SUCCESS error is reported and the run ends
		// before any app manifest is requested.
		IBackendAdapter.BackendResponse<IAppManifest> homeResponse = m_backendAdapter.downloadHomeApp(-1);

		if (homeResponse.getError() != EBackendError.SUCCESS) {
            notifyAppDownloadFailed(homeResponse.getError());
            MCSLogger.log(MCSLogger.eError, TAG, "processApplicationCatalog: Failed to download the home application manifest with error %s!", homeResponse.getError().toString());
            return;
        }

		IBackendAdapter.BackendResponse<List<IAppManifest>> manifestResponse = m_backendAdapter.downloadAppManifests(-1);

        if (manifestResponse.getError() != EBackendError.SUCCESS) {
            notifyAppDownloadFailed(manifestResponse.getError());
            MCSLogger.log(MCSLogger.eError, TAG, "processApplicationCatalog: Failed to download the application manifests with error %s!", manifestResponse.getError().toString());
            return;
        }

		// The home manifest goes first in the list, so it is processed at index 0 and
		// processApplication sets m_homeApp before any other app is handled.
		IAppManifest homeAppManifest = homeResponse.getResponse();
		List<IAppManifest> appManifests = manifestResponse.getResponse();
		List<IAppManifest> downloadedManifests = new ArrayList<>();

		downloadedManifests.add(homeAppManifest);
		downloadedManifests.addAll(appManifests);

        // Obsolete IDs are those in the live map but absent from the download. Example: live {A,
        // B, D(debug)} and downloaded {H, A} leave {B, D}; D survives later because it is a debug
        // app.
        final Set<String> obsoleteApps;

		synchronized (this) {
			obsoleteApps =  new HashSet<>(m_applicationMap.keySet());
		}

		Set<String> existingApps = new HashSet<>();

		for (IAppManifest manifest : downloadedManifests)
			existingApps.add(manifest.getAppInfo().getAppID());

        obsoleteApps.removeAll(existingApps);

		final int totalApps = downloadedManifests.size();
		int appCounter = 0;

		boolean appsPartiallyChanged = false;
		boolean homeAppChanged = false;

		for (IAppManifest manifest : downloadedManifests) {
			// Reported with 0/0 sizes at the start of each app; bundle byte progress follows
			// through DownloadNotification.
			notifyAppDownloadProgress(appCounter, totalApps, 0, 0);
			// Identity comparison: only the exact object returned as the home manifest counts as
			// home.
			boolean isHomeApp = manifest == homeAppManifest;

			// IDs that are null or would resolve outside the cache directories, e.g. "../x", are
			// skipped but still counted, so the position reported for later apps stays aligned
			// with totalApps.
			if (!isAppIDPathValid(manifest.getAppInfo().getAppID(), isHomeApp)) {
				MCSLogger.log(MCSLogger.eWarning, TAG, "processApplicationCatalog: Skipping app %s with an invalid ID!", manifest.getAppInfo().getAppID());
				++appCounter;
				continue;
			}

			EManifestProcessResult processResult = processManifest(manifest, isHomeApp);

			boolean hasManifestChanged = processResult == EManifestProcessResult.Changed;
			boolean isNewApp = processResult == EManifestProcessResult.New;

			WLApplication workingApp;

			// New apps go only into the temporary map; a changed app gets its new manifest on the
			// live object immediately.
			if (isNewApp) {
				workingApp = new WLApplication(manifest);
				m_applicationMapTemp.put(manifest.getAppInfo().getAppID(), workingApp);
			} else {
				// For Same and Changed results processManifest found the ID in the live map, so
				// this lookup returns the existing object.
				workingApp = getAppWithID(manifest.getAppInfo().getAppID());

				if (hasManifestChanged) {
					workingApp.setManifest(manifest);
					synchronized (this) {
						m_applicationMap.remove(manifest.getAppInfo().getAppID());
						m_applicationMap.put(manifest.getAppInfo().getAppID(), workingApp);
					}
				}
			}

			// Runs for every app, even unchanged ones, so start parameters, the internal start URL
			// and icons are refreshed on each run.
			processApplication(workingApp, isHomeApp);

            // Any bundle failure ends the whole refresh: later apps are not processed and the
            // catalog cache is not rewritten.
            EBackendError updateResult = updateBundle(workingApp, isHomeApp, new DownloadNotification(workingApp.getAppID(), appCounter, totalApps));

			if (updateResult != EBackendError.SUCCESS) {
                notifyAppDownloadFailed(updateResult);
                MCSLogger.log(MCSLogger.eWarning, TAG, "Failed to update bundle for app %s!", workingApp.getAppID());
                return;
            }

			// The home flag is assigned because there is one home manifest; the apps flag is OR-ed
			// so any new or changed app sets it.
			if (isHomeApp) {
                homeAppChanged = hasManifestChanged || isNewApp;
			} else {
                appsPartiallyChanged |= hasManifestChanged || isNewApp;
			}

			++appCounter;
		}

        final Map<String, WLApplication> newCatalog;
        final List<WLApplication> appsToDelete = new ArrayList<>();

        // The new catalog is a copy of the live map, which already holds changed manifests, minus
        // obsolete non-debug apps, plus new apps; it is cached before the live map changes, and a
        // cache failure reports FAILED_TO_CACHE with the live map left as it was.
        try {

			synchronized (this)
			{
                newCatalog = new HashMap<>(m_applicationMap);
            }

            for (String obsoleteApp : obsoleteApps) {
                WLApplication app = newCatalog.get(obsoleteApp);
                // DON'T remove DEBUG APPS!!!
                if(app != null && !app.isDebugApp())
                {
                    appsToDelete.add(app);
                    newCatalog.remove(obsoleteApp);
                }
            }

            newCatalog.putAll(m_applicationMapTemp);

            cacheCatalog(newCatalog);
        } catch (IOException ex) {
            MCSLogger.log(MCSLogger.eWarning, TAG, "Failed to cache the application catalog!", ex);
            notifyAppDownloadFailed(EBackendError.FAILED_TO_CACHE);
            return;
        }

        // Files of removed apps are deleted only after the new catalog has been cached.
        for (WLApplication app : appsToDelete) {
            removeBundle(new File(app.getLocalBundlePath()));
            // The home or apps icon subtree is chosen by comparing the removed app's ID with the
            // current home app's ID.
            boolean isHome = getHomeApplication().getAppID().equals(app.getAppID());
            removeBundle(getIconCacheDirectoryForApp(app.getAppID(), isHome));
        }

		// Debug apps are put last, so a debug app wins over a backend app with the same ID.
		synchronized (this) {
            m_applicationMap.clear();
            m_applicationMap.putAll(newCatalog);
            m_applicationMap.putAll(m_applicationMapDebug);
		}

        // Tells the listener whether any non-home app was new or changed and whether the home app
        // was.
        notifyAppDownloadFinished(appsPartiallyChanged, homeAppChanged);
	}

	/**
	 * Returns null for an unknown ID.
	 */
	public synchronized WLApplication getAppWithID(String appID) {
		if (m_applicationMap.containsKey(appID)) {
			return m_applicationMap.get(appID);
		}

		return null;
	}

	/**
	 * Adds the mode to the app's manifest in memory; the manifest must be a WLAppManifest because
	 * of the cast. Nothing is cached or notified here; cacheAppCatalogChanges persists it.
	 */
	public void enableModeForApp(String appID, EAppMode mode) {
		WLApplication app = getAppWithID(appID);

		if (app != null) {
			WLAppManifest manifest = (WLAppManifest)app.getManifest();
			Set<EAppMode> modes = manifest.getModes();
			modes.add(mode);
			manifest.setModes(modes);
		}
	}

	/**
	 * Includes the home app and debug apps, in HashMap order.
	 */
	public synchronized List<String> getAutoStartAppIDs() {
		List<String> autoStartApps = new ArrayList<>();

		for (WLApplication app : m_applicationMap.values()) {
			if (app.getManifest().shouldAutoStart()) {
				autoStartApps.add(app.getAppID());
			}
		}

		return autoStartApps;
	}


	public WLApplication getAppFromUri(String sURI) {
		return getAppFromUri(Uri.parse(sURI));
	}

	public synchronized WLApplication getAppFromUri(Uri uri) {
		String scheme = uri.getScheme();

		if (scheme != null) scheme = scheme.trim();
		else scheme = "";

		if (uri.toString().startsWith("wlhome://")) {
			return getHomeApplication();
		}

		// A wlcast URI whose host names a non-mirrored app, or which finds no cast app, falls
		// through to the checks below.
		if (uri.toString().startsWith("wlcast://")) {
			// handle cast uri
			String appID = uri.getHost();
			if (appID == null) appID = "";

			if (!appID.isEmpty()) {
				WLApplication app = getAppWithID(appID);
				if (app != null && (app.getAppType() == EWLApplicationType.WLAT_MirroredApp || app.getAppType() == EWLApplicationType.WLAT_MirroredCastSDKApp)) {
					return app;
				}
			} else {
				// try to find the WebLink Cast app
				WLApplication castApp = getAppWithID("com.solrelio.wlcast");
				if (castApp != null) {
					return castApp;
				}

				for (WLApplication app : getApplicationCatalog()) {
					if (app.getManifest().getStartURL().equals("wlcast://"))
						return app;
				}
			}
		}

		//try to find the provided app
		if (scheme.startsWith("weblink") ||
			scheme.startsWith("wlstart")) {
			return getAppWithID(uri.getHost());
		} else {
			for (WLApplication app : m_applicationMap.values()) {
				// Exact string comparison against each app's internal start URL, in HashMap order.
				if (app.getInternalStartURL().equals(uri.toString())) {
					return app;
				}
			}
		}

		return null;
	}

	/**
	 * Marks the app as debug and replaces any app with the same ID in the live map; a caching
	 * failure is only logged, and the map change and notification still happen.
	 */
	public synchronized void addDebugApplication(WLApplication debugApp)
    {
        debugApp.setIsDebugApp(true);

        m_applicationMap.put(debugApp.getAppID(), debugApp);

        try {
        cacheCatalog(m_applicationMap);
        } catch (IOException ex) {
            MCSLogger.log(MCSLogger.ELogType.eError, TAG, "Fail to cache debug info!");
        }

        notifyAppsChanged(true, false);
    }

    /**
     * Removes whatever app has this ID, debug or not; cached bundle and icon files are left on
     * disk.
     */
    public synchronized void removeDebugApplication(WLApplication debugApp)
    {
        m_applicationMap.remove(debugApp.getAppID());

        try {
            cacheCatalog(m_applicationMap);
        } catch (IOException ex) {
            MCSLogger.log(MCSLogger.ELogType.eError, TAG, "Fail to cache debug info!");
        }

        notifyAppsChanged(true, false);
    }

    /**
     * Removes and then re-adds through addDebugApplication; the nested synchronized call re-enters
     * the monitor this thread already holds.
     */
    public synchronized void updateDebugApplication(WLApplication debugApp)
    {
        m_applicationMap.remove(debugApp.getAppID());

        addDebugApplication(debugApp);
    }


    /**
     * Each debug app's manifest is cast to WLDebugAppManifest, so debug apps must carry that
     * manifest type.
     */
    public synchronized List<WLDebugAppManifest> getDebugApps()
    {
        List<WLDebugAppManifest> debugApps = new ArrayList<>();

        for (WLApplication app : m_applicationMap.values()) {
            if (app.isDebugApp())
            {
                debugApps.add((WLDebugAppManifest)app.getManifest());
            }
        }

        return debugApps;
    }

	private synchronized void checkIsInitialized() throws IllegalStateException {

        if (!m_isInitialized) 
        	throw new IllegalStateException("The application manager is not initialized!");
	}

	/**
	 * New when the ID is absent from the live map, Changed when present and hasManifestChanged
	 * says so, otherwise Same. Example: a known ID with a later last-modified date gives Changed.
	 */
	private EManifestProcessResult processManifest(IAppManifest manifest, boolean isHomeApp) {

        final boolean isNew = !m_applicationMap.containsKey(manifest.getAppInfo().getAppID());
        final boolean manifestChanged = hasManifestChanged(manifest);

		EManifestProcessResult result = isNew ? EManifestProcessResult.New : EManifestProcessResult.Same;

		if (!isNew && manifestChanged) {
            result = EManifestProcessResult.Changed;
        }

		return result;
	}

	private void processApplication(WLApplication application, boolean isHomeApp) {
		MCSLogger.log(MCSLogger.eDebug, TAG, "Processing application %s ... isHomeApp = %b", application.getAppID(), isHomeApp);

		String startURL = application.getManifest().getStartURL();
		
		if (startURL == null) {
            startURL = "";
        }

        startURL = startURL.trim();

		Uri startUri = Uri.parse(startURL);

		if (startUri != null) {
			String parameters = startUri.getQuery();

			if (parameters != null && !parameters.isEmpty()) {
                application.setStartParams(parameters);
            } else {
                application.setStartParams("");
            }
		}

		application.setInternalStartURL(new Uri.Builder().scheme("weblink").authority(application.getAppID()).build().toString());

		// Set before the bundle step, so m_homeApp refers to the newly processed home object even
		// if the refresh later fails.
		if (isHomeApp)
            m_homeApp = application;

		cacheApplicationIcon(application, isHomeApp);
	}

	/**
	 * Each icon type is downloaded, decoded, re-encoded as PNG under
	 * icons/<home|apps>/<id>/<type>.png, and recorded on the app with its size, an MD5 of the PNG
	 * bytes and the file path. A failing icon skips only that icon.
	 */
	private void cacheApplicationIcon(WLApplication application, boolean isHomeApp) {
		MCSLogger.log(MCSLogger.ELogType.eDebug, TAG, "Caching icons for application %s!", application.getAppID());
		WLIconSet iconSet = application.getIcons();
		List<String> iconTypes = iconSet.getIconTypes();

		if (iconTypes.size() > 0) {
			File cacheDir = getIconCacheDirectoryForApp(application.getAppID(), isHomeApp);
			
			if (!m_fileSystem.isDirectory(cacheDir) && !m_fileSystem.mkdirs(cacheDir)) {
                MCSLogger.log(MCSLogger.eWarning, TAG, "cacheApplicationIcon: Failed to create icon cache directory for app %s!", application.getAppID());
                return;
            }

            for (String iconType : iconTypes) {
				String urlPath = iconSet.getIconURL(iconType);

				// An empty URL means there is no icon of this type.
				if (urlPath.isEmpty()) {
                    continue;
                }

				try {
					URL url = new URL(urlPath);
                    IBackendAdapter.BackendResponse<byte[]> iconResponse = m_backendAdapter.downloadFile(url, null, -1);

                    if (iconResponse.getError() != EBackendError.SUCCESS) {
                        MCSLogger.log(MCSLogger.eWarning, TAG, "cacheApplicationIcon: Failed to download icon file with error %s for app %s!", iconResponse.getError().toString(), application.getAppID());
                        continue;
                    }

					if (iconResponse.getResponse() == null) {
                        MCSLogger.log(MCSLogger.eWarning, TAG, "cacheApplicationIcon: Failed to download icon file for app %s!", application.getAppID());
                        continue;
                    }

					Bitmap bitmap = BitmapFactory.decodeByteArray(iconResponse.getResponse(), 0, iconResponse.getResponse().length);

					if (bitmap == null) {
						MCSLogger.log(MCSLogger.eWarning, TAG, "cacheApplicationIcon: Failed to decode icon file for app %s!", application.getAppID());
						continue;
					}

					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// Re-encoding turns any decodable image format into PNG; PNG is lossless, so
					// the quality value does not change the output.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);

					File cachedIcon = new File(cacheDir, iconType + ".png");

					if (m_fileSystem.isFile(cachedIcon))
						m_fileSystem.delete(cachedIcon);

					if (!m_fileSystem.create(cachedIcon, false)) {
						MCSLogger.log(MCSLogger.eError, TAG, "cacheApplicationIcon: Failed to create icon file for app %s!", application.getAppID());
						continue;
					}

					try (final OutputStream icoOut = m_fileSystem.openForWriting(cachedIcon, false))
					{
						byte[] imageBytes = bos.toByteArray();

						icoOut.write(imageBytes);

						// Stays empty if MD5 is unavailable; otherwise the digest is 16 bytes.
						byte[] signature = new byte[0];

						try {
							MessageDigest md = MessageDigest.getInstance("MD5");
							md.update(imageBytes);
							signature = md.digest();
						} catch (NoSuchAlgorithmException e) {
							MCSLogger.log(MCSLogger.eWarning, TAG, "cacheApplicationIcon: Failed to generate MD5 Signature!");
                            MCSLogger.printStackTrace(TAG, e);
						}

						application.setIconInfo(iconType, bitmap.getWidth(), bitmap.getHeight(), signature, cachedIcon.getPath());
					} catch (IOException ex) {
                        MCSLogger.log(MCSLogger.eWarning, TAG, ex, "cacheApplicationIcon: Failed to write file to local storage for app %s!", application.getAppID());
                    }
				} catch (MalformedURLException ex) {
                    MCSLogger.log(MCSLogger.eWarning, TAG, "cacheApplicationIcon: Icon for app %s has an invalid URL!", application.getAppID(), ex);
                }
			}
		}
	}

    /**
     * Reads version.js from the bundle directory through java.io and expects name = JSON. Example:
     * 'version = {"version": "1.2"}' plus a newline gives "1.2". Any read or parse failure returns
     * "".
     */
    private String getAppVersion(String appPath) {

        final File fileSystemFile = new File(appPath, VERSION_JS);
        final long bytesInFile = fileSystemFile.length();

        String appVersion = "";

        FileReader fr = null;
        try {
            fr = new FileReader(fileSystemFile);
            char[] chars = new char[(int) bytesInFile];
            int numCharsRead = fr.read(chars);
            // The last character read is dropped, e.g. a trailing newline; an empty file reads -1,
            // and the negative length throws an IndexOutOfBoundsException caught below.
            String fileContent = new String(chars, 0, numCharsRead - 1);
            // Only the text between the first and second '=' is parsed, so the JSON itself must
            // not contain '='.
            String[] parts = fileContent.split("=");
            String jsonText = parts[1].trim().replaceAll("\r", "").replaceAll("\n", "");
            JSONObject version = new JSONObject(jsonText);

            appVersion = version.getString("version");

        } catch (JSONException | IndexOutOfBoundsException ex) {
            MCSLogger.log(MCSLogger.eWarning, TAG, "Cannot parse JSON: " + ex);
        } catch (IOException ex) {
            MCSLogger.log(MCSLogger.eWarning, TAG, "No available version: " + ex);
            appVersion = "";
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException ex) {
                    MCSLogger.log(MCSLogger.eError, TAG, "Could not close input stream.");
                }
            }
        }

        return appVersion;
    }

/**
 * Downloads and extracts the bundle when hasBundleChanged says so and a URL is set. It then
 * records the local path, bundle date and version, and re-resolves the index path when the start
 * URL's path differs from the stored one. Returns SUCCESS or the first error.
 */
private EBackendError updateBundle(WLApplication application, boolean isHomeApp, IBackendAdapter.IDownloadNotification notification) {
	File bundleDir = getBundleCacheDirectoryForApp(application.getAppID(), isHomeApp);
	// Both checks run before setBundleLastModifiedDate below updates the date that
	// hasBundleChanged compares.
	boolean hasBundleChanged = hasBundleChanged(application, bundleDir);
	boolean hasIndexFilePathChanged = hasBundleIndexFilePathChanged(application);

        String bundleURL = application.getBundleURL();
        if (bundleURL == null) {
            bundleURL = "";
        }
        bundleURL = bundleURL.trim();

        // A changed bundle with a blank URL downloads nothing; the app still gets its path, date
        // and version recorded.
        if (hasBundleChanged) {
            MCSLogger.log(MCSLogger.eDebug, TAG, "The bundle for application %s needs to be updated!", application.getAppID());

            // the bundle has changed!
            if (!bundleURL.isEmpty()) {
                try {
                    URL url = new URL(bundleURL);
                    IBackendAdapter.BackendResponse<byte[]> downloadResponse = m_backendAdapter.downloadFile(url, notification, -1);

                    // A null body counts as failure, and the adapter's error code is returned to
                    // processApplicationCatalog.
                    if (downloadResponse.getResponse() == null) {
                        MCSLogger.log(MCSLogger.eError, TAG, "updateBundle: Failed to download bundle for app %s with error %s!", application.getAppID(), downloadResponse.getError().toString());
                        return downloadResponse.getError();
                    }

                    // extractBundle clears the directory first, so a failed extraction leaves a
                    // partial bundle and returns CORRUPT_BUNDLE.
                    boolean extractedBundle = extractBundle(downloadResponse.getResponse(), bundleDir);
                    if (!extractedBundle) {
                        MCSLogger.log(MCSLogger.eError, TAG, "updateBundle: Failed to extract bundle for app %s!", application.getAppID());
                        return EBackendError.CORRUPT_BUNDLE;
                    }
                } catch (MalformedURLException ex) {
                    MCSLogger.log(MCSLogger.eWarning, TAG, ex, "updateBundle: Bundle for app %s has an invalid URL!", application.getAppID());
                    return EBackendError.UNSPECIFIED_ERROR;
                }
            }
        }

		// Recorded even when nothing was downloaded, which makes hasBundleChanged false on the
		// next run until the app's date moves again.
		application.setLocalBundlePath(bundleDir.getPath());
		application.setBundleLastModifiedDate(application.getLastModifiedDate());

		String version = getAppVersion(bundleDir.getPath());
		application.setVersion(version);

        // If no shortened form of the start URL path exists in the bundle, setIndexPath is not
        // called; the stored path is then kept unless it is null or empty, in which case the
        // fallback below applies.
        if (hasIndexFilePathChanged)
        {
            MCSLogger.log(MCSLogger.eDebug, TAG, "The index path in the bundle for application %s needs to be updated!", application.getAppID());
            Uri indexPathUri = Uri.parse(application.getManifest().getStartURL());
            if (indexPathUri != null)
            {
                String indexPath = indexPathUri.getPath();

                if (indexPath != null && !indexPath.trim().isEmpty())
                {
                    File modifiedPath = new File(indexPath);

                    // Strip leading path components until the file is found in the bundle
                    while(WLFileSystemUtils.getFileComponents(modifiedPath).size() > 0)
                    {
                        File fileSystemFile = new File(bundleDir, modifiedPath.getPath());

                        if (m_fileSystem.isFile(fileSystemFile))
                        {
                            application.setIndexPath(modifiedPath.getPath());
                            break;
                        }

                        modifiedPath = WLFileSystemUtils.getFileSubPath(modifiedPath, 1, WLFileSystemUtils.getFileComponents(modifiedPath).size());
                    }
                }
            }
            // The fallback is /index.html in the bundle root; without it the app is reported as
            // CORRUPT_BUNDLE after its path, date and version have already been set.
            String indexPath = application.getIndexPath();
            if (indexPath == null || indexPath.isEmpty()) {

                File fileSystemFile = new File(bundleDir, DEFAULT_INDEX_FILE_PATH);

                if (m_fileSystem.isFile(fileSystemFile)) {
                    application.setIndexPath(new File(DEFAULT_INDEX_FILE_PATH).getPath());
                } else {
                    MCSLogger.log(MCSLogger.eWarning, TAG, "The bundle for application %s is missing an index.html file!", application.getAppID());
                    return EBackendError.CORRUPT_BUNDLE;
                }
            }
        }

		return EBackendError.SUCCESS;
	}

	private boolean hasBundleIndexFilePathChanged(WLApplication application)
	{
		if(application.getBundleURL() == null || application.getBundleURL().isEmpty())
		{
			return false;
		}

		Uri indexPathUri = Uri.parse(application.getManifest().getStartURL());
		if (indexPathUri != null)
		{
			String indexPath = indexPathUri.getPath();

			if (indexPath != null && !indexPath.trim().isEmpty())
			{
				return !application.getIndexPath().equals(indexPath);
			}
			else
			{
				return !DEFAULT_INDEX_FILE_PATH.equals(application.getIndexPath());
			}
		}

		return false;
	}

	/**
	 * True for an unknown ID; for a known one, true when the cached manifest's last-modified date
	 * is before the downloaded one or isEqual reports a difference. Example: equal dates with
	 * different content give true.
	 */
	private boolean hasManifestChanged(IAppManifest manifest)
	{
		boolean needsUpdate = true;

		if (m_applicationMap.containsKey(manifest.getAppInfo().getAppID()))
		{
			WLApplication application = m_applicationMap.get(manifest.getAppInfo().getAppID());
			if (application != null)
			{
				boolean isEqual = application.getManifest().isEqual(manifest);

				if (application.getManifest().getLastModified().before(manifest.getLastModified()) || !isEqual)
				{
					needsUpdate = true;
				}
				else
				{
					needsUpdate = false;
				}
			}
		}
		return needsUpdate;
	}

	/**
	 * Example: ID "com.a.b" for a normal app gives <local dir>/bundles/apps/com.a.b; home apps use
	 * the home subtree.
	 */
	File getBundleCacheDirectoryForApp(String appID, boolean isHomeApp) {
		return new File(getLocalDirectory(), String.format(Locale.US, "/%s/%s/%s", BUNDLES, isHomeApp ? HOME : APPS, appID));
	}

	/**
	 * Same layout as bundles, under icons, e.g. <local dir>/icons/home/<id> for the home app.
	 */
	File getIconCacheDirectoryForApp(String appID, boolean isHomeApp) {
		return new File(getLocalDirectory(), String.format(Locale.US, "/%s/%s/%s", ICONS, isHomeApp ? HOME : APPS, appID));
	}

	/**
	 * One directory per subtree holds every app's manifest file; the trailing slash is dropped by
	 * File.
	 */
	File getManifestCacheDirectory(boolean isHomeApp) {
		return new File(getLocalDirectory(), String.format(Locale.US, "/%s/%s/", MANIFESTS, isHomeApp ? HOME : APPS));
	}

    /**
     * Context.getDir returns the app-private directory named WebLink, creating it if needed.
     */
    File getLocalDirectory() {
        return m_context.getDir("WebLink", Context.MODE_PRIVATE);
    }

	/**
	 * Accepts an ID only when its bundle directory, icon directory and manifest file all resolve
	 * strictly inside their bases. Example: "" gives a bundle path equal to the base, which fails
	 * the separator check, and "../x" leaves the subtree; "a/b" stays inside and passes.
	 */
	private boolean isAppIDPathValid(String appID, boolean isHomeApp) {
		if (appID == null)
			return false;

		File manifestDir = getManifestCacheDirectory(isHomeApp);
		File manifestFile = new File(manifestDir, String.format(Locale.US, MANIFEST_FILE_TEMPLATE, appID));

		return isInsideDirectory(getBundleCacheDirectoryForApp(appID, isHomeApp), getBundleCacheDirectoryForApp("", isHomeApp))
				&& isInsideDirectory(getIconCacheDirectoryForApp(appID, isHomeApp), getIconCacheDirectoryForApp("", isHomeApp))
				&& isInsideDirectory(manifestFile, manifestDir);
	}

	/**
	 * The separator is appended so a sibling such as apps2 is not mistaken for a child of apps;
	 * canonicalisation errors count as outside.
	 */
	private static boolean isInsideDirectory(File file, File baseDir) {
		try {
			return file.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator);
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * A missing bundle directory with a non-empty URL always counts as changed. Otherwise the
	 * app's date is compared with the bundle's, e.g. app 10:00 against bundle 09:00 gives true;
	 * both dates must be non-null.
	 */
	private boolean hasBundleChanged(WLApplication application, File bundleDir) {
		if (!m_fileSystem.isDirectory(bundleDir))
        {
            if(application.getBundleURL() != null && !application.getBundleURL().isEmpty())
            {
                return true;
            }
        }

		Date bundleLastModifiedDate = application.getBundleLastModifiedDate();
		Date appLastModifiedDate = application.getLastModifiedDate();

        return appLastModifiedDate.after(bundleLastModifiedDate);
	}

    /**
     * Unpacks the zip bytes into bundleDir through m_fileSystem. Entries resolving outside the
     * directory, e.g. "../x", are skipped. Returns true only when every remaining entry was
     * written; on false the directory may be partly filled.
     */
    private boolean extractBundle(byte[] bundle, File bundleDir) {

		InputStream is = new ByteArrayInputStream(bundle);
		ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(is));

		ZipEntry zipEntry;
		byte[] buffer = new byte[EXTRACT_BUFFER_SIZE];

        boolean dirExists = m_fileSystem.exists(bundleDir);

        if (!dirExists) {
            if(!m_fileSystem.mkdirs(bundleDir))
            {
                MCSLogger.log(MCSLogger.eError, TAG, "extractBundle: Failed to create directory %s for the bundle!", bundleDir.getPath());
                return false;
            }
        } else if (m_fileSystem.isDirectory(bundleDir)) {
            // Old contents are cleared first so files that are absent from the new bundle do not
            // survive.
            m_fileSystem.clearDirectory(bundleDir, true);
        }

        try {
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String zipEntryPath = zipEntry.getName();
                File file = new File(bundleDir, zipEntryPath);

                // Skip entries that would be written outside of the bundle directory
                if (!file.getCanonicalPath().startsWith(bundleDir.getCanonicalPath() + File.separator)) {
                    MCSLogger.log(MCSLogger.eWarning, TAG, "extractBundle: Skipping entry %s outside of the bundle directory!", zipEntryPath);
                    continue;
                }

                if (zipEntry.isDirectory()) {
                    if (!m_fileSystem.exists(file) && !m_fileSystem.mkdirs(file))
                    {
                        MCSLogger.log(MCSLogger.eError, TAG, "extractBundle: Failed to create directory %s while extracting!", file.getPath());
                        return false;
                    }

                    continue;
                }

                OutputStream fos = null;
                try {
                    if (m_fileSystem.isFile(file)) {
                        m_fileSystem.delete(file);
                    }

                    // Parents are created for entries whose directory entry is absent or comes
                    // later; the result is not checked because create below reports any failure.
                    m_fileSystem.mkdirs(new File(file.getParent()));

                    if (!m_fileSystem.create(file, false)) {
                        MCSLogger.log(MCSLogger.eError, TAG, "extractBundle: Failed to create file %s while extracting!", file.getPath());
                        return false;
                    }

                    fos = m_fileSystem.openForWriting(file, false);

                    int count;

                    // read returns -1 at the end of the current entry, not of the archive, so each
                    // file receives only its own bytes.
                    while ((count = zipInputStream.read(buffer)) != -1) {
                        fos.write(buffer, 0, count);
                    }
                } catch (IOException ex) {
                    // A write failure for one entry is logged and ends the extraction with false,
                    // as does a failing close, which reaches the outer catch.
                    MCSLogger.log(MCSLogger.eWarning, TAG, ex, "extractBundle: Failed to write extracted bundle data to directory %s!", bundleDir.getPath());
                    return false;
                } finally {
                    if (fos != null) {
                        fos.close();
                    }
                }
            }
        } catch (IOException ex) {
            // Covers a malformed archive and a failing close of an entry's stream; either ends
            // extraction with false.
            MCSLogger.log(MCSLogger.eDebug, TAG, "extractBundle: Zip contains an invalid entry!", ex);
            return false;
        } finally {

            try
            {
                // Close errors are ignored because the result has already been decided.
                zipInputStream.close();
            }
            catch (IOException ex)
            {}
        }

        return true;
    }

	@Override
	public void onAppAvailabilityChanged(String appID, boolean canStartApplication)
	{
		// Does nothing for an unknown ID or an unchanged value; otherwise updates the app,
		// rewrites the cache under the monitor and reports apps changed. A caching failure skips
		// the notification.
		MCSLogger.log(MCSLogger.eDebug, TAG, "onAppAvailabilityChanged: appID=%s, canActivate=%b", appID, canStartApplication);

		WLApplication app = getAppWithID(appID);

        if (app != null && app.canActivate() != canStartApplication)
        {
            MCSLogger.log(MCSLogger.eDebug, TAG, "onAppAvailabilityChanged: appID=%s availability changed!", appID);

            app.setCanActivate(canStartApplication);

            try {
                synchronized (this) {
                    cacheCatalog(m_applicationMap);
                }
                notifyAppsChanged(true, false);
            } catch (IOException ex) {
                MCSLogger.log(MCSLogger.eWarning, TAG, "onAppAvailabilityChanged: Failed to cache changes!");
                MCSLogger.printStackTrace(TAG, ex);
            }
        }
    }

    /* Notifications methods */

    private void notifyAppDownloadStarted() {

        // Each notify method copies the listener under the monitor and calls it outside, so
        // listener code runs without the lock, on the thread that raised the event; refresh events
        // come from the download thread.
        IWLAppsManagerNotification notification;

        synchronized (this)	{
            notification = m_notification;
        }

        if (notification != null) {
            notification.onAppDownloadStarted();
        }
    }

    private void notifyAppDownloadProgress(int current, int total, int done, int totalSize) {

        IWLAppsManagerNotification notification;

        synchronized (this)	{
            notification = m_notification;
        }

        if (notification != null) {
            // Converts the 0-based index, e.g. counter 0 of 3 arrives as 1 of 3.
            notification.onAppDownloadProgress(current + 1, total, done, totalSize);
        }
    }

    private void notifyAppDownloadFailed(EBackendError error) {

        IWLAppsManagerNotification notification;

        synchronized (this)	{
            notification = m_notification;
        }

        if (notification != null) {
            notification.onAppDownloadFailed(error);
        }
    }

    private void notifyAppDownloadFinished(boolean changed, boolean homeChanged) {

        IWLAppsManagerNotification notification;

        synchronized (this)	{
            notification = m_notification;
        }

        if (notification != null) {
            notification.onAppDownloadFinished(changed, homeChanged);
        }
    }

    private void notifyAppsChanged(boolean appsChanged, boolean homeAppChanged) {

        IWLAppsManagerNotification notification;

        synchronized (this)	{
            notification = m_notification;
        }

        if (notification != null) {
            notification.onAppsChanged(appsChanged, homeAppChanged);
        }
        else
        {
            // Only onAppsChanged is parked for a later listener; the download events are dropped
            // when no listener is set.
            m_pendingAppChangedNotification = new Pair<>(appsChanged, homeAppChanged);
        }
    }

	/**
	 * Deletes a plain file or clears a directory, logging failures; after terminate has nulled the
	 * file system it does nothing.
	 */
	private synchronized void removeBundle(File file)
    {
        if (m_fileSystem == null)
            return;

        if (m_fileSystem.isFile(file)) {
            boolean success = m_fileSystem.delete(file);

            if (!success) {
                MCSLogger.log(MCSLogger.eWarning, TAG, "Fail to remove file: " + file.getName());
            }
        }

        if (m_fileSystem.isDirectory(file)) {
            boolean success = m_fileSystem.clearDirectory(file, true);

            if (!success) {
                MCSLogger.log(MCSLogger.eWarning, TAG, "Fail to remove directory: " + file.getName());
            }
        }
    }

    /**
     * Outcome of processManifest for one downloaded manifest compared with the live catalog.
     */
    enum EManifestProcessResult {
        New,
        Changed,
        Same
    }
}
