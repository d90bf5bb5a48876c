package com.solrelio.wlhostappjvc.mvc;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.solrelio.fsm.eventbus.IFSMEventDispatcher;
import com.solrelio.wlhostlib.WLHost;
import com.solrelio.wlhostlib.apps_manager.WLApplication;

import java.util.List;

/**
 * What the screens show and where they send the user's requests: the app catalog, as it changes,
 * and the host's event dispatcher.
 */
public class WLViewModel {
    private static final WLViewModel ms_instance = new WLViewModel();

    private final MutableLiveData<List<WLApplication>> m_applicationCatalog =
            new MutableLiveData<>(WLHost.getInstance().getAppManager().getApplicationCatalog());

    public static WLViewModel getInstance() {
        return ms_instance;
    }

    public LiveData<List<WLApplication>> getApplicationCatalogLiveData() {
        return m_applicationCatalog;
    }

    /**
     * Called from any thread when the apps change.
     */
    public void onApplicationCatalogChanged() {
        m_applicationCatalog.postValue(WLHost.getInstance().getAppManager().getApplicationCatalog());
    }

    public IFSMEventDispatcher getEventDispatcher() {
        return WLHost.getInstance().getEventDispatcher();
    }
}
