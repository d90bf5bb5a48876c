package com.solrelio.wlhostlib;

import android.os.Handler;
import android.os.Looper;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.core.AppCatalog;
import com.solrelio.weblink.core.AppInfo;
import com.solrelio.weblink.core.AppProperty;
import com.solrelio.weblink.core.commandhandling.AppCatalogCommand;
import com.solrelio.weblink.core.commandhandling.IWLOutputConnection;
import com.solrelio.wlhostlib.apps_manager.WLApplication;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The default implementation of the IWLAppCatalogHandler interface.
 * This class implements the application catalog protocol.
 */
class AppCatalogHandler implements IWLAppCatalogHandler {
    IWLOutputConnection m_connection;
	private static final String TAG = "AppCatalogHandler";
	private volatile boolean m_sendAutoUpdates = false;
	/**
	 * Properties the client subscribed to for auto-updates. An empty map means all known
	 * properties. Guarded by this.
	 */
	private final HashMap<Short, AppProperty> m_propertyMap = new HashMap<Short, AppProperty>();
	/**
	 * Only ever replaced as a whole under the lock, never changed in place, so a reader's
	 * reference stays consistent.
	 */
	private List<WLApplication> m_appList = null;

	/**
	 * Created on the first command. All command handling is posted to the main looper.
	 */
	Handler m_handler = null;

	/**
	 * Sets the list of applications to be provided to the Client through the
	 * Application Catalog Protocol.
	 * @param appList list of applications.
	 */
	void setActiveApps(List<WLApplication> appList) {
	    synchronized (this) {
            // Copied, so later changes to the caller's list don't alter the catalog.
            m_appList = appList != null ? new ArrayList<WLApplication>(appList) : null;
        }

		// Pushes a full catalog with message ID 0 and the subscribed properties, only while a
		// client is subscribed.
		if (m_sendAutoUpdates) {
			MCSLogger.log(MCSLogger.eDebug, TAG, "setActiveApps: Sending catalog!");
			sendCatalog((short) 0, null, null);
		}
	}

	/**
	 * Sends an application catalog to the Client.
	 */
	private boolean sendCatalog(short msgID, Map<Short, AppProperty> propertyMap,
			String appID) {
	    // prepare a list with all properties
	    if(propertyMap == null) {
            // A null map means the subscribed properties are used. They are copied under the lock
            // so the catalog is built from one snapshot.
            propertyMap = new HashMap<Short, AppProperty>();
            synchronized (this) {
                propertyMap.putAll(m_propertyMap);
            }
        }

	    // prepare the app catalog
		AppCatalog appCatalog = prepareCatalog(propertyMap, msgID, appID);

		// send the catalog command
		AppCatalogCommand cmd = new AppCatalogCommand(appCatalog);
        boolean result = sendCommand(cmd);

        MCSLogger.log(MCSLogger.eDebug, TAG, "sendCatalog: numApps=%d, flags=%d, result=%b", appCatalog.getApplicationCount(), appCatalog.getFlags(), result);
        return result;
	}

    private boolean sendCommand(AppCatalogCommand cmd) {
        IWLOutputConnection connection;
        // The connection is read under the lock, but the send happens outside it, so setConnection
        // isn't blocked by a slow send.
        synchronized (this) {
            connection = m_connection;
        }
        if(connection != null) {
            return connection.sendCommand(cmd);
        } else {
            return false;
        }
    }

    /**
	 * Creates an AppCatalog message
	 */
	private AppCatalog prepareCatalog(Map<Short, AppProperty> propertyMap, short msgId, String appID) {
		AppCatalog appCatalog = new AppCatalog();

		// set the message ID and flags
		appCatalog.setMsgID(msgId);
		// A null or blank appID means a full catalog with flag 2. Example: appID " " is trimmed to
		// empty, so the flag is 2.
		boolean bIsFullCatalog = (appID == null || appID.trim().length() == 0);
        appCatalog.setFlags((short) (bIsFullCatalog ? 2 : 0));

		Map<Short, AppProperty> appPropertyMap = new HashMap<Short, AppProperty>(propertyMap);
		List<WLApplication> allApps = null;
		synchronized (this) {
            allApps = m_appList;
		}
		
		if(allApps != null) {
			// if the provided property map is empty, provide all known properties for the apps
		    if(appPropertyMap.size() == 0) {
				appPropertyMap = prepareFullMap();
			}

			for (WLApplication app : allApps) {
				// if this is not a full catalog - skip all apps that don't have
				// this appID
			    String curAppID = getAppID(app);

				// Matching uses getAppID, so an app with a blank ID is selected by its manifest
				// name.
				if(appID != null && (curAppID == null || curAppID.compareTo(appID) != 0)) {
					continue;
				}

                AppInfo appInfo = new AppInfo();
				for (Short propID : appPropertyMap.keySet()) {
					// Only property IDs 1 to 10 are built. Unknown IDs in the request are dropped,
					// and a null property is omitted.
					switch (propID) {
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
				    case 10:
						AppProperty property = prepareProperty(app, propID);
						if (property != null) {
						    appInfo.addProperty(property);
						}
						break;
					default:
						// unknown property - skip
						break;
					}
				}

				// if a valid appID was set, add the app to the output catalog
                if(appInfo.getAppID() != null) {
                    appCatalog.addApplication(appInfo);
                }
			}
		}
		
		return appCatalog;
	}

