/*
 * Keeps one lazily built driver for the whole app and persists its settings in the private
 * "device_settings" preferences. initDriver, reached from onCreate and getDriver, creates the
 * driver once, restores saved settings and sets OfdChannel to "0".
 */
package ru.obvonex.fwupdater25;

import android.app.Application;
import android.content.SharedPreferences;

import ru.obvonex.drivers10.fptr.Fptr;
import ru.obvonex.drivers10.fptr.IFptr;

public class CustomApplication extends Application {

    private IFptr driver;

    void initDriver() {
        if (driver == null) {
            driver = new Fptr(this);
            // восстанавливаем настройки из SharedPreferences
            String settings = getSharedPreferences("device_settings", MODE_PRIVATE).getString("settings", null);
            if (settings != null) {
                driver.setSettings(settings);
            }
            // Set after the restore and applied at once, so it is the last value written for this
            // key.
            driver.setSingleSetting("OfdChannel", "0");
            driver.applySingleSettings();
        }
    }

    public void saveSettings(String settings) {
        getDriver().setSettings(settings);
        SharedPreferences.Editor editor = getSharedPreferences("device_settings", MODE_PRIVATE).edit();
        if (settings != null) {
            // Stores the driver's own settings string rather than the argument; null input is
            // passed to the driver but not saved.
            settings = driver.getSettings();
            editor.putString("settings", settings);
            editor.commit();
        }
    }

    public IFptr getDriver() {
        initDriver();
        return driver;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initDriver();
    }
}
