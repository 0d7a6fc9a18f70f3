package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * 连接对端设备.
 * 连接过程中, uid不能改变.
 * 仅在UI线程中使用.
 */
public class ECPeerConnector
{
    private static final String TAG = "ECPeerConnector";

    private EasyCamApi mEasyCamApi;
    private ECLoginResultCallback mLoginCallback;
    private boolean mStartConnect;
    /**
     * -1 means no session. logIn returns a negative value on failure, and onLoginResult only
     * accepts results for the handle stored here.
     */
    private int mSessionHandle = -1;
    private ConnectorHandler mHandler;

    private String mUid;
    /**
     * Read by start(), so setmStreamType must be called before start() to take effect.
     */
    private int mStreamType = 0;
    /**
     * Taken once per connector. Every start() on this instance registers its callback and logs in
     * under this same sequence.
     */
    private int mSeq;

    public ECPeerConnector() throws RuntimeException
    {
        // ConnectorHandler binds to the looper of the constructing thread. Requiring the main
        // looper makes every on* callback run on the UI thread.
        if (Looper.myLooper() != Looper.getMainLooper())
        {
            throw new RuntimeException("must running on UI thread");
        }
        mEasyCamApi = EasyCamApi.getInstance();
        mHandler = new ConnectorHandler(this);
        mSeq = SeqManager.getSeq();
    }
    
    public void setmStreamType(int mStreamType)
    {
        this.mStreamType = mStreamType;
    }

    /**
     * 返回连接结果.
     * @param sessionHandle
     * @param uid
     * @param notificationToken
     * @param isCharging
     * @param battery 电池电量百分比
     * @param errorCode {@link ECPeerConnector#LOGIN_RESULT_SUCCESS}
     */
    protected void onConnectResult(int sessionHandle, String uid, int notificationToken, int isCharging, int battery, int errorCode)
    {
        // 可重写
    }

    /**
     * 连接已就绪.可以使用结果了.
     * 此方法将在{@link #onConnectResult(int, String, int, int, int, int)} 之前执行, 且有可能在 {@link #onConnectCancelled(String, boolean)}之前执行.
     * @param sessionHandle
     * @param uid
     */
    protected void onPreparedConnection(int sessionHandle, String uid)
    {
        // 可重写
    }

    /**
     * 连接过程被取消.
     * @param uid
     * @param isTimeout 是否因为超时而被通知
     */
    protected void onConnectCancelled(String uid, boolean isTimeout)
    {
        // 可重写
    }