    private String getAppID(WLApplication app) {
        String curAppID = null;
        if (app != null) {
            curAppID = app.getAppID();
            if (curAppID == null || curAppID.trim().length() == 0) {
                // Apps with a null or blank ID fall back to their manifest name, both for
                // filtering and for property 1.
                curAppID = app.getManifest().getName();
            }
        }
        return curAppID;
    }

    /**
	 * Prepares a single application property from the provided application
	 * @param app application to prepare the property of
	 * @param propId property identifier to prepare
	 * @return the application property or NULL if the information is not valid
	 */
	private AppProperty prepareProperty(WLApplication app, short propId) {
		AppProperty property = null;
        // Looked up once for properties 5, 6 and 10. If it is null, the sizes are sent as 0 and
        // the signature as an empty array.
        WLApplication.IconInfo iconInfo = app.getIconInfo("round");
		switch (propId) {
		case AppInfo.PROPERTY_APP_ID:
		    String appID = getAppID(app);
			property = new AppProperty(AppInfo.PROPERTY_APP_ID, appID);
			break;
		case 2:
			property = new AppProperty((short) 2,
					app.getManifest().getName());
			break;
		case 3:
			property = new AppProperty((short) 3, "en");
			break;
		case 4:
			property = new AppProperty((short) 4,
					app.getManifest().getCategory());
			break;
		case 5:
			property = new AppProperty((short) 5,
					iconInfo != null ? Math.max(0,iconInfo.width) : 0);
			break;
		case 6:
			property = new AppProperty((short) 6,
                    iconInfo != null ? Math.max(0,iconInfo.height) : 0);
			break;
		case 7:
	        String iconFilePath = app.getIconLocalPath("round");
			byte[] iconBytes = getAppImage(iconFilePath);
			// iconBytes is null when the path is null or the read fails.
			property = new AppProperty((short) 7, iconBytes, false);
			break;
		case 8:
            byte appStatus = getAppStatus(app);
            property = new AppProperty((short) 8, appStatus);
			break;
		case 9:
            property = new AppProperty((short) 9, (short)0);
			break;
        case 10:
            byte[] signature = iconInfo != null ? iconInfo.signature : null;
            property = new AppProperty((short) 10, signature != null ? signature : new byte[0], false);
            break;
		default:
			// unknown property
			break;
		}

		return property;
	}

	/**
	 * Gets the app image of the specified icon file and converts it to an array of bytes
	 * @param iconFilePath icon file full path
	 * @return bytes of the app icon
	 */
	private byte[] getAppImage(String iconFilePath) {
		RandomAccessFile iconFile = null;
		byte[] iconBytes = null;
		try {
			if (iconFilePath != null) {
				try {
					iconFile = new RandomAccessFile(iconFilePath, "r");
					// The whole file is read into memory. The int cast requires the file length to
					// fit in an int.
					iconBytes = new byte[(int) iconFile.length()];
					iconFile.readFully(iconBytes);
				} catch (IOException e) {
					MCSLogger.log(TAG, "Error reading file", e);
					iconBytes = null;
				}
			}

			return iconBytes;
		} finally {
			// Closed in finally so the handle is released even when reading throws.
			if (iconFile != null) {
				try {
					iconFile.close();
				} catch (IOException e) {
					MCSLogger.printStackTrace(TAG, e);
				}
			}
		}
	}

