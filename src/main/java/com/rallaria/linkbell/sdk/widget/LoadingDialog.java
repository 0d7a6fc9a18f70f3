/*
 * Shows a bare ProgressBar as a dialog. The Builder sets back-key cancelability and always turns
 * off cancelling on a touch outside. toShow and toDismiss check the current state first, so
 * calling either one a second time does nothing.
 */
package com.rallaria.linkbell.sdk.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/** A spinner shown while a device is reached or a command runs. */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
    }

    /** Shows the spinner unless it is showing or its screen is closing. */
    public void toShow() {
        Activity owner = getOwnerActivity();
        // Showing a dialog for an activity that is finishing can fail, so it is skipped; with no
        // owner activity set, only the showing check applies.
        if (isShowing() || (owner != null && owner.isFinishing())) {
            return;
        }
        show();
    }

    public void toDismiss() {
        if (isShowing()) {
            dismiss();
        }
    }

    public static class Builder {
        private final Context mContext;
        private boolean mCancelable = true;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public LoadingDialog create() {
            LoadingDialog dialog = new LoadingDialog(mContext);
            dialog.setContentView(new ProgressBar(mContext));
            dialog.setCancelable(mCancelable);
            // Fixed to false whatever the Builder says, so a stray tap cannot hide the spinner
            // while work is running.
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }
}
