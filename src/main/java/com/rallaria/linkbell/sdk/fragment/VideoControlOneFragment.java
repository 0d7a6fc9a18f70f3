package com.rallaria.linkbell.sdk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.rallaria.linkbell.sdk.R;

/**
 * First page of the live view's control pager (portrait): audio, snapshot, record, talk, human
 * detection, end call, stream quality, lamp/siren and door locks. The host binds the controls by
 * index through getControlView once this page's view exists (VideoControlOnCreateView).
 */
public class VideoControlOneFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /** Control ids in the order of the indices handed out by getControlView (index 0 is unused). */
    private static final int[] CONTROL_IDS = {0,
            R.id.btn_control_record, R.id.layout_control_talk, R.id.btn_control_talk, R.id.cpv_control_talk,
            R.id.layout_control_human, R.id.btn_control_human, R.id.btn_control_snap,
            R.id.layout_control_audio_yieye, R.id.btn_control_audio_yieye, R.id.layout_control_end_call,
            R.id.btn_control_end_call, R.id.layout_control_audio, R.id.iv_control_audio,
            R.id.tv_control_record_time, R.id.layout_control_vga, R.id.ll_control_vga_list,
            R.id.tx_control_vga_one, R.id.tx_control_vga_two, R.id.layout_control_lamp, R.id.iv_control_lamp,
            R.id.iv_control_alert, R.id.layout_control_lock, R.id.btn_control_lock1, R.id.btn_control_lock2};

    private View mRootView;
    private OnClickListener mOnClickListener;

    public interface OnClickListener {
        void VideoControlOnCreateView();

        void VideoControlOnClick(View v, int id);
    }

    public static VideoControlOneFragment newInstance(String param1, String param2) {
        VideoControlOneFragment fragment = new VideoControlOneFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public void setmOnClickListener(OnClickListener listener) {
        mOnClickListener = listener;
    }

    public View getControlView(int index) {
        return mRootView.findViewById(CONTROL_IDS[index]);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_video_control_one, container, false);
        if (mOnClickListener != null) {
            mOnClickListener.VideoControlOnCreateView();
        }
        return mRootView;
    }
}
