package com.rallaria.easycamsdk;

/**
 * One command on its way to a device. The device's answer is handed to the command when it
 * implements {@link ECCommandResponse}.
 */
public class ECCommandTask {

    public interface ECCommandResponse {
        void onCommandResult(ECCommandTask cmdTask, int handle, int what, String data);

        void onCommandSendFail(ECCommandTask cmdTask, int handle, int errorCode);
    }

    private final ECCommander.ECCommand mCommand;

    ECCommandTask(ECCommander.ECCommand command) {
        mCommand = command;
    }

    void onResult(int handle, int what, String data) {
        if (mCommand instanceof ECCommandResponse) {
            ((ECCommandResponse) mCommand).onCommandResult(this, handle, what, data);
        }
    }
}
