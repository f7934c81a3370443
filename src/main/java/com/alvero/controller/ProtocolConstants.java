/*
 * Collects shared strings and integer codes for the controller's protocol: user-facing failure
 * messages, a success status, numbered error codes, command names and the OK reply.
 */
package com.alvero.controller;

import org.jetbrains.annotations.NotNull;

public final class ProtocolConstants {
    @NotNull
    public static final String PLUGIN_INCOMPATIBLE_MESSAGE =
            "Communication with the plugin failed.\n" +
                    "Possible reason: the plugin is incompatible with the current version of the profiler.\n" +
                    "Re-run IDE integration wizard from the profiler Welcome screen to ensure the latest plugin is installed.";

    @NotNull
    public static final String INVALID_RESPONSE_MESSAGE = "Communication failed.\n" + "The response contains incorrect data.";

    /**
     * Success is 0, distinct from every numbered error code below.
     */
    public static final int STATUS_SUCCESS = 0;
    public static final int ERROR_CODE_30000 = 30000;
    public static final int ERROR_CODE_30001 = 30001;
    public static final int ERROR_CODE_31002 = 31002;
    public static final int ERROR_CODE_31001 = 31001;
    public static final int ERROR_CODE_33000 = 33000;
    public static final int ERROR_CODE_33001 = 33001;
    public static final int ERROR_CODE_34000 = 34000;
    public static final int ERROR_CODE_34001 = 34001;

    public static final String COMMAND_SET_IDE_PROJECT_NAME = "set_ide_project_name";
    public static final String COMMAND_SET_JVM_VERSION_NUMBER = "set_jvm_version_number";
    public static final String RESPONSE_OK = "OK";
}
