/*
 * Binds each service interface inside this app's own package and keeps the binders in a map keyed
 * by interface, which getService reads. registerNotification adds a listener, tells it of every
 * interface already in the map, then calls bindServices. The bind loop runs only once, and only
 * after WEBLINK has a context, so until init has run each registration tries again. The connection
 * callbacks update the map and tell every listener then registered of ready or lost. A bind that
 * returns false is told as an error only to the listeners registered so far.
 */
package com.solrelio.weblink.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.sdk.WEBLINK;
import com.solrelio.weblink.utils.IServiceHandlerNotification.EServiceInterface;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Binds the service's interfaces (EServiceInterface) in this app's package and hands out their
 * binders. The first registered listener starts the binding, with WEBLINK's context; a listener
 * that registers later hears at once of the interfaces already ready.
 */
public class ServiceHandler {

    private static final String TAG = "ServiceHandler";
    private static final String SERVICE_CLASS_NAME = "com.solrelio.weblinkjvc.service.WLService";
    private static final ServiceHandler ms_instance = new ServiceHandler();

    private final List<IServiceHandlerNotification> m_notifications = new CopyOnWriteArrayList<>();
    private final Map<EServiceInterface, IBinder> m_services = new ConcurrentHashMap<>();
    /**
     * Set once the bind loop has run; bindServices is synchronized, so two registrations at the
     * same time cannot both start binding.
     */
    private boolean m_bindingStarted = false;

    public static ServiceHandler getInstance() {
        return ms_instance;
    }

    /**
     * Binds the service class in the package with the interface name as the action.
     */
    public static boolean bindService(Context context, String interfaceName, String packageName,
                                      String className, ServiceConnection connection) {
        Intent intent = new Intent(interfaceName);
        intent.setClassName(packageName, className);
        try {
            // BIND_AUTO_CREATE creates the service when it is not running; false means the binding
            // was not made.
            return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            MCSLogger.log(MCSLogger.eError, TAG, "bindService(%s) failed: %s", interfaceName, e.toString());
            return false;
        }
    }

    public void registerNotification(IServiceHandlerNotification notification) {
        m_notifications.add(notification);
        // A listener added after an interface connected would otherwise never hear of it, because
        // onServiceConnected only tells the listeners in the list at that moment.
        for (EServiceInterface serviceInterface : m_services.keySet()) {
            notification.onWLServiceReady(serviceInterface);
        }
        bindServices();
    }

    /**
     * The interface's binder while it is bound, else null.
     */
    public IBinder getService(EServiceInterface serviceInterface) {
        return m_services.get(serviceInterface);
    }

    private synchronized void bindServices() {
        Context context = WEBLINK.getInstance().getContext();
        // A null context means init has not been called; the flag stays false so that a later
        // registration starts the binding.
        if (m_bindingStarted || context == null) {
            return;
        }
        m_bindingStarted = true;
        for (final EServiceInterface serviceInterface : EServiceInterface.values()) {
            boolean bound = bindService(context, serviceInterface.getInterfaceName(), context.getPackageName(),
                    SERVICE_CLASS_NAME, new ServiceConnection() {
                        @Override
                        public void onServiceConnected(ComponentName name, IBinder service) {
                            // Stored before the listeners are told, so a listener that calls
                            // getService in onWLServiceReady finds the binder.
                            m_services.put(serviceInterface, service);
                            for (IServiceHandlerNotification notification : m_notifications) {
                                notification.onWLServiceReady(serviceInterface);
                            }
                        }

                        @Override
                        public void onServiceDisconnected(ComponentName name) {
                            // Removed before the listeners are told, so getService gives null to a
                            // listener reacting to the loss.
                            m_services.remove(serviceInterface);
                            for (IServiceHandlerNotification notification : m_notifications) {
                                notification.onWLServiceLost(serviceInterface);
                            }
                        }
                    });
            if (!bound) {
                for (IServiceHandlerNotification notification : m_notifications) {
                    notification.onWLServiceError(serviceInterface);
                }
            }
        }
    }
}
