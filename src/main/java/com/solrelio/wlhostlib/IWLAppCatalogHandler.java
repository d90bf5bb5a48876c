package com.solrelio.wlhostlib;

import com.solrelio.weblink.core.commandhandling.AppCatalogCommand;
import com.solrelio.wlhostlib.apps_manager.WLApplication;

import java.util.List;

/**
 * The app catalog exchange with the head unit: its requests, and the apps it is told about.
 */
public interface IWLAppCatalogHandler {
    boolean onAppCatalogEvent(AppCatalogCommand command);

    void onAppsChanged(List<WLApplication> allApps);
}