    /**
     * 登录结束.
     * @param sessionHandle 登录通道的handle
     * @param uid 对端设备的uid
     * @param errorCode {@link ECPeerConnector#LOGIN_RESULT_SUCCESS}
     * @param notificationToken
     * @param isCharging
     * @param battery
     */
    private synchronized void processConnectResult(int sessionHandle, String uid,
            int errorCode, int notificationToken, int isCharging, int battery)
    {
        // Only the first of result, cancel or timeout acts. Anything arriving after mStartConnect
        // is cleared is dropped.
        if (mStartConnect)
        {
            // The callback is unregistered before posting, so a repeated login result cannot post
            // a second CALL_RESULT_METHOD.
            removeListenMessage();
            mStartConnect = false;

            ConnectObjInfo objInfo = new ConnectObjInfo();
            objInfo.mUid = uid;
            objInfo.mNotificationToken = notificationToken;
            objInfo.mIsCharging = isCharging;
            objInfo.mBatPercent = battery;

            // The result is posted rather than called directly, so onConnectResult runs on the
            // main thread whatever thread delivered it.
            Message msg = mHandler.obtainMessage();
            msg.what = ConnectorHandler.CALL_RESULT_METHOD;
            msg.arg1 = sessionHandle;
            msg.arg2 = errorCode;
            msg.obj = objInfo;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * 连接已被取消
     * @param reason
     */
    private synchronized void processConnectCancel(String reason)
    {
        if (mStartConnect)
        {
            removeListenMessage();
            mStartConnect = false;
            // This attempt's timeout goes now, before a later start() can queue its own.
            mHandler.removeMessages(ConnectorHandler.CALL_TIMEOUT);
            // msg.obj is mUid, not the reason argument. onConnectCancelled always receives the
            // uid.
            Message msg = mHandler.obtainMessage();
            msg.what = ConnectorHandler.CALL_CANCELLED_METHOD;
            msg.obj = mUid;
            mHandler.sendMessage(msg);
        }
    }

    private void removeListenMessage()
    {
        mEasyCamApi.removeLogInResultCallback(mLoginCallback);
        mLoginCallback = null;
    }

    /**
     * 返回是否正在连接.
     * @return
     */
    public synchronized boolean isConnecting()
    {
        return mStartConnect;
    }

    /**
     * 开始连接.
     * 当在连接过程中, 将异常.
     * @param netSeq
     * @param uid
     * @param passcode 密码
     * @param bcastAddr 广播地址
     * @param timeout 超时时间(毫秒)
     * @param videoStreamType
     * @param channel 通道
     * @return {@link EasyCamApi#logIn(String, String, String, int, int, int, int, int, int)} 的返回值
     */
    public synchronized int start(int netSeq, String uid, String passcode, String bcastAddr, int timeout, int videoStreamType, int channel) throws RuntimeException
    {
        // Stores the uid before the busy check below.
        mUid = uid;
        if (mStartConnect)
        {
            throw new IllegalStateException("connecting to peer, can not start again");
        }
        mStartConnect = true;
        // The callback is keyed by mSeq and stays registered until removeListenMessage() runs.
        mEasyCamApi.addLogInResultCallback(mLoginCallback = new ECLoginResultCallback(), mSeq);
        // The fixed 30 is passed whatever timeout is. timeout only drives the local CALL_TIMEOUT
        // timer below.
        mSessionHandle = mEasyCamApi.logIn(uid, passcode, bcastAddr, mSeq, videoStreamType, channel, mStreamType, netSeq, 30);
        // A negative handle still reaches onPreparedConnection, and mStartConnect stays true. Only
        // the timeout, cancel() or setLogoutComplete() then end the attempt.
        if (mSessionHandle < 0)
        {
            removeListenMessage();
        }
        Message msg = mHandler.obtainMessage();
        msg.what = ConnectorHandler.CALL_PREPARED_METHOD;
        msg.arg1 = mSessionHandle;
        msg.obj = mUid;
        mHandler.sendMessage(msg);
        // With timeout <= 0 no timer is set, and the attempt waits for a result or cancel().
        if (timeout > 0)
        {
            msg = mHandler.obtainMessage();
            msg.what = ConnectorHandler.CALL_TIMEOUT;
            msg.obj = mUid;
            mHandler.sendMessageDelayed(msg, timeout);
        }
        return mSessionHandle;
    }
    
    // 登出成功回调
    public synchronized void setLogoutComplete()
    {
        // Only clears the flag. A pending CALL_TIMEOUT then sees mStartConnect false and does
        // nothing.
        mStartConnect = false;
    }

    /**
     * 取消连接.
     */
    public synchronized void cancel()
    {
        if (mStartConnect)
        {
            // logOut is called only for a valid handle. Resetting it to -1 keeps a later cancel()
            // from logging out the same handle twice.
            if (mSessionHandle >= 0)
            {
                int ret = mEasyCamApi.logOut(mSessionHandle);
                Log.d("LinkBell", "Terminate connect in cancel, mHandle:" + mSessionHandle + ",ret:" + ret);
                mSessionHandle = -1;
            }
            processConnectCancel(mUid);
        }
    }

    private class ECLoginResultCallback implements EasyCamApi.LoginResultCallback
    {
        @Override
        public void onLoginResult(int sessionHandle, int errorCode, int notificationToken,
                int isCharging, int battery)
        {
            Log.d(TAG, "onLoginResult, handle:" + sessionHandle + ", errorCode:" + errorCode);
            // Results for other handles under the same sequence, or after the attempt ended, are
            // ignored.
            if (sessionHandle == mSessionHandle && mStartConnect)
            {
                processConnectResult(sessionHandle, mUid, errorCode, notificationToken, isCharging, battery);
            }
        }
    }

    private class ConnectObjInfo
    {
        public String mUid;
        public int mNotificationToken;
        public int mIsCharging;
        public int mBatPercent;
    }

    private static class ConnectorHandler extends Handler
    {
        static final int CALL_PREPARED_METHOD = 1;
        static final int CALL_RESULT_METHOD = 2;
        static final int CALL_CANCELLED_METHOD = 3;
        static final int CALL_TIMEOUT = 4;

        private ECPeerConnector mConnector;

        ConnectorHandler(ECPeerConnector connector)
        {
            mConnector = connector;
        }

        @Override
        public void handleMessage(Message msg)
        {
            if (CALL_PREPARED_METHOD == msg.what)
            {
                mConnector.onPreparedConnection(msg.arg1, (String) msg.obj);
            }
            else if (CALL_RESULT_METHOD == msg.what)
            {
                // Removing the timer keeps onConnectCancelled(uid, true) from following a
                // delivered result.
                removeMessages(CALL_TIMEOUT);
                ConnectObjInfo objInfo = (ConnectObjInfo) msg.obj;
                mConnector.onConnectResult(msg.arg1, objInfo.mUid, objInfo.mNotificationToken,
                        objInfo.mIsCharging, objInfo.mBatPercent, msg.arg2);
            }
            else if (CALL_CANCELLED_METHOD == msg.what)
            {
                // Same reason as above: a cancel already reported must not be followed by a
                // timeout report.
                // A timeout queued by a start() made since then belongs to that attempt and stays.
                if (!mConnector.isConnecting())
                {
                    removeMessages(CALL_TIMEOUT);
                }
                mConnector.onConnectCancelled((String) msg.obj, false);
            }
            else if (CALL_TIMEOUT == msg.what)
            {
                // Skips if a result or cancel already cleared the flag before this delayed message
                // ran. The check and clear hold the connector's lock, as a login result's do.
                synchronized (mConnector)
                {
                    if (mConnector.mStartConnect)
                    {
                        mConnector.removeListenMessage();
                        mConnector.mStartConnect = false;
                        mConnector.onConnectCancelled((String) msg.obj, true);
                    }
                }
            }
        }
    }

    /**
     * errorCode values passed to onConnectResult as received from the login result.
     */
    public static final int LOGIN_RESULT_SUCCESS = 0;
    // Connect failed, may network unavailable.
    public static final int LOGIN_RESULT_CONNECT_FAIL = -1;
    // Auth failed, may invalid username or password.
    public static final int LOGIN_RESULT_AUTH_FAIL = -2;
    // Exceed max connection
    public static final int LOGIN_RESULT_EXCEED_MAX_CONNECTION = -3;
    // Result format error
    public static final int LOGIN_RESULT_RESULT_FORMAT_ERROR = -4;
    // Unkown
    public static final int LOGIN_RESULT_FAIL_UNKOWN = -5;
    // Time out
    public static final int LOGIN_RESULT_TIMEOUT = -6;
}
