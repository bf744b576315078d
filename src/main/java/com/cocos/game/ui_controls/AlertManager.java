/*
 * Shows a modal alert dialog with a title, a centred message and one or two buttons. It always
 * builds the dialog on the main thread, so callers on any thread can use it. Each public show
 * overload forwards to showAlert with nulls for the parts it omits. A null positive title becomes
 * "OK" and a null negative title leaves out the second button. The tag is only stored for callers;
 * the dialog does not use it.
 */
package com.cocos.game.ui_controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class AlertManager {

    private Activity m_activity;
    private int m_tag;

    public AlertManager(Activity activity) {
        m_activity = activity;
        m_tag = 0;
    }

    /**
     * Posts the dialog construction to the main looper, so this returns before the dialog appears.
     */
    private void showAlert(final String title, final String message, final String positive_title, final String negative_title, final View.OnClickListener positiveListener, final View.OnClickListener negativeListener) {

        final String positive_btn_title = (positive_title == null) ? "OK" : positive_title;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(m_activity);
                alertBuilder.setTitle(title);

                SystemMetrics systemMetrics = new SystemMetrics(m_activity);

                // Message
                TextView messageTextView = new TextView(m_activity);
                messageTextView.setText(message);
                // Top padding is converted from 7 dp through SystemMetrics, while the side padding
                // stays raw pixels, e.g. at xdpi 320 the top becomes 14 px and the sides stay 15
                // px.
                messageTextView.setPadding(15, systemMetrics.dpToPx(7), 15, 0);
                messageTextView.setGravity(Gravity.CENTER);
                messageTextView.setTextColor(Color.BLACK);

                alertBuilder.setView(messageTextView);

                alertBuilder.setPositiveButton(positive_btn_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Button listeners are View listeners, so they are called with a null
                        // view; with a null listener the button still just dismisses the dialog.
                        if (positiveListener != null) {
                            positiveListener.onClick(null);
                        }
                    }
                });

                if (negative_title != null) {
                    alertBuilder.setNegativeButton(negative_title, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (negativeListener != null) {
                                negativeListener.onClick(null);
                            }
                        }
                    });
                }

                // --------------- Show Custom Alert ---------------
                alertBuilder.create();
                // show creates its own dialog from the builder and displays it.
                alertBuilder.show();
            }
        });
    }

    public void show(String title, String message) {

        showAlert(title, message, null, null, null, null);
    }

    public void show(String title, String message, View.OnClickListener positiveListener) {
        showAlert(title, message, null, null, positiveListener, null);
    }

    public void show(String title, String message, String positive_title) {
        showAlert(title, message, positive_title, null, null, null);
    }

    public void show(String title, String message, String positive_title, String negative_title) {
        showAlert(title, message, positive_title, negative_title, null, null);
    }

    public void show(String title, String message, String positive_title, String negative_title, View.OnClickListener positiveListener) {
        showAlert(title, message, positive_title, negative_title, positiveListener, null);
    }

    public void show(String title, String message, String positive_title, String negative_title, View.OnClickListener positiveListener, View.OnClickListener negativeListener) {
        showAlert(title, message, positive_title, negative_title, positiveListener, negativeListener);
    }

    public int getTag() {
        return m_tag;
    }

    public void setTag(int tag) {
        m_tag = tag;
    }
}
