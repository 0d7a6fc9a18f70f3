/*
 * Builder stores a title resource, an optional content view, and label resources and listeners for
 * two buttons. create inflates the fixed password-error layout, sets the title, puts the content
 * view into its frame, and binds both buttons through bind. The layout is expected to contain
 * every id looked up here, since findViewById results are used without a null check.
 */
package com.rallaria.linkbell.sdk.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rallaria.linkbell.sdk.R;

/** Dialog that asks for a device password again after a login failed with a wrong one. */
public class PasswordErrorAlertDialog extends Dialog {

    public PasswordErrorAlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context mContext;
        /**
         * Resource ids; 0 means the value was never set.
         */
        private int mTitle;
        private View mContentView;
        private int mPositiveText;
        private int mNegativeText;
        private DialogInterface.OnClickListener mPositiveListener;
        private DialogInterface.OnClickListener mNegativeListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(int title) {
            mTitle = title;
            return this;
        }

        public Builder setContentView(View v) {
            mContentView = v;
            return this;
        }

        public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
            mPositiveText = text;
            mPositiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
            mNegativeText = text;
            mNegativeListener = listener;
            return this;
        }

        public PasswordErrorAlertDialog create() {
            final PasswordErrorAlertDialog dialog = new PasswordErrorAlertDialog(mContext);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // requestWindowFeature has to run before setContentView, because Dialog rejects
            // feature requests once content is added.
            dialog.setContentView(R.layout.dialog_password_error);
            ((TextView) dialog.findViewById(R.id.tv_password_error_title)).setText(mTitle);
            if (mContentView != null) {
                ((FrameLayout) dialog.findViewById(R.id.layout_password_error_content)).addView(mContentView);
            }
            // Binds the positive button first, then the negative; the order does not matter, since
            // each goes to its own id in the layout.
            bind(dialog, R.id.btn_password_error_positive, mPositiveText, mPositiveListener, DialogInterface.BUTTON_POSITIVE);
            bind(dialog, R.id.btn_password_error_negative, mNegativeText, mNegativeListener, DialogInterface.BUTTON_NEGATIVE);
            return dialog;
        }

        private void bind(final PasswordErrorAlertDialog dialog, int id, int text,
                          final DialogInterface.OnClickListener listener, final int which) {
            Button button = dialog.findViewById(id);
            // A label id of 0 means the button was never configured, so it is hidden with GONE,
            // which also frees its space in the layout.
            if (text == 0) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setText(text);
            // As in the app's other alert, a listener must dismiss the dialog itself; without one,
            // the tap only dismisses.
            button.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onClick(dialog, which);
                } else {
                    dialog.dismiss();
                }
            });
        }
    }
}
