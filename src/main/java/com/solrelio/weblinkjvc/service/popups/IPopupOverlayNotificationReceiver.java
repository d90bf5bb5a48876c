package com.solrelio.weblinkjvc.service.popups;

/**
 * Told of every popup that shows or is dismissed on the car screen.
 */
public interface IPopupOverlayNotificationReceiver {
    void onPopupOverlayShown(PopupOverlay overlay);

    void onPopupOverlayDismissed(PopupOverlay overlay);
}
