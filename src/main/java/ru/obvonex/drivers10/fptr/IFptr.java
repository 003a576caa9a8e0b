package ru.obvonex.drivers10.fptr;

/**
 * The register's driver as the app uses it. Calls return 0 on success and -1 on failure, with
 * errorCode() (0 = none) and errorDescription() telling why.
 */
public interface IFptr {
    /** Replaces the settings with the given JSON object. */
    int setSettings(String settings);

    /** Returns the settings as a JSON object. */
    String getSettings();

    /** Stages one setting; applySingleSettings puts the staged ones into effect. */
    void setSingleSetting(String key, String value);

    String getSingleSetting(String key);

    int applySingleSettings();

    /** Opens the channel that the Port setting names. */
    int open();

    int close();

    void setParam(int param, long value);

    void setParam(int param, String value);

    void setParam(int param, byte[] value);

    long getParamInt(int param);

    String getParamString(int param);

    boolean getParamBool(int param);

    byte[] getParamByteArray(int param);

    int queryData();

    int runCommand();

    int writeDeviceSettingRaw();

    int deviceReboot();

    int writeLicense();

    int errorCode();

    String errorDescription();
}