	private byte getAppStatus(WLApplication app) {
        byte appStatus = AppInfo.EAppInfoStatus.UNKNOWN.getValue();

        if (app != null) {
            boolean isCastApp = false;

			if (app.isCastApp()) {
				isCastApp = "com.solrelio.wlcast".equals(app.getAppID());
				if (!isCastApp) {
					isCastApp = app.getManifest().getStartURL().equals("wlcast://");
				}
			}

            // Order matters: non-native apps never reach the action-URI or activation checks.
            if(!app.isNativeApp())
            {
                appStatus = (app.isEnabled() ? AppInfo.EAppInfoStatus.INSTALLED : AppInfo.EAppInfoStatus.HIDDEN).getValue();
            }
            else if (WLHost.getInstance().getClientActionRequestManager().isClientActionURI(app.getManifest().getStartURL())) // WL action
            {
                appStatus = (app.canLaunch() ? AppInfo.EAppInfoStatus.CAN_LAUNCH : AppInfo.EAppInfoStatus.UNSUPPORTED_ACTION).getValue();
            }
            else if(!app.canActivate() && app.isNativeApp() && !isCastApp) // non-WL intent
            {
                // Native apps that can't be activated are reported as NOT_INSTALLED, except the
                // cast app.
                appStatus = AppInfo.EAppInfoStatus.NOT_INSTALLED.getValue();
            }
            else
            {
                appStatus = (app.isEnabled() ? AppInfo.EAppInfoStatus.INSTALLED : AppInfo.EAppInfoStatus.HIDDEN).getValue();
            }
        }

        return appStatus;
	}

	/**
	 * Creates a property map with all known application properties
	 * 
	 * @return property map
	 */
	private HashMap<Short, AppProperty> prepareFullMap() {
		// prepareCatalog only iterates the keys. Each value is rebuilt per app in prepareProperty.
		HashMap<Short, AppProperty> fullMap = new HashMap<Short, AppProperty>();

		fullMap.put((short) 1, new AppProperty(
				(short) 1, ""));
		fullMap.put((short) 2, new AppProperty(
				(short) 2, ""));
		fullMap.put((short) 3, new AppProperty(
				(short) 3, ""));
		fullMap.put((short) 4, new AppProperty(
				(short) 4, ""));
		fullMap.put((short) 5, new AppProperty(
				(short) 5, (short) 0));
		fullMap.put((short) 6, new AppProperty(
				(short) 6, (short) 0));
		fullMap.put((short) 7, new AppProperty(
				(short) 7, null, false));
		fullMap.put((short) 8, new AppProperty(
				(short) 8, (byte) 0));
        fullMap.put((short) 9, new AppProperty( (short) 9, (short) 0));
        fullMap.put((short) 10, new AppProperty((short) 10, null, false));

		return fullMap;
	}

	/**
	 * Handles App Catalog command
	 */
    public boolean handleAppCatalogCommand(final AppCatalogCommand cmd) {
		if (m_handler == null) {
			m_handler = new Handler(Looper.getMainLooper());
		}
		
		// copy the command, since it is handled later on the main thread
		final AppCatalogCommand cmdCopy = new AppCatalogCommand(cmd
				.getRawCommandData().copy());
		
		m_handler.post(new Runnable() {
				@Override
				public void run() {
					// validate command
					if (!cmdCopy.isValid()) {
						MCSLogger.log(MCSLogger.eError, TAG,
								"Could not handle App Catalog Command: invalid command");
						return;
					}

					// extract the app catalog object
					AppCatalog appCatalog = cmdCopy.getAppCatalog();
					// Handlers are tried in order: auto-update, full catalog, then single-app
					// selection. Each returns false when the request isn't its kind.
					if(appCatalog != null) {
						// handle auto update
						if(!handleAutoUpdateRequest(appCatalog))
						{
							// handle full request
							if(!handleFullRequest(appCatalog))
							{
								// handle apps selection
								if(!handleAppsSelectionRequest(appCatalog))
								{
									// unhandled option
									MCSLogger.log(MCSLogger.eError, TAG,
											"Could not handle App Catalog Command: internal failure");
								}
							}
						}
					}
				}
		  });

        // True means only that the command was queued. Validation and replies happen later on the
        // main thread.
        return true;
	}

	/**
	 * Checks if the catalog contains auto update request and handles it
	 * @param appCatalog to check if this is an auto update request
	 * @return TRUE if the catalog contains auto update request and it has been processed
	 */
	private boolean handleAutoUpdateRequest(AppCatalog appCatalog) {
		int appCount = appCatalog.getApplicationCount();
		boolean bHandled = false, bSubscribe = false, bUnsubscribe = false;

		if(appCatalog.isAutoUpdateFlagSet()) {
			// Clearing the map makes later pushes carry all ten properties, because sendCatalog
			// treats an empty map as a full request.
			if(appCount == 0) {
				// if no properties are specified, send all properties for all apps
				synchronized (this) {
					m_sendAutoUpdates = true;
					m_propertyMap.clear();
				}
				bSubscribe = true;
			} else if(appCount == 1) {
				// subscribe to the specified properties
				AppInfo appInfo = appCatalog.getApp(0);
				if(appInfo == null) {
					return false;
				}

				// we are looking for auto update request (not for a specific appID)
				String appID = appInfo.getAppID();
				// A non-empty appID is not an auto-update request, so it falls through to the
				// other handlers.
				if(appID != null && appID.length() != 0) {
					return false;
				}

				HashMap<Short, AppProperty> propertyMap = appInfo.getPropertyMap();

				// update the subscribe map
				synchronized (this) {
					m_propertyMap.clear();
					m_propertyMap.putAll(propertyMap);
					m_sendAutoUpdates = true;
				}
				bSubscribe = true;
			}
		} else if (appCount == 0 && appCatalog.isStopAutoUpdateFlagSet()) {
			// Stop is accepted only when there are no apps. If both flags are set, the auto-update
			// flag wins.
			bUnsubscribe = true;
		}

		// The acknowledgement is sent after the subscription state changes and reuses the
		// request's message ID.
		if(bSubscribe) {
			sendAutoupdateCatalog(appCatalog.getMsgID(), true);
			bHandled = true;
		} else if(bUnsubscribe) {
			synchronized (this) {
				m_sendAutoUpdates = false;
				m_propertyMap.clear();
			}
			sendAutoupdateCatalog(appCatalog.getMsgID(), false);
			bHandled = true;
		}

		return bHandled;
	}

