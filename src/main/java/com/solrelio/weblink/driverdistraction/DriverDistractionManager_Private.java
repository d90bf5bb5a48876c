package com.solrelio.weblink.driverdistraction;

import android.os.RemoteException;

import com.solrelio.weblink.core.driverdistration.EDriverRestrictionLevel;

/**
 * The service's current driver restriction level, for the parts of the service that must check it
 * before they show something. It is DRL_NONE until the service reports another level.
 */
public class DriverDistractionManager_Private {

    private static final DriverDistractionManager_Private ms_instance = new DriverDistractionManager_Private();

    /** Told of each change of the level. */
    public interface IRestrictionLevelListener {
        void onRestrictionLevelChanged(EDriverRestrictionLevel level);
    }

    private volatile EDriverRestrictionLevel m_currentRestrictionLevel = EDriverRestrictionLevel.DRL_NONE;
    private volatile IRestrictionLevelListener m_listener;

    public static DriverDistractionManager_Private getInstance() {
        return ms_instance;
    }

    /**
     * The level's ordinal in EDriverRestrictionLevel. Callers that reach the level across
     * processes get a RemoteException when that fails.
     */
    public int getCurrentRestrictionLevel() throws RemoteException {
        return m_currentRestrictionLevel.ordinal();
    }

    public void setCurrentRestrictionLevel(EDriverRestrictionLevel level) {
        IRestrictionLevelListener listener = m_listener;
        if (level != m_currentRestrictionLevel) {
            m_currentRestrictionLevel = level;
            if (listener != null) {
                listener.onRestrictionLevelChanged(level);
            }
        }
    }

    public void setListener(IRestrictionLevelListener listener) {
        m_listener = listener;
    }
}
