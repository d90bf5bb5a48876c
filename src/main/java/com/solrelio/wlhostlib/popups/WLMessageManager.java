/*
 * Keeps a sorted set of popup messages, decides on each cycle which of them to hand to a phone or
 * home-screen presenter, and records when a user dismisses one. init stores the application
 * context, which opens the default shared preferences, and reloads the persisted dismissals. It
 * can also add built-in messages, which triggers a first cycle. cycleMessages filters each message
 * by date window, app-catalog membership, presenter availability, dismissal state and the
 * message's own activation rule before presenting it. Presenters report back through
 * onPopupDismissed, which records the message's hashCode in a persisted set and the object itself
 * in a per-session set, then writes the hashes back as comma-separated strings. Without init the
 * preferences stay null, so dismissals are neither read nor stored.
 */
package com.solrelio.wlhostlib.popups;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;

import androidx.preference.PreferenceManager;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.service.interfaces.IWLServicePrivate;
import com.solrelio.weblink.utils.WLActivityUtils;
import com.solrelio.weblinkjvc.service.WLService;
import com.solrelio.wlhostlib.R;
import com.solrelio.wlhostlib.WLHost;
import com.solrelio.wlhostlib.apps_manager.WLApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class WLMessageManager implements IPopupDismissedListener {
    private static final String TAG = "WLMessageManager";

    /**
     * The same delimiter joins and splits the stored hash lists, e.g. a set {12, -7} is stored as
     * "12,-7" or "-7,12".
     */
    private static final String SERIALIZE_DELIMITER = ",";
    private static final String KEY_DISMISSED_ON_HOME_HASHES = "dismissed_on_home_hashes";
    private static final String KEY_DISMISSED_ON_PHONE_HASHES = "dismissed_on_phone_hashes";

    /**
     * Becomes true only in onHomeAppInitialized; until then cycleMessages never presents on the
     * home screen, while phone popups are not gated by it.
     */
    private boolean m_isHomeAppInitialized = false;

    /**
     * A TreeSet orders and de-duplicates by WLMessage's comparison rather than equals, so
     * addMessage's duplicate check and the order in which cycleMessages visits messages both
     * follow that ordering.
     */
    private final SortedSet<WLMessage> m_messages = new TreeSet<>();
    /**
     * Session sets hold message objects, matched by WLMessage equals/hashCode; they live only in
     * memory and are cleared by init, and reCycleMessages drops the repeating ones.
     */
    private final Set<WLMessage> m_dismissedFromHomeForCurrentSession = new HashSet<>();
    private final Set<WLMessage> m_dismissedFromPhoneForCurrentSession = new HashSet<>();
    /**
     * Persisted sets hold hashCode values, so a dismissal survives a restart only if the message
     * produces the same hashCode when it is rebuilt.
     */
    private final Set<Integer> m_dismissedFromHome = new HashSet<>();
    private final Set<Integer> m_dismissedFromPhone = new HashSet<>();

    private IPopupPresenter m_phonePopupPresenter;
    private IPopupPresenter m_homePopupPresenter;

    private Context m_applicationContext;
    private SharedPreferences m_preferences;
    private IWLServicePrivate m_wlServicePrivate;

    // Singleton
    private static WLMessageManager ms_instance = null;
    /**
     * Created lazily on first request; the method is synchronized, so concurrent first calls still
     * share one instance.
     */
    public static synchronized WLMessageManager getInstance()
    {
        if (ms_instance == null)
            ms_instance = new WLMessageManager();
        return ms_instance;
    }

    /**
     * The context must be set first because readDismissedMessagesFromPreferences returns early
     * while m_preferences is null. Session dismissals are wiped before the persisted ones are
     * reloaded.
     */
    void init(Activity activity, WLHost host, boolean addHardcodedMessages) {
        //// Keep app context
        setApplicationContext(activity.getApplicationContext());

        m_dismissedFromHomeForCurrentSession.clear();
        m_dismissedFromPhoneForCurrentSession.clear();
        readDismissedMessagesFromPreferences();

        if (addHardcodedMessages) {
            //// Hardcode messages here if needed
            addHardcodedMessages();
        }
    }

    public void init(Activity activity) {
        // This public overload never adds the built-in messages.
        init(activity, WLHost.getInstance(), false);
    }

    public void setWLServicePrivate(IWLServicePrivate wlServicePrivate) {
        m_wlServicePrivate = wlServicePrivate;
    }

    public void setHomeScreenPopupPresenter(final IPopupPresenter presenter) {
        m_homePopupPresenter = presenter;
    }

    public void setPhonePopupPresenter(final IPopupPresenter presenter) {
        m_phonePopupPresenter = presenter;
    }

    /**
     * A null context leaves m_preferences as it was, which is null if no earlier call supplied a
     * context.
     */
    private void setApplicationContext(final Context context) {
        m_applicationContext = context;
        if (m_applicationContext != null) {
            m_preferences = PreferenceManager.getDefaultSharedPreferences(m_applicationContext);
        }
    }

    /**
     * A message that compares equal to one already held is logged and not added.
     */
    public void addMessage(WLMessage msg) {
        // sanity checks
        if (msg == null) {
            MCSLogger.log(MCSLogger.ELogType.eError, TAG, "Trying to add null message. Ignoring.");
            return;
        }

        if (!m_messages.contains(msg)) {
            m_messages.add(msg);
        } else {
            MCSLogger.log(MCSLogger.ELogType.eError, TAG, "Message already added!");
        }
    }

    @SuppressWarnings("unused")
    public boolean addMessageFromJSON(String json) {
        return false;
    }

    @SuppressWarnings("unused")
    public void removeMessage(WLMessage msg) {
        // The hash string is used only in the log line below.
        final String hash = msg.getHashString();

        if (m_messages.contains(msg)) {
            m_messages.remove(msg);
        } else {
            MCSLogger.log(MCSLogger.ELogType.eError, TAG, String.format("removeMessage(%s) - message does not exists!", hash));
        }
    }

    /**
     * Synchronized so that two cycles cannot interleave presenting. Dismissals are reloaded from
     * preferences first, so hashes stored since the last read take effect. A single message can be
     * presented on both the phone and the home screen in the same pass.
     */
    public synchronized void cycleMessages() {
        //// Update dismissed messages
        readDismissedMessagesFromPreferences();

        Date now = new Date();

        for (WLMessage msg : m_messages) {
            // check message validity
            //      - StartDate < now
            //      - EndDate > now
            if (msg.m_startDate != null && now.getTime() <= msg.m_startDate.getTime() ||
                    msg.m_endDate != null && now.getTime() >= msg.m_endDate.getTime()) {
                continue;
            }

            // check message activation rule; messages without an app ID are always eligible
            boolean isAppInCatalog = true;
            // A null or blank app ID keeps the message eligible. Otherwise the trimmed ID is
            // matched case-insensitively against the catalog, e.g. " COM.EXAMPLE " matches
            // "com.example".
            if (msg.m_appID != null && !msg.m_appID.trim().isEmpty()) {
                isAppInCatalog = false;
                for (WLApplication app : WLHost.getInstance().getAppManager().getApplicationCatalog()) {
                    if (app.getAppID().equalsIgnoreCase(msg.m_appID.trim())) {
                        isAppInCatalog = true;
                        break;
                    }
                }
            }
            if(!isAppInCatalog) {
                MCSLogger.log(MCSLogger.eInfo, TAG, "Skipping message " + msg.toString() + " because app not in catalog!");
                continue;
            }

            // check if the display app is active
            if (m_phonePopupPresenter != null && !m_phonePopupPresenter.isPresentingPopup() &&
                    (msg.m_displayLocation == WLMessage.WLMessageDisplayLocation.WLMessageDisplayLocationPhone ||
                            msg.m_displayLocation == WLMessage.WLMessageDisplayLocation.WLMessageDisplayLocationBoth)
                    && canShowMessage(msg, WLMessage.WLMessageDisplayLocation.WLMessageDisplayLocationPhone) &&
                    msg.m_callback.activationRuleCheck(WLMessage.WLMessageDisplayLocation.WLMessageDisplayLocationPhone)) {
                showMessageForPhone(msg);
            }

            // Home presentation needs the same checks as the phone, plus m_isHomeAppInitialized.
            if ((msg.m_displayLocation == WLMessage.WLMessageDisplayLocation.WLMessageDisplayLocationHomeScreen ||
                    msg.m_displayLocation == WLMessage.WLMessageDisplayLocation.WLMessageDisplayLocationBoth) &&
                    m_isHomeAppInitialized &&
                    m_homePopupPresenter != null && !m_homePopupPresenter.isPresentingPopup() &&
                    canShowMessage(msg, WLMessage.WLMessageDisplayLocation.WLMessageDisplayLocationHomeScreen) &&
                    msg.m_callback.activationRuleCheck(WLMessage.WLMessageDisplayLocation.WLMessageDisplayLocationHomeScreen)) {
                showMessageForHomeScreen(msg);
            }
        }
    }

    /**
     * One-time and once-per-version messages are blocked by the persisted hash for the location
     * asked about. Any other type is blocked only by a session dismissal, and a session dismissal
     * on either device blocks the message on both. cycleMessages passes only Phone or HomeScreen
     * here.
     */
    private boolean canShowMessage(WLMessage msg, WLMessage.WLMessageDisplayLocation displayLocation) {
        final int hash = msg.hashCode();

        //removed based on the display device type
        boolean isRemovedForDeviceAndType = m_dismissedFromPhone.contains(hash);
        if (displayLocation == WLMessage.WLMessageDisplayLocation.WLMessageDisplayLocationPhone) {
            isRemovedForDeviceAndType = m_dismissedFromPhone.contains(hash);
        } else if (displayLocation == WLMessage.WLMessageDisplayLocation.WLMessageDisplayLocationHomeScreen) {
            isRemovedForDeviceAndType = m_dismissedFromHome.contains(hash);
        } else {
            // WLMessageDisplayLocationBoth: treated as removed while it is dismissed on neither device
            isRemovedForDeviceAndType = !m_dismissedFromHome.contains(hash) && !m_dismissedFromPhone.contains(hash);
        }

        boolean canShow = true;

        if (msg.m_type == WLMessage.WLMessageType.WLMessageTypeOneTime ||
                msg.m_type == WLMessage.WLMessageType.WLMessageTypeOncePerVersion) {
            // removed permanently
            canShow = !isRemovedForDeviceAndType;
        } else {
            // Repeating - it is OK to be shown, as long as it hasn't been permanently removed FOR THIS SESSION!
            canShow = !m_dismissedFromPhoneForCurrentSession.contains(msg) && !m_dismissedFromHomeForCurrentSession.contains(msg);
        }

        return canShow;
    }

    /**
     * Both persisted sets are cleared and rebuilt on every call. When the update check reports
     * UPDATED, the just-cleared sets are written back instead, so every earlier dismissal is wiped
     * after an app update.
     */
    private void readDismissedMessagesFromPreferences() {
        if (m_preferences == null) {
            return;
        }

        m_dismissedFromPhone.clear();
        m_dismissedFromHome.clear();

        WLActivityUtils.EAppUpdateStatus status = WLActivityUtils.checkApplicationUpdateStatus(
                m_applicationContext, WLMessageManager.class.getName());
        if (WLActivityUtils.EAppUpdateStatus.UPDATED == status) {
            //Reset the store of dismissed messages on the home display and phone on an app update
            storeDismissedMessagesInPreferences();
        } else {
            String hashesStr = m_preferences.getString(KEY_DISMISSED_ON_HOME_HASHES, null);

            if (hashesStr != null) {
                List<Integer> dismissedHashes = deserializeHashes(hashesStr);
                m_dismissedFromHome.addAll(dismissedHashes);
            }

            hashesStr = m_preferences.getString(KEY_DISMISSED_ON_PHONE_HASHES, null);
            if (hashesStr != null) {
                List<Integer> dismissedHashes = deserializeHashes(hashesStr);
                m_dismissedFromPhone.addAll(dismissedHashes);
            }
        }
    }

    /**
     * Each key is written with its own editor and apply(), so both writes are asynchronous.
     * Package-private so that other classes in this package can force a save.
     */
    void storeDismissedMessagesInPreferences() {
        if (m_preferences == null) {
            return;
        }

        m_preferences.edit().putString(KEY_DISMISSED_ON_PHONE_HASHES, serializeHashes(m_dismissedFromPhone)).apply();
        m_preferences.edit().putString(KEY_DISMISSED_ON_HOME_HASHES, serializeHashes(m_dismissedFromHome)).apply();
    }

    /**
     * StringTokenizer skips empty tokens, so "" yields an empty list and "3,,5" yields [3, 5]. A
     * token that does not parse is logged and left out.
     */
    private List<Integer> deserializeHashes(final String serializedHashes) {
        List<Integer> hashes = new ArrayList<>();
        StringTokenizer tokenizer = new StringTokenizer(serializedHashes, SERIALIZE_DELIMITER);

        int hash = -1;
        String hashStr = "";

        while (tokenizer.hasMoreTokens()) {
            try {
                hashStr = tokenizer.nextToken();
                hash = Integer.parseInt(hashStr);
            } catch (NumberFormatException e) {
                MCSLogger.log(MCSLogger.eWarning, TAG, "Failed to parse message hash! " + hashStr);
                hash = -1;
            }

            if (hash != -1) {
                hashes.add(hash);
            }
        }

        return hashes;
    }

    /**
     * The order follows HashSet iteration and may differ between runs. An empty set gives "",
     * which deserializes back to an empty list.
     */
    private String serializeHashes(final Set<Integer> hashes) {
        StringBuilder sb = new StringBuilder();
        for (Integer h : hashes) {
            if (sb.length() > 0) {
                sb.append(SERIALIZE_DELIMITER);
            }

            sb.append(h);
        }

        return sb.toString();
    }

    public void showMessageForHomeScreen(WLMessage msg) {
        // Uses the default popup layout.
        showMessageForHomeScreen(msg, R.layout.popup_message_layout);
    }

    /**
     * Needs both a context and a presenter. Passing this as the listener routes the presenter's
     * dismissal back into onPopupDismissed, which records the dismissal.
     */
    public void showMessageForHomeScreen(WLMessage msg, int layoutId) {
        if (m_applicationContext == null) {
            MCSLogger.log(MCSLogger.ELogType.eError, TAG, "showMessageForHomeScreen() - no activity!");
            return;
        }

        if (m_homePopupPresenter == null) {
            MCSLogger.log(MCSLogger.ELogType.eError, TAG, "showMessageForHomeScreen() - no popup presenter!");
            return;
        }

        m_homePopupPresenter.presentPopup(msg, layoutId, this);
    }

    public void hideMessageFromHomeScreen() {
        if (m_homePopupPresenter == null) {
            MCSLogger.log(MCSLogger.ELogType.eError, TAG, "showMessageForHomeScreen() - no popup presenter!");
            return;
        }

        // Any dismissal notification that results is up to the presenter; nothing is recorded
        // here.
        m_homePopupPresenter.removePopup();
    }

    // Call this when we are ready to display popup on the phone
    private void showMessageForPhone(WLMessage msg) {
        if(m_phonePopupPresenter == null) {
            MCSLogger.log(MCSLogger.ELogType.eError, TAG, "showMessageForPhone() - no activity!");
            return;
        }

        // The phone presenter always receives -1 as the layout ID, and it decides what to show.
        m_phonePopupPresenter.presentPopup(msg, -1, this);
    }

    /**
     * Builds a phone message and a home-screen message for one app. Each is added only if its end
     * date has not already passed, and a cycle runs right after so that eligible ones show at
     * once.
     */
    private void addHardcodedMessages() {
        if (m_applicationContext == null) {
            MCSLogger.log(MCSLogger.ELogType.eError, TAG, "addHardcodedMessages() - no application context!");
            return;
        }

        List<WLMessage> toAdd = new ArrayList<>();

        {
            // Waze App
            WLMessage wazeMessage = new WLMessage();
            wazeMessage.m_identifier = "Waze.EndOfSupport.Phone";
            wazeMessage.m_startDate = null;

            wazeMessage.m_endDate = new GregorianCalendar(2019,4,19).getTime();

            wazeMessage.m_displayLocation = WLMessage.WLMessageDisplayLocation.WLMessageDisplayLocationPhone;
            wazeMessage.m_appID = "com.waze";
            wazeMessage.m_appName = "Waze";

            wazeMessage.m_title = m_applicationContext.getString(R.string.app_notice_title,wazeMessage.m_appName);
            wazeMessage.m_text = m_applicationContext.getString(R.string.app_notice_text,wazeMessage.m_appName);
            // Repeating, so after a dismissal it is blocked only for the current session.
            wazeMessage.m_type = WLMessage.WLMessageType.WLMessageTypeRepeating;

            wazeMessage.m_callback = new WLMessage.WLMessageCallback() {
                @Override
                public void dismissed(WLMessage.WLMessageDisplayLocation displayLocation) {
                    // Define your callback
                }

                @Override
                public boolean activationRuleCheck(WLMessage.WLMessageDisplayLocation displayLocation) {
                    // Define your activation rule
                    return true;
                }
            };

            // Waze App Home Screen
            final WLMessage wazeMessageHomeScreen = new WLMessage();
            wazeMessageHomeScreen.m_identifier = "Waze.EndOfSupport.HomeScreen";
            wazeMessageHomeScreen.m_startDate = null;

            wazeMessageHomeScreen.m_endDate = new GregorianCalendar(2019,4,19).getTime();

            wazeMessageHomeScreen.m_displayLocation = WLMessage.WLMessageDisplayLocation.WLMessageDisplayLocationHomeScreen;
            wazeMessageHomeScreen.m_appID = "com.waze";
            wazeMessageHomeScreen.m_appName = "Waze";

            wazeMessageHomeScreen.m_title = m_applicationContext.getString(R.string.app_notice_title,wazeMessageHomeScreen.m_appName);
            wazeMessageHomeScreen.m_text = m_applicationContext.getResources().getString(R.string.app_notice_text_hu,wazeMessageHomeScreen.m_appName);
            // One-time, so a dismissal on the home screen persists as a hash. Its dismissed
            // callback also takes it out of m_messages for the rest of the run.
            wazeMessageHomeScreen.m_type = WLMessage.WLMessageType.WLMessageTypeOneTime;

            wazeMessageHomeScreen.m_callback = new WLMessage.WLMessageCallback() {
                @Override
                public void dismissed(WLMessage.WLMessageDisplayLocation displayLocation) {
                    removeMessage(wazeMessageHomeScreen);
                }

                @Override
                public boolean activationRuleCheck(WLMessage.WLMessageDisplayLocation displayLocation) {
                    // Define your activation rule
                    return true;
                }
            };

            toAdd.add(wazeMessage);
            toAdd.add(wazeMessageHomeScreen);
        }

        // Add messages to the list
        Date now = new Date();

        for (WLMessage msg : toAdd) {
            if (msg != null) {
                // compareTo greater than zero means the end date lies strictly before now.
                if (msg.m_endDate != null  && now.compareTo(msg.m_endDate) > 0) {
                    MCSLogger.log(MCSLogger.ELogType.eDebug, TAG, "addHardcodedMessages() - this message has already expired, don't add it.");
                    continue;
                }

                addMessage(msg);
            }
        }

        // Display messages if possible
        cycleMessages();
    }

    /**
     * With forHomeOnly set, the phone popup and the phone's session dismissals are left alone.
     * Only repeating entries are cleared from the session sets. One-time and once-per-version
     * messages are not checked against the session sets, so the persisted hashes still govern
     * them.
     */
    public void reCycleMessages(boolean forHomeOnly) {
        // Dismiss any displayed popups, so that they can be shown again at the next available opportunity
        if (m_phonePopupPresenter!=null && m_phonePopupPresenter.isPresentingPopup() && !forHomeOnly) {
            m_phonePopupPresenter.removePopup();
        }

        if (m_homePopupPresenter!=null && m_homePopupPresenter.isPresentingPopup()) {
            m_homePopupPresenter.removePopup();
        }

        // Remove all REPEATING messages from the current session dismissed states
        Iterator<WLMessage> dismissedIterator = m_dismissedFromHomeForCurrentSession.iterator();
        while (dismissedIterator.hasNext()) {
            // Iterator.remove is used so that entries can be deleted during the loop without a
            // ConcurrentModificationException.
            if (dismissedIterator.next().m_type == WLMessage.WLMessageType.WLMessageTypeRepeating) {
                dismissedIterator.remove();
            }
        }

        if (!forHomeOnly) {
            Iterator<WLMessage> dismissedPhoneIterator = m_dismissedFromPhoneForCurrentSession.iterator();
            while (dismissedPhoneIterator.hasNext()) {
                if (dismissedPhoneIterator.next().m_type == WLMessage.WLMessageType.WLMessageTypeRepeating) {
                    dismissedPhoneIterator.remove();
                }
            }
        }

        // Show pending messages, if any
        cycleMessages();
    }

    // Popup dismissed notification
    @Override
    public void onPopupDismissed(IPopupPresenter popupPresenter, WLMessage msg, boolean userDismissed) {
        // Only presenter on the device can dismiss a message from there.
        if (popupPresenter == m_homePopupPresenter && userDismissed) {
            m_dismissedFromHome.add(msg.hashCode());
            // store message object reference as well
            m_dismissedFromHomeForCurrentSession.add(msg);
        }

        if (popupPresenter == m_phonePopupPresenter && userDismissed) {
            m_dismissedFromPhone.add(msg.hashCode());
            // store message object reference as well
            m_dismissedFromPhoneForCurrentSession.add(msg);
        }

        // Call the on dismissed callback
        if (msg.m_callback!=null) {
            msg.m_callback.dismissed(msg.m_displayLocation);
        }

        storeDismissedMessagesInPreferences();
    }

    /**
     * The flag is set before recycling so that home-screen messages pass the initialization check.
     * The service is notified only when its interface revision is at least
     * IWLSERVICEPRIVATE_INTERFACE_REVISION_8, and a RemoteException is only logged.
     */
    public void onHomeAppInitialized() {
        m_isHomeAppInitialized = true;
        reCycleMessages(true);

        try {
            if (m_wlServicePrivate != null
                    && m_wlServicePrivate.getInterfaceRevision() >= WLService.IWLSERVICEPRIVATE_INTERFACE_REVISION_8)
            m_wlServicePrivate.onHomeAppInitialized();
        } catch (RemoteException e) {
            MCSLogger.log(MCSLogger.eWarning, TAG, "Fail to notify service for Home App Init finish");
        }
    }

    /**
     * The message is never added to m_messages, so the date, catalog, dismissal and activation
     * checks are all bypassed; it goes straight to the home presenter with the large layout. The
     * context must already be set, because getString is called on it before
     * showMessageForHomeScreen checks for null.
     */
    public void showWazeMessageForMotrexIsrael() {
        WLMessage msg = new WLMessage();
        msg.m_identifier = "Waze.MotrexIsrael.HomeScreen";
        msg.m_displayLocation = WLMessage.WLMessageDisplayLocation.WLMessageDisplayLocationHomeScreen;
        msg.m_appID = "com.waze";
        msg.m_appName = "Waze";
        msg.m_text = m_applicationContext.getString(R.string.waze_notice_motrex_israel);
        msg.m_type = WLMessage.WLMessageType.WLMessageTypeRepeating;

        showMessageForHomeScreen(msg, R.layout.popup_message_layout_big);
    }
}
