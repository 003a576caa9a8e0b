/*
 * Resolves the driver's working paths under the app's external files directory, creating the home,
 * tables and logs folders on each call and returning them with a trailing separator.
 */
package ru.obvonex.drivers10.fptr.utils;

import android.content.Context;

import java.io.File;

class PathHelpers {

    public static String homeDirectory(Context context) {
        File file = context.getExternalFilesDir("drivers10");
        // mkdirs runs on every call, and its false result, as when the folder already exists, is
        // ignored.
        file.mkdirs();
        return file.getAbsolutePath() + File.separator;
    }

    public static String tablesDirectory(Context context) {
        File tablesDir = new File(homeDirectory(context), "tables");
        tablesDir.mkdirs();
        return tablesDir.getAbsolutePath() + File.separator;
    }

    public static String logsDirectory(Context context) {
        File logsDir = new File(homeDirectory(context), "logs");
        logsDir.mkdirs();
        return logsDir.getAbsolutePath() + File.separator;
    }

    public static String configFile(Context context) {
        return homeDirectory(context) + "/fptr10_log.properties";
    }

    public static String nativeLibraryPath(Context context) {
        return context.getApplicationInfo().nativeLibraryDir;
    }

}