    private boolean sendAutoupdateCatalog(short msgID, boolean bSubscribed) {
        AppCatalog emptyCatalog = new AppCatalog();

        // set the message ID and flags
        emptyCatalog.setMsgID(msgID);
        // Flag 1 acknowledges a subscription and flag 4 acknowledges a stop. The catalog carries
        // no apps.
        short flags = bSubscribed ? AppCatalog.FLAG_AUTO_UPDATE : AppCatalog.FLAG_STOP_AUTO_UPDATE;
        emptyCatalog.setFlags(flags);

        // send the catalog command
        AppCatalogCommand cmd = new AppCatalogCommand(emptyCatalog);
        return sendCommand(cmd);
    }

    /**
	 * Checks if the catalog contains full catalog request and handles it
	 * @param appCatalog to check if this is a full catalog request
	 * @return TRUE if the catalog contains full catalog request and it has been processed
	 */
	private boolean handleFullRequest(AppCatalog appCatalog) {
		boolean bHandled = false;
		HashMap<Short, AppProperty> propertyMap = new HashMap<>();
		int appCount = appCatalog.getApplicationCount();
		if(appCount == 0) {
			// app count == 0 is a full catalog request
			bHandled = true;
		} else if(appCount == 1) {
			AppInfo appInfo = appCatalog.getApp(0);

			// check that the app does not contain appId - an empty appId means full catalog request
			String appID = appInfo.getAppID();
			// A non-empty appID leaves bHandled false, so the selection handler gets the request.
			if(appID == null || appID.length() == 0) {
				bHandled = true;
				propertyMap = appInfo.getPropertyMap();
			}
		}

		if(bHandled) {
			// The map is never null here, so the subscribed properties are not used. An empty map
			// still makes prepareCatalog send every known property.
			sendCatalog(appCatalog.getMsgID(), propertyMap, null);
		}

		return bHandled;
	}

    /**
	 * Checks if the catalog contains an apps selection request and handles it
	 * @param appCatalog to check if this is an apps selection request
	 * @return TRUE if the catalog contains an apps selection request and it has been successfully processed
	 */
	private boolean handleAppsSelectionRequest(AppCatalog appCatalog) {
		boolean bHandled = false;
		int appCount = appCatalog.getApplicationCount();
		// A request with zero apps never reaches this point, because handleFullRequest takes it
		// first.
		if(appCount != 1) {
			MCSLogger.log(TAG, "Unsupported case, app count > 1");
			return bHandled;
		}

		// process an app selection request
		AppInfo appInfo = appCatalog.getApp(0);

		// get the app ID for the selected app
		String appID = appInfo.getAppID();
		if(appID != null && appID.length() > 0) {
			// send only properties for this application
			HashMap<Short, AppProperty> propertyMap = appInfo.getPropertyMap();
			// The result follows the send, so a missing connection is reported as unhandled.
			bHandled = sendCatalog(appCatalog.getMsgID(), propertyMap, appID);
		}

		return bHandled;
	}

    /**
     * Synchronized to pair with the locked read in sendCommand.
     */
    public synchronized void setConnection(IWLOutputConnection connection) {
        m_connection = connection;
    }

    @Override
    public boolean onAppCatalogEvent(AppCatalogCommand command) {
		MCSLogger.log(MCSLogger.eDebug, TAG, "onAppCatalogEvent()");

		return handleAppCatalogCommand(command);
    }

    @Override
    public void onAppsChanged(List<WLApplication> allApps) {
		MCSLogger.log(MCSLogger.eDebug, TAG, "onAppsChanged()");

		setActiveApps(allApps);
    }
}
