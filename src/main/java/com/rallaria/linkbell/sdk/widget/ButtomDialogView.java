package com.rallaria.linkbell.sdk.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

/**
 * A dialog that sits at the bottom of the screen, showing the given layout across its width.
 * A touch outside closes it when it is cancelable and down-close is on.
 */
public class ButtomDialogView extends Dialog {
    private final boolean mCancelable;

    public ButtomDialogView(Context context, int layoutRes, boolean isCancelable, boolean isBackCancelable) {
        super(context);
        mCancelable = isCancelable;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutRes);
        setCancelable(isBackCancelable);
        setCanceledOnTouchOutside(isCancelable);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public void setSuppotDownClose(boolean supportDownClose) {
        setCanceledOnTouchOutside(mCancelable && supportDownClose);
    }
}
