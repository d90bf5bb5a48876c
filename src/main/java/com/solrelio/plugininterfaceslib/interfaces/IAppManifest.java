package com.solrelio.plugininterfaceslib.interfaces;

import com.solrelio.weblink.core.driverdistration.EDriverRestrictionLevel;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

/**
 * An app's manifest as the catalog backend describes it. Serializable, since the apps manager
 * caches each manifest in its own file.
 */
public interface IAppManifest extends Serializable {
    String getLanguage();

    String getName();

    WLIconSet getIcons();

    int getIndex();

    String getStartURL();

    String getBundleURL();

    boolean canRunInBackground();

    boolean shouldAutoStart();

    Set<EAppMode> getModes();

    String getCategory();

    Date getLastModified();

    String getAgentString();

    EDriverRestrictionLevel getMaxDDRestrictionLevel();

    String getSignature();

    IAppInfo getAppInfo();

    boolean isEqual(IAppManifest otherAppManifest);
}
