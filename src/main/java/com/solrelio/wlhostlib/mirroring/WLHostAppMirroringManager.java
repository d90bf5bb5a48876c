/*
 * Runs screen-capture app mirroring for the host. It asks the user for media projection consent
 * through a host activity, hands the granted result intent to the private service, then opens the
 * chosen app. Both setMainActivity and setService must be called before startAppMirroring can
 * succeed. The host activity must forward its onActivityResult here, which ends the consent flow
 * and reports cancellation or failure to the notification listener. While an activity is set, a
 * broadcast receiver lets other components ask for an app to be mirrored. Shared state is guarded
 * by this object's monitor.
 */
package com.solrelio.wlhostlib.mirroring;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.sdk.WEBLINK;
import com.solrelio.weblink.service.interfaces.IWLServicePrivate;
import com.solrelio.weblink.utils.WLUrlUtils;
import com.solrelio.weblinkjvc.service.mirroring.AppMirroringManager;
import com.solrelio.wlhostlib.R;
import com.solrelio.wlhostlib.WLCastServiceManager;
import com.solrelio.wlhostlib.WLHost;
import com.solrelio.wlhostlib.WLHostUtils;
import com.solrelio.wlhostlib.popups.WLMessage;
import com.solrelio.wlhostlib.popups.WLMessageManager;

import java.util.Locale;

public class WLHostAppMirroringManager
{
	private static final String TAG = "WLHostAppMirroringManager";
	/**
	 * Delay before the consent hint popup appears; if the consent result arrives within 200 ms,
	 * onActivityResult removes the pending runnable and the popup never shows.
	 */
	private static final long MESSAGE_DELAY_MS = 200;

	public static final String OVERLAY_PERMISSION_REQUIRED = "com.solrelio.overlay_permission";
	public static final String ACCESSIBILITY_PERMISSION_REQUIRED = "com.solrelio.accessibility_permission";

	/**
	 * Only results carrying this code are handled; onActivityResult returns false for any other
	 * code so the host can route it elsewhere.
	 */
	private static final int MIRROR_REQUEST_CODE = 8776;

	private Activity m_mainRequestActivity;
	private MediaProjectionManager m_projectionManager;
	private IWLServicePrivate m_servicePrivate;
	/**
	 * Created once, on the first call to setMainActivity with a non-null activity, and reused by
	 * every later start request.
	 */
	private WLMessage m_mirroringPermissionMessage; 

	// preferences for mirroring that might be send by the mirroring broadcast
	private String m_mirrorAppID;
	/**
	 * Written by startAppMirroring only when mirroring is not already running, and read later by
	 * onActivityResult and launchMirroredApp after the consent dialog returns.
	 */
	private String m_mirrorAppParams;
	private String m_mirrorAppLaunchURL;

	private WLCastServiceManager m_wlCastServiceManager = null;

	private IWLHostAppMirroringManagerNotification m_notificationListener = null;

