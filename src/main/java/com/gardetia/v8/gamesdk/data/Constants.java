/*
 * Shared names and codes for messages between the host and plugin code: request and action name
 * strings, integer command codes, fixed SDK settings and an indexed command enum. The request and
 * action strings are not final so that setAddPackage can make them specific to one package. Any
 * code that reads them before that call gets the bare names, so it must run first. The integer
 * command codes and the CMD_INDEX values are separate numbering schemes.
 */
package com.gardetia.v8.gamesdk.data;

public class Constants {

    public static final int MIGU_SDK_SERVER_MODE = 2;
    public static final String MIGU_SDK_CHANNEL = "40296547623";
    public static final String MIGU_SDK_SOURCE = "14";

    /**
     * Not final, because setAddPackage appends the package name to this name and to most of the
     * names below.
     */
    public static String COM_GARDETIA_V8_PAYMENT_ORDER_NORMAL_REQUEST = "COM_GARDETIA_V8_PAYMENT_ORDER_NORMAL_REQUEST";
    public static String COM_GARDETIA_V8_PAYMENT_ORDER_REQUEST = "COM_GARDETIA_V8_PAYMENT_ORDER_REQUEST";
    public static String COM_GARDETIA_V8_PAYMENT_ORDER_GETQRCODE = "COM_GARDETIA_V8_PAYMENT_ORDER_GETQRCODE";
    public static String COM_GARDETIA_V8_LOGIN = "COM_GARDETIA_V8_LOGIN";
    public static String COM_GARDETIA_V8_LOGOUT = "COM_GARDETIA_V8_LOGOUT";
    /**
     * setAddPackage skips this name, so it keeps its bare value whatever package name is passed.
     */
    public static String COM_GARDETIA_V8_QUIT_HOST = "COM_GARDETIA_V8_QUIT_HOST";
    public static String COM_GARDETIA_V8_COMMAND = "COM_GARDETIA_V8_COMMAND";
    public static String COM_GARDETIA_V8_UMENG = "COM_GARDETIA_V8_UMENG";

    /**
     * Action names are suffixed by setAddPackage in the same way as the request names above.
     */
    public static String COM_GARDETIA_V8_PAYMENT_ORDER_ACTION = "COM_GARDETIA_V8_PAYMENT_ORDER_ACTION";
    public static String COM_GARDETIA_V8_PAYMENT_QRCODE_ACTION = "COM_GARDETIA_V8_PAYMENT_QRCODE_ACTION";
    public static String COM_GARDETIA_V8_LOGIN_ACTION = "COM_GARDETIA_V8_LOGIN_ACTION";
    public static String COM_GARDETIA_V8_COMMAND_ACTION = "COM_GARDETIA_V8_COMMAND_ACTION";
    public static String COM_GARDETIA_V8_UMENG_ACTION = "COM_GARDETIA_V8_UMENG_ACTION";

    /**
     * Command codes run from 1 to 6 without gaps; each is unrelated to the CMD_INDEX values.
     */
    public static final int COMMAND_PAYMENT_ORDER = 1;
    public static final int COMMAND_LOGIN = 2;
    public static final int COMMAND_LOGOUT = 3;
    public static final int COMMAND_QUIT_HOST = 4;
    public static final int COMMAND_CUSTOM = 5;
    public static final int COMMAND_UMENG = 6;

    /**
     * Records that the names have been suffixed, so a second suffix is never added.
     */
    private static boolean isAddPackage = false;

    /**
     * Appends the package name, with no separator, to every request and action name except
     * COM_GARDETIA_V8_QUIT_HOST. For example, "COM_GARDETIA_V8_LOGIN" plus "a.b" gives
     * "COM_GARDETIA_V8_LOGINa.b". Only the first call takes effect and later names are ignored.
     */
    public static void setAddPackage(String strPkgName) {
        // The first check skips the lock once setup is done.
        if (!isAddPackage) {
            synchronized (Constants.class) {
                // Checked again under the class lock so that two threads that both passed the
                // first check do not each append the name.
                if (!isAddPackage) {
                    COM_GARDETIA_V8_PAYMENT_ORDER_NORMAL_REQUEST += strPkgName;
                    COM_GARDETIA_V8_PAYMENT_ORDER_REQUEST += strPkgName;
                    COM_GARDETIA_V8_PAYMENT_ORDER_GETQRCODE += strPkgName;
                    COM_GARDETIA_V8_LOGIN += strPkgName;
                    COM_GARDETIA_V8_LOGOUT += strPkgName;
                    COM_GARDETIA_V8_COMMAND += strPkgName;
                    COM_GARDETIA_V8_UMENG += strPkgName;

                    COM_GARDETIA_V8_PAYMENT_ORDER_ACTION += strPkgName;
                    COM_GARDETIA_V8_PAYMENT_QRCODE_ACTION += strPkgName;
                    COM_GARDETIA_V8_LOGIN_ACTION += strPkgName;
                    COM_GARDETIA_V8_COMMAND_ACTION += strPkgName;
                    COM_GARDETIA_V8_UMENG_ACTION += strPkgName;

                    // Set only after every name has been updated, so a later caller cannot skip
                    // the lock while the names are still being changed.
                    isAddPackage = true;
                }
            }
        }
    }

    /**
     * Each constant carries a fixed index that getIndex returns. The indexes are 0 to 2 for the
     * commands, with CMD_MAX set apart at 255.
     */
    public static enum CMD_INDEX {

        CMD_QUIT_HOST(0),
        CMD_JSON_DATA(1),
        CMD_GOTO_COOCAA_MALL(2),
        CMD_MAX(255);

        private int index;

        CMD_INDEX(int index) {
            this.index = index;
        }

        public int getIndex() {
            return this.index;
        }
    }
}
