package com.rallaria.easycamsdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends commands to devices over a logged-in handle. {@link #send} returns the command's session
 * number, or a negative value when it could not be sent; the device's answer comes back through
 * {@link EasyCamApi.CommandResultCallback} and goes to the command that is waiting for it.
 */
public class ECCommander implements EasyCamApi.CommandResultCallback {

    public interface ECCommand {
        int getHandle();

        String getMessage();
    }

    private static ECCommander sInstance;
    private final Map<Integer, ECCommandTask> mPending = new HashMap<>();

    public static synchronized ECCommander getInstance() {
        if (sInstance == null) {
            sInstance = new ECCommander();
            EasyCamApi.getInstance().setCommandResultCallback(sInstance);
        }
        return sInstance;
    }

    public int send(ECCommand command) {
        int seq = SeqManager.getSeq();
        ECCommandTask task = new ECCommandTask(command);
        synchronized (mPending) {
            mPending.put(seq, task);
        }
        int ret = EasyCamApi.getInstance().sendCommand(command.getHandle(), seq, command.getMessage());
        if (ret < 0) {
            synchronized (mPending) {
                mPending.remove(seq);
            }
            return ret;
        }
        return seq;
    }

    /** Forgets every command still waiting, so that no answer reaches them later. */
    public void dropAllCommand() {
        synchronized (mPending) {
            mPending.clear();
        }
    }

    @Override
    public void onCommandResult(int handle, int seq, int what, String data) {
        ECCommandTask task;
        synchronized (mPending) {
            task = mPending.remove(seq);
        }
        if (task != null) {
            task.onResult(handle, what, data);
        }
    }
}
