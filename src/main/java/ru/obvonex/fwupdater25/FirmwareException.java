/*
 * Checked exception that carries a numeric error code alongside its message, read back through
 * getErrorCode.
 */
package ru.obvonex.fwupdater25;

public class FirmwareException extends Exception {

    private int errorCode;

    public FirmwareException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

}
