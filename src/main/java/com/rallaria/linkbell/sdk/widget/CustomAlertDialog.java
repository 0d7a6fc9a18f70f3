/*
 * Builder collects a title, message, optional view, two buttons and cancelability; create then
 * builds the whole layout in code instead of inflating one. It stacks title, message and custom
 * view in a vertical LinearLayout, each only when set, and finishes with a button row aligned to
 * the end. Text setters that take an int resolve it through the context right away, so the builder
 * only keeps CharSequences. show() is create followed by Dialog.show.
 */
package com.rallaria.linkbell.sdk.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The app's alert: a title, a message or a custom view, and up to two buttons. */
public class CustomAlertDialog extends Dialog {

    public CustomAlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context mContext;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private View mContentView;
        private CharSequence mPositiveText;
        private CharSequence mNegativeText;
        private DialogInterface.OnClickListener mPositiveListener;
        private DialogInterface.OnClickListener mNegativeListener;
        /**
         * True by default, so the back key closes the dialog unless setCancelable(false) is
         * called.
         */
        private boolean mCancelable = true;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(int title) {
            // getText keeps any styling from the string resource, unlike getString.
            return setTitle(mContext.getText(title));
        }

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder setMessage(int message) {
            return setMessage(mContext.getText(message));
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setContentView(View view) {
            mContentView = view;
            return this;
        }

        public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
            return setPositiveButton(mContext.getText(text), listener);
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mPositiveText = text;
            mPositiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
            return setNegativeButton(mContext.getText(text), listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mNegativeText = text;
            mNegativeListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public CustomAlertDialog create() {
            final CustomAlertDialog dialog = new CustomAlertDialog(mContext);
            // 16 dp converted to pixels; at density 3 this is 48, used as padding around the
            // dialog and halved, to 24, above and below the message.
            int pad = (int) (16 * mContext.getResources().getDisplayMetrics().density);
            LinearLayout root = new LinearLayout(mContext);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(pad, pad, pad, pad);
            if (mTitle != null) {
                TextView title = new TextView(mContext);
                title.setText(mTitle);
                title.setTextSize(18);
                title.setGravity(Gravity.CENTER);
                root.addView(title);
            }
            if (mMessage != null) {
                TextView message = new TextView(mContext);
                message.setText(mMessage);
                message.setPadding(0, pad / 2, 0, pad / 2);
                root.addView(message);
            }
            if (mContentView != null) {
                // The view is added as given; if it already has a parent, addView throws.
                root.addView(mContentView);
            }
            LinearLayout buttons = new LinearLayout(mContext);
            buttons.setGravity(Gravity.END);
            // Negative is added before positive, so in a left-to-right layout the positive button
            // ends up rightmost; a button with null text is skipped.
            addButton(dialog, buttons, mNegativeText, mNegativeListener, DialogInterface.BUTTON_NEGATIVE);
            addButton(dialog, buttons, mPositiveText, mPositiveListener, DialogInterface.BUTTON_POSITIVE);
            // The row is always added, even when it holds no buttons.
            root.addView(buttons);
            dialog.setContentView(root);
            // Besides the back key, Dialog checks this flag before a touch outside can cancel, so
            // false blocks both.
            dialog.setCancelable(mCancelable);
            return dialog;
        }

        public CustomAlertDialog show() {
            CustomAlertDialog dialog = create();
            dialog.show();
            return dialog;
        }

        private void addButton(final CustomAlertDialog dialog, LinearLayout parent, CharSequence text,
                               final DialogInterface.OnClickListener listener, final int which) {
            if (text == null) {
                return;
            }
            Button button = new Button(mContext);
            button.setText(text);
            // A listener takes over the click: the dialog is not dismissed automatically and must
            // be dismissed by the listener. Without a listener, the tap just dismisses. which is
            // BUTTON_NEGATIVE or BUTTON_POSITIVE, so one listener can tell the two buttons apart.
            button.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onClick(dialog, which);
                } else {
                    dialog.dismiss();
                }
            });
            parent.addView(button);
        }
    }
}
