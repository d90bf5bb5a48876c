/*
 * Builds a car-screen popup by inflating the chosen layout with the overlay manager's context,
 * filling its popup_text view, and either wiring or removing its popup_ok button. The builder
 * holds only resource IDs and a listener. Nothing is inflated until create, which returns the
 * dialog as a PopupOverlay whose setMessage can later replace the text.
 */
package com.solrelio.weblinkjvc.service;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solrelio.weblinkjvc.service.popups.PopupOverlay;

/**
 * A message popup on the car screen (popup_message_layout unless another layout is set), with an
 * OK button when it has a positive button.
 */
public class WLDialog extends PopupOverlay {

    private final TextView m_message;

    /**
     * Only the builder constructs it, and the layout it inflates must hold a popup_text view.
     */
    private WLDialog(View view) {
        super(view);
        m_message = view.findViewById(R.id.popup_text);
    }

    @Override
    public void setMessage(String message) {
        m_message.setText(message);
    }

    public static class Builder {

        private int m_layoutID = R.layout.popup_message_layout;
        private int m_messageID;
        private int m_positiveButtonTextID;
        private DialogInterface.OnClickListener m_positiveButtonListener;

        public Builder setLayout(int layoutID) {
            m_layoutID = layoutID;
            return this;
        }

        public Builder setMessage(int messageID) {
            m_messageID = messageID;
            return this;
        }

        public Builder setPositiveButton(int textID, DialogInterface.OnClickListener listener) {
            m_positiveButtonTextID = textID;
            m_positiveButtonListener = listener;
            return this;
        }

        public PopupOverlay create() {
            // The context comes from PopupOverlay's static overlay manager, which WLService sets
            // to the car screen, so that manager must be set before create is called.
            View view = LayoutInflater.from(getOverlayManager().getContext()).inflate(m_layoutID, null);
            final WLDialog dialog = new WLDialog(view);
            // The text is always set from m_messageID, so a message resource must be given before
            // create.
            dialog.m_message.setText(m_messageID);
            Button button = view.findViewById(R.id.popup_ok);
            if (m_positiveButtonListener != null) {
                // Copied into a final local so the click handler keeps the listener given at
                // create time, even if the builder changes afterwards.
                final DialogInterface.OnClickListener listener = m_positiveButtonListener;
                button.setText(m_positiveButtonTextID);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                });
            } else {
                // GONE, not INVISIBLE, so the missing button takes no space in the popup.
                button.setVisibility(View.GONE);
            }
            return dialog;
        }
    }
}
