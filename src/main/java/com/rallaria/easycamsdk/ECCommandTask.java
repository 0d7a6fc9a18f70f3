package com.rallaria.easycamsdk;

/**
 * One command on its way to a device: the command, the handle it goes over and its sequence number.
 * The device's answer is handed to the command when it implements {@link ECCommandResponse}.
 */
public class ECCommandTask {

    public interface ECCommandResponse {
        void onCommandResult(ECCommandTask cmdTask, int handle, int what, String data);

        void onCommandSendFail(ECCommandTask cmdTask, int handle, int errorCode);
    }

    private final ECCommander.ECCommand mCommand;
    private final int mSeq;

    ECCommandTask(ECCommander.ECCommand command, int seq) {
        mCommand = command;
        mSeq = seq;
    }

    public ECCommander.ECCommand getCommand() {
        return mCommand;
    }

    public int getSeq() {
        return mSeq;
    }

    void onResult(int handle, int what, String data) {
        if (mCommand instanceof ECCommandResponse) {
            ((ECCommandResponse) mCommand).onCommandResult(this, handle, what, data);
        }
    }

    void onSendFail(int handle, int errorCode) {
        if (mCommand instanceof ECCommandResponse) {
            ((ECCommandResponse) mCommand).onCommandSendFail(this, handle, errorCode);
        }
    }
}
