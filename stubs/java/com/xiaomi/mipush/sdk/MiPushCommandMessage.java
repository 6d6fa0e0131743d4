/*
 * Stand-in for the unserved Xiaomi MiPush SDK (com.xiaomi.mipush.sdk): only the members this app
 * calls. The result of a command such as "register": result code 0 is success, and a registration
 * carries the registration id as its first argument.
 */
package com.xiaomi.mipush.sdk;

import java.util.ArrayList;
import java.util.List;

public class MiPushCommandMessage {

    static final String COMMAND_REGISTER = "register";

    private final String command;
    private final long resultCode;
    private final ArrayList<String> commandArguments;

    MiPushCommandMessage(String command, long resultCode, ArrayList<String> commandArguments) {
        this.command = command;
        this.resultCode = resultCode;
        this.commandArguments = commandArguments;
    }

    public String getCommand() {
        return command;
    }

    public long getResultCode() {
        return resultCode;
    }

    public List<String> getCommandArguments() {
        return commandArguments;
    }
}
