/*
 * A pager page holding four PTZ direction arrows. The host sets a listener. onCreateView then
 * inflates the layout and passes the four ImageViews to DevicePtzControlOnCreateView, so the host
 * can attach its own handlers. The fragment itself attaches none.
 */
package com.rallaria.linkbell.sdk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.rallaria.linkbell.sdk.R;

/**
 * Second page of the live view's control pager, for PTZ devices: the four direction arrows, which
 * the host wires up in DevicePtzControlOnCreateView.
 */
public class DevicePtzControlFragment extends Fragment {
    /**
     * Argument keys that newInstance stores. Nothing in this class reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private DevicePtzControlListener mListener;

    public interface DevicePtzControlListener {
        void DevicePtzControlOnCreateView(ImageView left, ImageView up, ImageView right, ImageView down);
    }

    public static DevicePtzControlFragment newInstance(String param1, String param2) {
        DevicePtzControlFragment fragment = new DevicePtzControlFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public void setDevicePtzControlListener(DevicePtzControlListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_ptz_control, container, false);
        // The arrows are handed over only here, so the listener must be set before the view is
        // created. Setting it afterwards binds nothing until the view is created again.
        if (mListener != null) {
            // The ImageViews are passed in the order left, up, right, down, matching the
            // interface's parameters.
            mListener.DevicePtzControlOnCreateView((ImageView) view.findViewById(R.id.iv_ptz_control_left),
                    (ImageView) view.findViewById(R.id.iv_ptz_control_up),
                    (ImageView) view.findViewById(R.id.iv_ptz_control_right),
                    (ImageView) view.findViewById(R.id.iv_ptz_control_down));
        }
        return view;
    }
}
