/*
 * Shows who is ringing and when, using the arguments set by newInstance, and reports the user's
 * answer or hang-up to the hosting activity, which must implement OnFragmentInteractionListener.
 * The listener is taken in onAttach and cleared in onDetach, so a tap or back press while the
 * fragment is detached is dropped. A Fragment gets no back event of its own, so back counts as
 * hang-up only when the host calls onBackPressed.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.rallaria.linkbell.sdk.R;

/**
 * The incoming-call screen inside RingActivity: who rings and when, with answer and hang-up.
 */
public class CallFragment extends Fragment {
    public interface OnFragmentInteractionListener {
        /** @param interactionType 0 = hang up, 1 = answer */
        void onCallFragmentInteraction(int interactionType);
    }

    private OnFragmentInteractionListener mListener;

    public static CallFragment newInstance(int lineId, String uid, String devName, long eventTime, int recordId,
                                           String stationMac, String stationSn, int devType) {
        CallFragment fragment = new CallFragment();
        Bundle args = new Bundle();
        args.putInt("LINE_ID", lineId);
        args.putString("UID", uid);
        args.putString("DEV_NAME", devName);
        args.putLong("EVENT_TIME", eventTime);
        args.putInt("RECORD_ID", recordId);
        args.putString("MAC", stationMac);
        args.putString("SN", stationSn);
        args.putInt("DEV_TYPE", devType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // A host without the listener fails at attach time instead of leaving the buttons
            // silently doing nothing.
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_call, container, false);
        Bundle args = getArguments();
        // Without a device name, the UID fills the ringing text.
        String name = args.getString("DEV_NAME");
        ((TextView) view.findViewById(R.id.tv_call_dev_name))
                .setText(getString(R.string.call_is_ringing, name == null ? args.getString("UID") : name));
        long time = args.getLong("EVENT_TIME");
        ((TextView) view.findViewById(R.id.tv_call_time)).setText(
                DateFormat.format("yyyy-MM-dd HH:mm:ss", time > 0 ? time : System.currentTimeMillis()));
        view.findViewById(R.id.btn_call_answer).setOnClickListener(v -> interact(1));
        view.findViewById(R.id.btn_call_hang_up).setOnClickListener(v -> interact(0));
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference stops taps made after detaching from reaching the old host.
        mListener = null;
    }

    public void onBackPressed() {
        interact(0);
    }

    private void interact(int type) {
        // Null once detached, so the interaction is then ignored.
        if (mListener != null) {
            mListener.onCallFragmentInteraction(type);
        }
    }
}
