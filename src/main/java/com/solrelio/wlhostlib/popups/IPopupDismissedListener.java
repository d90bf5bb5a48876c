package com.solrelio.wlhostlib.popups;

public interface IPopupDismissedListener {
    /**
     * userDismissed: the user closed it, rather than the program taking it away.
     */
    void onPopupDismissed(IPopupPresenter popupPresenter, WLMessage msg, boolean userDismissed);
}