	/**
	 * A non-null activity registers the launch receiver and fetches the projection manager; null
	 * clears the manager and unregisters the receiver that an earlier non-null call registered.
	 */
	public void setMainActivity(Activity mainRequestActivity)
	{
		synchronized (this)
		{
			m_mainRequestActivity = mainRequestActivity;

			if ((m_mainRequestActivity != null) &&
				(m_mirroringPermissionMessage == null))
			{
				// create the one time mirroring permission message popup
				m_mirroringPermissionMessage =
					new WLMessage(
						getClass().getName(),
						null,
						null,
						WLMessage.WLMessageType.WLMessageTypeOneTime,
						WLMessage.WLMessageDisplayLocation.WLMessageDisplayLocationHomeScreen,
						null,
						WEBLINK.getInstance().getContext().getString(R.string.please_allow_mirroring),
						new WLMessage.WLMessageCallback() {

							@Override
							public void dismissed(
								WLMessage.WLMessageDisplayLocation displayLocation) {
									// Dismissing removes the one-time message from the manager, so
									// it is not shown again.
									WLMessageManager.getInstance().removeMessage(m_mirroringPermissionMessage);                                
							}

							@Override
							public boolean activationRuleCheck(
								WLMessage.WLMessageDisplayLocation displayLocation) {
								// The message is eligible on the home screen in every case.
								return true;
							}
						},
						null,
						null);
			}

			if (m_mainRequestActivity == null)
			{
				m_projectionManager = null;
				WLHost.getInstance().getApplication().getApplicationContext().unregisterReceiver(m_launchMirroredApplicationBR);
			}
			else
			{
				m_projectionManager = (MediaProjectionManager)mainRequestActivity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);

				// listen for request to launch the mirrored app. The broadcast is enabled as soon as there is an activity set
				// and disabled when the activity is reset.
				Context appContext = WLHost.getInstance().getApplication().getApplicationContext();
				IntentFilter launchFilter = new IntentFilter("launch_mirror_app_id");
				// On Android 13 and later a runtime receiver must declare whether it is exported;
				// RECEIVER_NOT_EXPORTED limits it to this app's own broadcasts.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				{
					appContext.registerReceiver(m_launchMirroredApplicationBR, launchFilter, Context.RECEIVER_NOT_EXPORTED);
				}
				else
				{
					// Only senders that hold the app's own signature permission reach it.
					appContext.registerReceiver(m_launchMirroredApplicationBR, launchFilter,
						appContext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
				}
			}
		} // synchronized
	}

	public void setService(IWLServicePrivate servicePrivate)
	{
		synchronized (this)
		{
			m_servicePrivate = servicePrivate;
		}
	}

	/**
	 * Activity, projection manager and service are all needed: the first two launch the consent
	 * dialog and the service starts the capture.
	 */
	public boolean isInitialized()
	{
		synchronized (this) {
			return m_mainRequestActivity != null &&
				m_projectionManager != null &&
				m_servicePrivate != null;
		}
	}

	public boolean startAppMirroring(String appID, String appLaunchURL, String appParams)
	{
		MCSLogger.log(TAG, "startAppMirroring: appID: " + appID);

		if (isInitialized())
		{
			try
			{
				synchronized (this)
				{
					// Rechecked under the lock. When mirroring is already running, false is
					// returned and the stored app ID, URL and params keep their earlier values.
					if (m_servicePrivate != null && !m_servicePrivate.isAppMirroringStarted())
					{
						m_mirrorAppID = appID;
						m_mirrorAppParams = appParams;
						m_mirrorAppLaunchURL = appLaunchURL;
						MCSLogger.log(MCSLogger.eWarning, TAG, "startAppMirroring: Will try to launch mirroring! app ID: " + m_mirrorAppID + " params=" + m_mirrorAppParams + " launch URL=" + m_mirrorAppLaunchURL);
						// Opens the system screen-capture consent dialog. The answer arrives
						// through the host activity, which must pass it to onActivityResult.
						m_mainRequestActivity.startActivityForResult(m_projectionManager.createScreenCaptureIntent(), MIRROR_REQUEST_CODE);

						// Shows the "please allow mirroring" hint if the dialog is still open
						// after MESSAGE_DELAY_MS.
						m_mainThreadHandler.postDelayed(m_showMessageToUserRunnable, MESSAGE_DELAY_MS);
						return true;
					}
					else
					{
						if (m_servicePrivate == null)
							MCSLogger.log(MCSLogger.ELogType.eError, TAG, "Fail to startAppMirroring, ServicePrivate is not initialized!");
						else
							MCSLogger.log(MCSLogger.ELogType.eError, TAG, "Fail to startAppMirroring, it is already started!");

						return false;
					}
				}
			}
			catch (RemoteException e)
			{
				MCSLogger.log(MCSLogger.eError, TAG,  "Calling startAppMirroring raised an exception:", e);
				return false;
			}
		}
		else
		{
			MCSLogger.log(MCSLogger.eWarning, TAG, "startAppMirroring: Not initialized!");
			return false;
		}
	}

	public void stopAppMirroring()
	{
		try
		{
			synchronized (this)
			{
				// Calling this while mirroring is idle does nothing.
				if (m_servicePrivate != null && m_servicePrivate.isAppMirroringStarted())
					m_servicePrivate.stopAppMirroring();
			}
		}
		catch (RemoteException e)
		{
			MCSLogger.log(MCSLogger.eError, TAG, "Calling stopAppMirroring raised an exception:", e);
		}
	}

	public boolean isAppMirroringStarted()
	{
		try
		{
			synchronized (this)
			{
				// A remote call failure is reported as not started.
				return m_servicePrivate != null ? m_servicePrivate.isAppMirroringStarted() : false;
			}
		}
		catch (RemoteException e)
		{
			return false;
		}
	}

	public boolean onActivityResult(int requestCode, final int resultCode, final Intent data)
	{
		if (requestCode != MIRROR_REQUEST_CODE)
			return false;

		// The consent dialog has closed, so the hint is cancelled if still pending, or hidden if
		// already shown.
		m_mainThreadHandler.removeCallbacks(m_showMessageToUserRunnable);
		WLMessageManager.getInstance().hideMessageFromHomeScreen();

		if (resultCode == Activity.RESULT_OK)
		{
			MCSLogger.log(MCSLogger.eWarning, TAG, "onActivityResult: launch app id: " + m_mirrorAppID + " params: " + m_mirrorAppParams);

			// Extras are added only for non-empty values; the broadcast path passes "" for params,
			// so no params extra is added in that case.
			if (m_mirrorAppID != null && !m_mirrorAppID.isEmpty())
				data.putExtra("mirroring_launch_app_id", m_mirrorAppID);

			if (m_mirrorAppParams != null && !m_mirrorAppParams.isEmpty())
				data.putExtra("mirroring_launch_app_params", m_mirrorAppParams);

			// Defers the service call to a later main-looper message instead of running it inside
			// this activity-result callback.
			m_mainThreadHandler.post(new Runnable()
			{
				@Override
				public void run() {
					try
					{
						synchronized (WLHostAppMirroringManager.this)
						{
							MCSLogger.log(MCSLogger.eWarning, TAG, "onActivityResult: Starting app mirroring ...");
							if (m_servicePrivate != null)
							{
								int err = m_servicePrivate.startAppMirroring(data);
								// The service returns a plain int, which is compared with enum
								// ordinals, so the constant order of EMirroringErrorCode decides
								// the match.
								if (err == AppMirroringManager.EMirroringErrorCode.MEC_NoError.ordinal())
								{
									MCSLogger.log(MCSLogger.eWarning, TAG, "onActivityResult: startAppMirroring success!");
									launchMirroredApp();
								}
								else if (err == AppMirroringManager.EMirroringErrorCode.MEC_MissingPermission.ordinal())
								{
									MCSLogger.log(MCSLogger.eError, TAG, "onActivityResult: startAppMirroring Cancelled: " + err);
									m_notificationListener.notifyStartAppMirroringCancelled(m_mirrorAppID);
								}
								else
								{
									MCSLogger.log(MCSLogger.eError, TAG, "onActivityResult: startAppMirroring FAIL: " + err);
									m_notificationListener.notifyStartAppMirroringFailed(m_mirrorAppID);
								}
							}
							else
							{
								MCSLogger.log(MCSLogger.eError, TAG, "onActivityResult: startAppMirroring FAIL!");
								m_notificationListener.notifyStartAppMirroringFailed(m_mirrorAppID);
							}						
						}
					}
					catch (RemoteException e)
					{
						MCSLogger.log(TAG, "Calling startAppMirroring:", e);
						m_notificationListener.notifyStartAppMirroringFailed(m_mirrorAppID);
					}
				}
			});
		}
		else
		{
			// Any result other than RESULT_OK, such as the user denying capture, is treated as a
			// cancellation.
			MCSLogger.log(MCSLogger.eWarning, TAG, "Fail to start Mirroring: resultCode: " + resultCode);
			m_notificationListener.notifyStartAppMirroringCancelled(m_mirrorAppID);
		}

		// True means the request code belonged to this class, whatever the outcome.
		return true;
	}

	public WLHostAppMirroringManager()
	{
	}

	public void setWLCastServiceManager(WLCastServiceManager wlCastServiceManager)
	{
		m_wlCastServiceManager = wlCastServiceManager;
	}

	public void setNotificationListener(IWLHostAppMirroringManagerNotification notificationListener)
	{
		m_notificationListener = notificationListener;
	}

	/**
	 * The "com.solrelio.wlcast" ID means generic mirroring of whatever is on screen, so nothing is
	 * launched. For other IDs the stored params are appended as a query to the launch URL before
	 * the app is activated.
	 */
	private synchronized void launchMirroredApp()
	{
		if ("com.solrelio.wlcast".equals(m_mirrorAppID))
		{
			MCSLogger.log(MCSLogger.eWarning, TAG, "launchMirroredApp: Generic mirroring");
		}
		else
		{
			MCSLogger.log(MCSLogger.eWarning, TAG, "launchMirroredApp: direct launching " + m_mirrorAppLaunchURL);
			Bundle param = null;
			if (m_wlCastServiceManager != null)
			{
				param = new Bundle();
				// A launch token is attached only when a cast service manager has been set.
				param.putString("launchTokenKey", m_wlCastServiceManager.generateLaunchToken());
			}

			//add launch parameters
			boolean result = WLHostUtils.activateNativeApp(m_mirrorAppID, WLUrlUtils.appendQueryToURL(m_mirrorAppLaunchURL, m_mirrorAppParams), param);
			// The front end is told about the app change only when activation succeeded.
			if (m_wlCastServiceManager != null && result)
			{
				//Notify the front end service that the app was changed.
				m_wlCastServiceManager.onCurrentApplicationChanged(m_mirrorAppID);
			}

			MCSLogger.log(MCSLogger.eWarning, TAG, "launchMirroredApp: AppUtils.activateApp result = " + result);
			if (result == false)
			{
				// The log names the app ID, or the launch URL when the ID is null.
				String appStr = m_mirrorAppID != null ? m_mirrorAppID : m_mirrorAppLaunchURL;
				String warning =  String.format(Locale.US, "launchMirroredApp: AppUtils.activateApp(%s) failed.", appStr);
				MCSLogger.log(MCSLogger.eWarning, TAG, warning);
				m_notificationListener.notifyStartAppMirroringFailed(m_mirrorAppID);
				// The target app did not open, so capture is stopped. This runs inside the posted
				// runnable's lock, and Java monitors are reentrant, so stopAppMirroring can lock
				// again without waiting.
				stopAppMirroring();
			}
		}
	}

	/**
	 * Reads the "appID" and "appURL" extras and starts mirroring with empty params. Any false
	 * result shows the cast-app-failed error: a null intent, missing initialization, or mirroring
	 * already running.
	 */
	private final BroadcastReceiver m_launchMirroredApplicationBR = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean res = false;
			if (intent != null)
			{
				String appID = intent.getStringExtra("appID");
				String appLaunchUrl = intent.getStringExtra("appURL");
				res = startAppMirroring(appID, appLaunchUrl, "");
			}

			if (!res)
				WLHost.getInstance().showErrorMessage(WLHost.EErrorMessage.EM_CastAppFailedToLoad);
		}
	};

	/**
	 * Posted with a delay by startAppMirroring and cancelled by onActivityResult.
	 */
	private final Runnable m_showMessageToUserRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			WLMessageManager.getInstance().showMessageForHomeScreen(m_mirroringPermissionMessage);                
		}
	};

    /**
     * Bound to the main looper at construction, so the popup and the service start both run on the
     * UI thread.
     */
    private final Handler m_mainThreadHandler = new Handler(Looper.getMainLooper());
}
