package com.rallaria.linkbell.sdk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECLedFillLightParam;
import com.rallaria.easycamsdk.ECSdFormatParam;
import com.rallaria.easycamsdk.ECSetOpenLampParam;
import com.rallaria.easycamsdk.ECTalkControlParam;
import com.rallaria.easycamsdk.ECVthreeChangeStreamParam;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.easyrecord.EasyRecord;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.fragment.DevicePtzControlFragment;
import com.rallaria.linkbell.sdk.fragment.VideoControlOneFragment;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.ImageFileCache;
import com.rallaria.linkbell.sdk.util.Paths;
import com.rallaria.linkbell.sdk.util.SdkVersionUtils;
import com.rallaria.linkbell.sdk.widget.BatteryView;
import com.rallaria.linkbell.sdk.widget.ButtomDialogView;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;
import com.rallaria.linkbell.sdk.widget.PasswordErrorAlertDialog;
import com.rallaria.linkbell.sdk.widget.RingSeekBar;
import java.io.File;
import java.util.Locale;
import java.util.concurrent.Executors;

public class VideoFragmentLiteOS extends Fragment implements VideoControlOneFragment.OnClickListener,
        DevicePtzControlFragment.DevicePtzControlListener {
    private OnFragmentInteractionListener mListener;
    private TextView mTxVgaOne, mTxVgaTwo, mTxVgaTwoLand, mTxVgaOneLand, mTextRecordTime, mTextRecordTimeLand;
    private int mlampState, mLedValue;
    private FrameLayout mStreamViewerContainer;
    private String mUid, mStationSn, mPassword, mLockId, mMsgToken, mDevName, mUserName;
    private int mDevType;
    private int mStreamType;
    private int mHandle;
    private boolean mIsTerminating;
    private StationPeerConnector mStationPeerConnector;
    private EasyCamPeerConnector mECPeerConnector;
    private EasyCamApi mEasyCamApi;
    private RelativeLayout mLoadingLayout;
    private Button mRefreshButton;
    private MyHandler mHandler;
    private BatteryView mBatteryView;
    private int mVideoWidth, mVideoHeight;
    private int mNeedSubscribeMessage;
    private LoadingDialog mLoadingDialog;
    private ProgressDialog mProgressDialog;
    private boolean isRecording;
    private File mRecordFile;
    private EasyRecord mMP4Recorder;
    private boolean mIsRecording;
    private final Object mMP4RecorderSyncObj;
    private VideoCachGopFrameQueue mGopCachFrameQueue;
    private int dispMode;

    private interface SetLampStateListener {
        void setLampListener(int state);

        void setLedValueListener(int value);

        void setAlertListener(int result);
    }

    public interface OnFragmentInteractionListener {
        void onVideoFragmentInteraction(int action, Object param);
    }

    /**
     * Each request disables the toggle and the ring and shows the loading view. Only the
     * SetLampStateListener callbacks undo that, so a reply that never arrives leaves the dialog
     * locked.
     */
    private void showOpenLampDialog() {
        ButtomDialogView buttomDialogView = new ButtomDialogView(getActivity(), R.layout.open_lamp_dialog_layout, true, true);
        buttomDialogView.show();
        RingSeekBar mRingSeekBar = (RingSeekBar) buttomDialogView.findViewById(R.id.RingSeekBar_open_lamp_light_value);
        ImageView mOpenLampImage = (ImageView) buttomDialogView.findViewById(R.id.ima_dialog_open_lamp);
        ImageView lampTimeView = (ImageView) buttomDialogView.findViewById(R.id.ima_dialog_open_lamp_time);
        final RelativeLayout mOpenLampLayout = (RelativeLayout) buttomDialogView.findViewById(R.id.dialog_open_lamp_rl);
        RelativeLayout mLoading = (RelativeLayout) buttomDialogView.findViewById(R.id.open_lamp_loading_layout);
        if (mlampState == 1) {
            mRingSeekBar.setEnabled(true);
            mOpenLampLayout.setAlpha(1.0f);
            mOpenLampImage.setSelected(true);
        } else {
            mOpenLampImage.setSelected(false);
            mRingSeekBar.setEnabled(false);
            mOpenLampLayout.setAlpha(0.5f);
        }
        lampTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != getActivity()) {
                    ActivtyUtil.openToast(getActivity(), getString(R.string.station_sdcard_format_tips));
                }

            }
        });
        mOpenLampImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLoading.setVisibility(View.VISIBLE);
                mOpenLampImage.setEnabled(false);
                mRingSeekBar.setEnabled(false);
                ECSetOpenLampParam param = new ECSetOpenLampParam();
                // The request is the inverse of mlampState, not of the image's selected state, so
                // the field must be kept current by whoever receives the reply.
                if (mlampState == 1) {
                    param.setmLampState(0);
                } else {
                    param.setmLampState(1);
                }
                EasyCamOnOffLampCommand command = new EasyCamOnOffLampCommand(mHandle, param);
                ECCommander.getInstance().send(command);
            }
        });
        setmSetLampStateListener(new SetLampStateListener() {
            @Override
            public void setAlertListener(int result) {

            }

            @Override
            public void setLampListener(int result) {
                mLoading.setVisibility(View.GONE);
                mOpenLampImage.setEnabled(true);
                // A result other than 0 or 1 hides the loading view and re-enables the toggle but
                // leaves selection, ring and alpha unchanged.
                if (result == 1) {
                    mOpenLampImage.setSelected(true);
                    mRingSeekBar.setEnabled(true);
                    mOpenLampLayout.setAlpha(1.0f);
                } else if (result == 0) {
                    mOpenLampImage.setSelected(false);
                    mRingSeekBar.setEnabled(false);
                    mOpenLampLayout.setAlpha(0.5f);
                }
            }

            @Override
            public void setLedValueListener(int result) {
                mLoading.setVisibility(View.GONE);
                mOpenLampImage.setEnabled(true);
                mRingSeekBar.setEnabled(true);
                // -1 means no usable value; the ring keeps its current progress but is re-enabled.
                if (result != -1) {
                    mRingSeekBar.setProgress(result);
                }
            }
        });
        // One param object is reused for every drag; only the intensity is overwritten before each
        // send.
        final ECLedFillLightParam ecLedFillLightParam = new ECLedFillLightParam();
        ecLedFillLightParam.setmIntensity(mLedValue);
        mRingSeekBar.setProgress(mLedValue);
        mRingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {


            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {


            }

            // The command is sent once per drag, when the finger lifts, not on every progress
            // change.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.e("lampdev", "onStopTrackingTouch progress" + seekBar.getProgress());
                mLoading.setVisibility(View.VISIBLE);
                mOpenLampImage.setEnabled(false);
                mRingSeekBar.setEnabled(false);
                ecLedFillLightParam.setmIntensity(seekBar.getProgress());
                EasyCamSetLedFillLightSettingCommand command = new EasyCamSetLedFillLightSettingCommand(mHandle, ecLedFillLightParam);
                ECCommander.getInstance().send(command);
            }
        });
    }

    /**
     * The parameter shadows the field, so mStreamType is not updated here. The dialog is shown
     * only if it exists and isn't already up.
     */
    private void toSwitchVga(int mStreamType) {
        if (mProgressDialog != null && !mProgressDialog.isShowing()) {
            mProgressDialog.setMessage(getString(R.string.video_mode_alert));
            mProgressDialog.show();
        }
        ECVthreeChangeStreamParam param = new ECVthreeChangeStreamParam();
        param.setmStreamType(mStreamType);
        // Same type range as startConnectToDevice; the two must agree or the wrong command class
        // is sent.
        if(mDevType >= 0x300 && mDevType <= 0x305) {
            EsVthreeChangeStreamCommand command = new EsVthreeChangeStreamCommand(mHandle, param);
            ECCommander.getInstance().send(command);
        }else {
            MyECVthreeChangeStreamCommand command = new MyECVthreeChangeStreamCommand(mHandle, param);
            ECCommander.getInstance().send(command);
        }
    }

    private void startConnectToDevice() {
        Log.d("LinkBell", "Start connect to device");
        mBatteryView.setVisibility(View.GONE);
        SharedPreferences sharedPreferences =  getActivity().getSharedPreferences("StreamType",Context.MODE_PRIVATE);
        mEasyCamApi = EasyCamApi.getInstance();

        // Device types 0x300 to 0x305 use the station connector and key the saved stream type by
        // station SN. Every other type uses the EasyCam connector and keys it by UID. A missing
        // preference reads as -1.
        if (mDevType >=  0x300 && mDevType <= 0x305) {
            mStationPeerConnector = new StationPeerConnector();
            mStreamType = sharedPreferences.getInt(mStationSn, -1);
            toShowStreamType();
            // The handle returned by start is the one every later command and terminateConnection
            // use.
            if (!mStationPeerConnector.isConnecting()) {
                mHandle = mStationPeerConnector.start(mUid, mPassword);
            }
        } else {
            mECPeerConnector = new EasyCamPeerConnector();
            mStreamType = sharedPreferences.getInt(mUid, -1);
            toShowStreamType();
            if (!mECPeerConnector.isConnecting()) {
                mHandle = mECPeerConnector.start(mUid, mPassword);
            }
        }
    }

    /**
     * Must run after a connector is created. When the stream type is 1, the EasyCam connector is
     * tried first and the station connector is assumed non-null otherwise. The first labels always
     * name the current mode and the second labels the other one.
     */
    private void toShowStreamType() {
        if(mStreamType == 1){
            if(mECPeerConnector != null){
                mECPeerConnector.setmStreamType(mStreamType);
            }else {
                mStationPeerConnector.setmStreamType(mStreamType);
            }
            mTxVgaOne.setText(R.string.video_mode_hd);
            mTxVgaOneLand.setText(R.string.video_mode_hd);
            mTxVgaTwo.setText(R.string.video_mode_smooth);
            mTxVgaTwoLand.setText(R.string.video_mode_smooth);
        }else {
            // Any stored value other than 1 is normalised here, so -1 (nothing saved) or 2 both
            // become 0.
            mStreamType = 0;
            mTxVgaOne.setText(R.string.video_mode_smooth);
            mTxVgaOneLand.setText(R.string.video_mode_smooth);
            mTxVgaTwo.setText(R.string.video_mode_hd);
            mTxVgaTwoLand.setText(R.string.video_mode_hd);
        }
    }

    /**
     * Drops every queued command before teardown so nothing queued reaches this handle after
     * termination starts. The parameter shadows the field, and each call builds a new cached
     * thread pool for the terminate task.
     */
    private synchronized void terminateConnection(int mHandle, int timeout) {
            ECCommander.getInstance().dropAllCommand();
            Log.d("LinkBell", "terminateConnection");
            new ECTerminateTask(mHandle).executeOnExecutor(Executors.newCachedThreadPool(),new Integer[]{timeout});
    }
    private void showSdCardTypeErrorDialog() {
        if(null!=getActivity()) {
            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getContext());
            builder.setTitle(R.string.doorbell_main_self_start_check_alert_title);
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = layoutInflater.inflate(R.layout.dialog_sd_card_type_error_layout, null);
            builder.setContentView(layout);
            builder.setNegativeButton(getString(R.string.ignore_title), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Ignoring stores true under this UID in the "isIgnoreSd" preferences.
                    dialogInterface.dismiss();
                    SharedPreferences.Editor editor = getActivity().getSharedPreferences("isIgnoreSd",
                            Context.MODE_PRIVATE).edit();
                    editor.putBoolean(mUid,true);
                    editor.apply();
                }
            });
            builder.setPositiveButton(getString(R.string.remote_sd_card_format), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    showFormatSdDialog();
                }
            });
            final CustomAlertDialog dialog = builder.create();
            // Not cancelable, so the user must pick ignore or format.
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * 格式化dialog
     */
    private void showFormatSdDialog() {
        if (getActivity() != null) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Dialog);
            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View layout = layoutInflater.inflate(R.layout.dialog_new_format_sd_layout, null);
            Button btStart = (Button) layout.findViewById(R.id.station_format_btn_start);
            Button btCancel = (Button) layout.findViewById(R.id.station_format_btn_cancel);
            builder.setView(layout);
            final AlertDialog configFailDlg = builder.create();
            configFailDlg.setCancelable(false);

            configFailDlg.show();

            btStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    configFailDlg.dismiss();
                    // The loading dialog goes up before the format command is queued; the
                    // command's reply is what dismisses it.
                    if (mLoadingDialog != null) {
                        mLoadingDialog.toShow();
                    }
                    EasyCamSdFormatCommand command = new EasyCamSdFormatCommand(mHandle, new ECSdFormatParam());
                    ECCommander.getInstance().send(command);
                }
            });
            btCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    configFailDlg.dismiss();
                }
            });
        }
    }


    /**
     * 截图保存
     *
     * @param uid
     * @param bitmap
     */
    public void doSnapshot(String uid, Bitmap bitmap) {
        // The overlay shrinks from full size to 0.2 around its bottom-right corner over 1000 ms.
        // fillAfter holds the last frame until removal at 2000 ms. Saving runs separately on a new
        // thread pool.
        final ImageView imageView = new ImageView(getActivity());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(layoutParams);
        imageView.setImageBitmap(bitmap);
        AnimationSet animationSet = new AnimationSet(true);
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.2f, 1.0f,
                0.2f, ScaleAnimation.RELATIVE_TO_SELF, 1.0f,
                ScaleAnimation.RELATIVE_TO_SELF, 1.0f);
        animationSet.addAnimation(scaleAnimation);
        animationSet.setDuration(1000);
        animationSet.setFillAfter(true);
        imageView.setAnimation(animationSet);
        mStreamViewerContainer.addView(imageView);
        imageView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mStreamViewerContainer.removeView(imageView);
            }
        }, 2000);
        new Snapshot(getActivity(), uid, bitmap).executeOnExecutor(Executors.newCachedThreadPool(), new Void[0]);
    }

    /**
     * 对讲
     *
     * @param enabled
     */
    protected boolean onMicEnabled(boolean enabled, boolean isClose) {
        Log.d("LinkBell", "onMicEnabled, enabled:" + enabled + ",handle:" + mHandle);

        ECTalkControlParam param = new ECTalkControlParam();
        param.setIsEnable(enabled);
        param.setmIsClose(isClose);
        TalkOnOffControlCommand command = new TalkOnOffControlCommand(mHandle, param);
        ECCommander.getInstance().send(command);
        return true;
    }

    /**
     * Returns false if there is no recording directory or createMp4File returns non-zero. In both
     * cases mIsRecording stays false and no timer starts.
     */
    private boolean onRecordEnabled(View view, boolean enabled) {
        if (enabled) {
            Log.d("LinkBell", "Start record");
            File dir = Paths.getRecordingDirectory(getContext(), Paths.getAppName(getContext()));
            if (dir == null) {
                Log.e("LinkBell", "Get record directory fail");
                Toast.makeText(getContext(), R.string.GettingFilePathFail, Toast.LENGTH_SHORT).show();
                return false;
            }
            String fileName = Paths.getFormattedName(mUid, "mp4", System.currentTimeMillis());
            mRecordFile = new File(dir, fileName);

            String filePathUtf8 = mRecordFile.getAbsolutePath();
            int ret = mMP4Recorder.createMp4File(filePathUtf8, mVideoWidth,mVideoHeight, 16000);
            if (ret == 0) {
                // Runs only after the file was created, and before mIsRecording is set.
                mGopCachFrameQueue.todrainTo();
                startRecordingTimer();
                mIsRecording = true;
            } else {
                mIsRecording = false;
                return false;
            }
        } else {
            Log.d("LinkBell", "Stop record");
            stopVideoRecording();
        }
        return true;
    }

    /**
     * The timer stops first. Closing the file and clearing the flag share the recorder lock so
     * they happen together. mRecordFile is nulled afterwards, so a second call, such as from
     * release, skips the copy and media scan.
     */
    private void stopVideoRecording() {
        stopRecordingTimer();
        synchronized (mMP4RecorderSyncObj){
            if(mMP4Recorder != null){
                mMP4Recorder.closeMp4File();
            }
            mIsRecording = false;
        }
        if (mRecordFile != null) {
            // On Android Q and later the file is also copied from private to public storage before
            // scanning.
            if(SdkVersionUtils.checkedAndroid_Q()){
                ImageFileCache.copyPrivateToPublicpath(getActivity(),mRecordFile.getPath(),mRecordFile.getName(),false);
            }
            Paths.mediaScan(getContext(), mRecordFile);
            mRecordFile = null;
        }
    }

    private void startRecordingTimer(){
        isRecording = true;
        RecordingTimer.schedule(mTextRecordTime,mTextRecordTimeLand);
        // dispMode 0 shows mTextRecordTime; any other value shows the Land label. Stopping hides
        // both.
        if(dispMode == 0){
            mTextRecordTime.setVisibility(View.VISIBLE);
        }else {
            mTextRecordTimeLand.setVisibility(View.VISIBLE);
        }
    }

    private void stopRecordingTimer(){
        isRecording = false;
        RecordingTimer.stop();
        mTextRecordTime.setVisibility(View.GONE);
        mTextRecordTimeLand.setVisibility(View.GONE);
    }

    public void release(){
        stopVideoRecording();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement OnFragmentInteractionListener, or attaching throws.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void onConnectFail(int reason, String addr) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        String msg;
        // -3 yields an empty message; -4 and -5 read the same as unknown codes.
        switch (reason) {
            case -6:
                msg = getString(R.string.Timeout);
                break;
            case -5:
                msg = getString(R.string.Unknown_Reason);
                break;
            case -4:
                msg = getString(R.string.Unknown_Reason);
                break;
            case -3:
                msg = "";
                break;
            case -2:
                msg = getString(R.string.Unauthorized);
                break;
            case -1:
                msg = getString(R.string.Camera_Offline);
                break;
            default:
                msg = getString(R.string.Unknown_Reason);
                break;
        }
        Log.d("LinkBell", "Connect fail:"+ msg);
        mLoadingLayout.setVisibility(View.GONE);
        // An unauthorized result tears down the connection with a timeout of 2 and asks for a new
        // password instead of updating the refresh text.
        if (reason == -2) {
            terminateConnection(mHandle, 2);
            PasswordErrorAlertDialog.Builder builder = new PasswordErrorAlertDialog.Builder(getContext());
            builder.setTitle(R.string.PasswordErrorPrompt);
            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View layout = layoutInflater.inflate(R.layout.password_error_edit, null);
            builder.setContentView(layout);
            builder.setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    DevListDatabaseHelper dbHelper = new DevListDatabaseHelper(getContext());
                    if (mUid != null) {
                        Cursor cursor = null;
                        try {
                            cursor = dbHelper.query(mUid);
                            // When no row matches, moveToFirst is false and getInt throws. The
                            // exception is caught, so mNeedSubscribeMessage keeps its old value;
                            // the cursor is still closed.
                            cursor.moveToFirst();
                            mNeedSubscribeMessage = cursor.getInt(6);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    EditText editText = (EditText) layout.findViewById(R.id.et_password_error_edit_password);
                    String pw = editText.getText().toString().trim();
                    ContentValues cv = new ContentValues();
                    // Types 0x300 to 0x305 are stored as 14; others keep their own value.
                    if(mDevType >= 0x300 && mDevType <= 0x305) {
                        cv.put("devType", 14);
                    }else {
                        cv.put("devType", mDevType);
                    }
                    cv.put("devName", mDevName);
                    cv.put("uid", mUid);
                    cv.put("userName", mUserName);
                    cv.put("password", pw);
                    // Notification is written as 0 on every retry, whatever it was before.
                    cv.put("notification", 0);
                    cv.put("lockId", mLockId);
                    cv.put("msgToken", mMsgToken);
                    // The new password is kept in the field before the database write, so it is
                    // used even if the update fails.
                    mPassword = pw;
                    try {
                        dbHelper.update(cv, mUid);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        dbHelper.close();
                    }
                    // Message 2 is sent whether or not the update succeeded.
                    mHandler.sendEmptyMessage(2);
                }
            });
            builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    mRefreshButton.setText(String.format(Locale.getDefault(), "%s,%s",
                            getString(R.string.Unauthorized), getString(R.string.Refresh)));
                }
            });
            PasswordErrorAlertDialog myAlertDialog = builder.create();
            myAlertDialog.setCancelable(false);
            myAlertDialog.setCanceledOnTouchOutside(false);
            myAlertDialog.show();
        } else {
            // The refresh text is left alone while terminating, but termination is requested
            // either way.
            if(!mIsTerminating) {
                mRefreshButton.setText(String.format(Locale.getDefault(), "%s,%s", msg, getString(R.string.Refresh)));
            }
            terminateConnection(mHandle, 2);
        }
    }
}
