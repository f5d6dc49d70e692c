/*
 * Lays out a title, a message and a row of two equal-width buttons in code, with cancel on the
 * left. Each button gets its text and listener through setOkButton or setCancelButton; until then
 * it shows no text and a tap on it does nothing.
 */
package com.lordavia.longfigurecollage.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A dialog with a title, a message and OK / cancel buttons, built in code. */
public class MessageDialog extends Dialog {
    private final TextView title;
    private final TextView message;
    private final Button ok;
    private final Button cancel;

    public MessageDialog(Context context) {
        super(context);
        // With the window title bar removed, setTitle below writes to this dialog's own TextView;
        // requestWindowFeature must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = Math.round(16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        title = new TextView(context);
        title.setTextSize(18);
        message = new TextView(context);
        message.setPadding(0, pad, 0, pad);
        LinearLayout buttons = new LinearLayout(context);
        cancel = new Button(context);
        ok = new Button(context);
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, -2, 1));
        buttons.addView(ok, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(title);
        root.addView(message);
        root.addView(buttons);
        setContentView(root);
    }

    @Override
    public void setTitle(CharSequence text) {
        title.setText(text);
    }

    public void setMessageText(String text) {
        message.setText(text);
    }

    public void setOkButton(int textRes, DialogInterface.OnClickListener listener) {
        bind(ok, textRes, listener, BUTTON_POSITIVE);
    }

    public void setCancelButton(int textRes, DialogInterface.OnClickListener listener) {
        bind(cancel, textRes, listener, BUTTON_NEGATIVE);
    }

    /**
     * The listener receives this dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE, so one listener
     * can serve both buttons; a null listener is allowed.
     */
    private void bind(Button button, int textRes, final DialogInterface.OnClickListener listener, final int which) {
        button.setText(textRes);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(MessageDialog.this, which);
                }
                // Runs after the listener, so every tap closes the dialog, even one with no
                // listener.
                dismiss();
            }
        });
    }
}
