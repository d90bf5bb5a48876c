package com.solrelio.wlhostlib.popups;

/**
 * Shows one popup at a time, on the phone or on the car's home screen.
 */
public interface IPopupPresenter {
    boolean isPresentingPopup();

    /**
     * layoutResID is the popup's layout; -1 lets the presenter choose.
     */
    void presentPopup(WLMessage msg, int layoutResID, IPopupDismissedListener listener);

    void removePopup();
}
