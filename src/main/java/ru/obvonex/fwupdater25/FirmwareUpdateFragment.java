/*
 * Updates a fiscal device's firmware on a background task and reports progress and the outcome to
 * whatever listener is attached. The task opens the driver and refuses to run with a shift open.
 * It then picks a license key, enters lock mode and optionally snapshots the device tables into
 * tableData. It then sends the firmware in numbered blocks, reboots and waits, restores the
 * tables, writes the key and leaves lock mode. Progress, statusMessage and error live in the
 * fragment, so a newly attached screen can rebuild its state from the getters.
 */
package ru.obvonex.fwupdater25;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.obvonex.drivers10.fptr.IFptr;

public class FirmwareUpdateFragment extends UpdateFragment {
    /**
     * Created and started in onCreate; isTaskRunning reads its status.
     */
    private FirmwareUpdateTask task;
    /**
     * Filled from the device during the update and read by shouldSkipTable, so it is only
     * meaningful after the connection step.
     */
    private long deviceModel = 0;
    /**
     * Holds every table field read before flashing as JSON objects with keys t, r, f and v (Base64
     * value); writeTables replays them after the reboot.
     */
    private JSONArray tableData = new JSONArray();
    /**
     * When true, tables are read before and written after flashing, and totalSteps adds 60 steps
     * for that.
     */
    private boolean transferSetting = true;
    private boolean transferCounters = true;
    /**
     * Path of a license file; when non-empty it takes priority over customLicenseText and the
     * bundled license resource.
     */
    private String customLicenseFile = "";
    private String customLicenseText = "";
    /**
     * Replaced at the start of doInBackground with the split firmware image; totalSteps and the
     * write loop both depend on its size.
     */
    private ArrayList<byte[]> firmwareBlocks = new ArrayList<byte[]>();
    /**
     * Percentage from 0 to 100 computed by toPercent, kept here so a new screen can show it.
     */
    private int progress = 0;
    private String statusMessage = "";
    /**
     * Cleared in onPreExecute and set only by the catch in doInBackground; onPostExecute reads it
     * to choose between onError and onFinished.
     */
    private Exception error = null;

    public int getProgress() {
        return progress;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    /** Why the last update failed, or null while it runs and after it has succeeded. */
    public Exception getError() {
        return error;
    }

    public boolean isTaskRunning() {
        // Depends on onCreate having created the task first.
        return task.getStatus() == AsyncTask.Status.RUNNING;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The task starts as soon as the fragment is created, so arguments must already be set by
        // then for the transfer and license options to apply.
        task = new FirmwareUpdateTask();
        task.execute();
    }

    @Override
    public void setArguments(Bundle args) {
        // A missing key falls back to true for both transfer flags and to an empty string for both
        // license options, which selects the bundled license resource.
        if (args != null) {
            transferSetting = args.getBoolean("EXTRA_TRANSFER_SETTING", true);
            transferCounters = args.getBoolean("EXTRA_TRANSFER_COUNTERS", true);
            customLicenseFile = args.getString("EXTRA_CUSTOM_LICENSE_FILE", "");
            customLicenseText = args.getString("EXTRA_CUSTOM_LICENSE_TEXT", "");
        }
    }

    /**
     * Does all device I/O in doInBackground. Its helpers send raw driver commands and throw
     * FirmwareException, which carries the driver error code or a built status message.
     */
    class FirmwareUpdateTask
            extends AsyncTask<String, Integer, Integer> {
        /**
         * The application holds the one shared driver. It is taken while the fragment is
         * attached, so the task goes on while no activity is.
         */
        private final CustomApplication application = (CustomApplication) getActivity().getApplication();

        int totalSteps() {
            // One step per firmware block plus one for the reboot; for example 100 blocks with
            // table transfer gives 100 + 1 + 60 = 161 steps.
            int steps = firmwareBlocks.size() + 1; // + Перезагрузка
            if (transferSetting) {
                steps += 60; // + чтение и запись таблиц
            }

            return steps;
        }

        int toPercent(int step) {
            // Truncates toward zero; with 161 total steps, step 131 gives 131 / 161 * 100 = 81.36,
            // reported as 81.
            return (int) ((double) step / totalSteps() * 100.0);
        }

        /**
         * Runs on the background thread, so the listener is called directly and not through
         * publishProgress, and only while one is attached. A new screen rebuilds from progress
         * and statusMessage.
         */
        void reportProgress(final int step, final String message) {
            statusMessage = message;
            progress = toPercent(step);
            UpdateListener listener = getListener();
            if (listener != null) {
                listener.onStatus(progress, statusMessage);
            }
        }

        IFptr getDriver() {
            return application.getDriver();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            error = null;
            getListener().onStarted();
        }

        protected Integer doInBackground(String... params) {
            try {
                // The whole image is read and split before the device is touched, so a bad
                // resource fails before any connection is made.
                final InputStream fw = application.getResources().openRawResource(R.raw.firmware);
                byte[] fwData = readStream(fw);
                firmwareBlocks = splitFirmwareBlocks(fwData);
                fw.close();

                // Подключение
                reportProgress(0, "Подключение к ККТ...");

                // If the first open fails, the baud rate is forced to 4800 and the open is retried
                // once; checkError throws only if the driver then reports a nonzero error code.
                if (getDriver().open() < 0) {
                    // Повторная попытка на скорости 4800 бод
                    getDriver().setSingleSetting("BaudRate", "4800");
                    getDriver().applySingleSettings();

                    if (getDriver().open() < 0) {
                        checkError();
                    }
                }

                // Проверим режим смены
                getDriver().setParam(65587, 0L);
                // Reads the value that is tested on the next line before anything is written.
                if (getDriver().queryData() < 0) {
                    checkError();
                }

                // A nonzero value aborts the update before lock mode, so nothing on the device has
                // changed yet.
                if (getDriver().getParamInt(65592) != 0L) {
                    throw new Exception("Смена открыта. Закройте смену для продолжения работы.");
                }

                // Needed by shouldSkipTable; the serial read next selects the key from a license
                // list.
                deviceModel = getDriver().getParamInt(65544);
                String serial = getDriver().getParamString(65559);

                String licenseKey;
                // Key sources are tried in order: license file, then literal text, then the
                // bundled license list. Both list lookups match on the device serial, and a null
                // result means no key exists for that serial.
                if (!customLicenseFile.isEmpty()) {
                    licenseKey = DeviceLicenseParser.getLicenseText(serial, new FileInputStream(customLicenseFile));
                    if (licenseKey == null) {
                        throw new Exception("Ключ защиты не установлен. Сгенерировать ключ можно в Личном кабинете Портала лицензий по адресу https://license-portal.example/");
                    }

                    // Only a key from the custom file has its length checked; sixteen characters
                    // fill the eight BCD bytes built below exactly.
                    if (licenseKey.length() != 16) {
                        throw new Exception("Ключ защиты не корректен. Сгенерировать ключ можно в Личном кабинете Портала лицензий по адресу https://license-portal.example/");
                    }
                } else if (!customLicenseText.isEmpty()) {
                    // Used as given, with no length check; only the BigInteger parse below checks
                    // its digits.
                    licenseKey = customLicenseText;
                } else {
                    licenseKey = DeviceLicenseParser.getLicenseText(serial, application.getResources().openRawResource(R.raw.licenses));
                    if (licenseKey == null) {
                        throw new Exception("Ключ защиты не установлен. Сгенерировать ключ можно в Личном кабинете Портала лицензий по адресу https://license-portal.example/");
                    }
                }

                // A non-numeric key throws NumberFormatException here, before the device is locked
                // or written, and the outer catch reports it as a failure.
                BigInteger keyNumber = new BigInteger(licenseKey);

                // Every later block, table and key command runs inside lock mode, and exitLockMode
                // is called only after the key is written.
                enterLockMode();

                // Step 0 was the connection report; table reading then uses steps 1 to 31 and
                // advances step by 30, before the firmware blocks continue from there.
                int step = 1;

                if (transferSetting) {
                    reportProgress(step, "Считываем таблицы...");
                    readTables(step);
                    step += 30;
                }

                reportProgress(step, "Записываем прошивку...");

                // Tells the device how many blocks follow; the count is sent as two little-endian
                // bytes.
                beginFirmwareWrite(firmwareBlocks.size());

                // The next block is the writeBlock result, because sended stores that result minus
                // one and the update adds it back. Normally block 4 returns 5 and the loop moves
                // to 5. If the device asks for block 2 instead, writeBlock returns 2 and the loop
                // resends from 2.
                for (short block = 0, sended = 0; block < firmwareBlocks.size(); block = (short) (sended + 1)) {
                    reportProgress(step + block, String.format("Блок %d/%d", block, firmwareBlocks.size()));
                    sended = (short) (writeBlock(block, firmwareBlocks.get(block)) - 1);
                }

                // Runs only after the loop has passed the last index, and any status error it
                // reports ends the update before the reboot.
                endFirmwareWrite();

                step += firmwareBlocks.size();

                // The reboot takes the single extra step counted by totalSteps.
                reportProgress(step, "Перезагружаемся...");

                // Перезагрузка
                waitForReboot();

                // Tables are restored only after the device is back up; writeTables reports one
                // step per table starting after this step.
                if (transferSetting) {
                    reportProgress(step, "Записываем таблицы...");
                    writeTables(step);
                }

                // Ключ защиты в двоично-десятичном виде (8 байт)
                byte[] keyBcd = new byte[8];
                for (int i = 7; i >= 0; i--) {
                    // Packs the key as BCD, two decimal digits per byte with the most significant
                    // pair in byte 0. For example, "1234567890123456" becomes 12 34 56 78 90 12 34
                    // 56. Digits beyond the sixteenth are dropped.
                    keyBcd[i] = (byte) (keyNumber.mod(BigInteger.TEN.pow(2)).divide(BigInteger.TEN).intValue() << 4);
                    keyBcd[i] |= keyNumber.mod(BigInteger.TEN.pow(2)).mod(BigInteger.TEN).intValue();
                    keyNumber = keyNumber.divide(BigInteger.TEN.pow(2));
                }

                // Uses the same four parameters as writeTables, so the key goes in as the value of
                // table 10, row 10, field 1.
                getDriver().setParam(65618, 10L);
                getDriver().setParam(65619, 10L);
                getDriver().setParam(65620, 1L);
                getDriver().setParam(65621, keyBcd);
                if (getDriver().writeDeviceSettingRaw() < 0) {
                    checkError();
                }

                // Leaving lock mode comes last, after all tables and the key have been written.
                exitLockMode();

                // Ожидаем готовности ККТ
                try {
                    // An interrupted sleep is only logged and the polling continues.
                    Thread.sleep(5000);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // Polls every 3 s until queryData succeeds; past the limit its error ends the update.
                final long readyLimit = SystemClock.elapsedRealtime() + 30000 * 14;
                do {
                    getDriver().setParam(65587, 41L);
                    if (getDriver().queryData() < 0) {
                        // The limit is 30000 * 14 = 420000 ms, about seven minutes. A failing
                        // query before the limit only waits and retries.
                        if (SystemClock.elapsedRealtime() > readyLimit) {
                            checkError();
                        }
                        try {
                            Thread.sleep(3000);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    } else {
                        break;
                    }
                } while (true);

                // Closed on success here, and on failure in the catch below, so the shared driver
                // is released on both paths.
                getDriver().close();
            } catch (Exception e) {
                // Any failure, whether from the driver, license parsing, JSON or file access, ends
                // the update here. It is stored in error for onPostExecute and getError rather
                // than rethrown.
                e.printStackTrace();
                getDriver().close();
                error = e;
            }

            // The return value is not used; success or failure is carried only by the error field.
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // With no screen attached, the next one shows the result from getError.
            UpdateListener listener = getListener();
            if (listener == null) {
                return;
            }
            if (error != null) {
                listener.onError(error);
            } else {
                listener.onFinished();
            }
        }

        /**
         * Copies the stream in 1 KB reads until end of stream and does not close it; the caller
         * closes it.
         */
        private byte[] readStream(InputStream is) throws IOException {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int r;
            for (; ; ) {
                r = is.read(buf, 0, buf.length);
                if (r == -1) {
                    break;
                }
                bo.write(buf, 0, r);
            }
            bo.flush();
            return bo.toByteArray();
        }

        /**
         * Cuts the image into blocks measured by encoded size, where 0xFE and 0xFD count as two
         * bytes. A byte is added while the running count is still within maxLength before it is
         * added. So 500 plain bytes give blocks of 236, 236 and 28 bytes, and empty data gives an
         * empty list.
         */
        ArrayList<byte[]> splitFirmwareBlocks(byte[] data) {
            int maxLength = 235;
            int offset = 0;
            int dataLength = data.length;
            ArrayList<byte[]> blocks = new ArrayList<byte[]>();

            while (true) {
                // Число байт данных в блоке
                int length = 0;
                // Длина блока с учетом того, что 0xFE и 0xFD занимают по два байта
                int encodedLength = 0;

                while (true) {
                    int end = offset + length;
                    // At the end of the data, the pending bytes become the last block, and an
                    // empty tail adds nothing.
                    if (end >= dataLength) {
                        if (length > 0) {
                            blocks.add(Arrays.copyOfRange(data, offset, end));
                        }
                        return blocks;
                    }

                    // A two-byte character is taken only if the count is at most 234 before adding
                    // it, so it is not split across blocks.
                    if ((data[end] & 0xFF) == 0xFE || (data[end] & 0xFF) == 0xFD) {
                        if (encodedLength <= maxLength - 1) {
                            encodedLength += 2;
                            length++;
                            continue;
                        }
                    } else if (encodedLength <= maxLength) {
                        encodedLength++;
                        length++;
                        continue;
                    }

                    // The byte that did not fit starts the next block, because offset moves to end
                    // and the inner loop restarts with zero counts.
                    blocks.add(Arrays.copyOfRange(data, offset, end));
                    offset = end;
                    break;
                }
            }
        }

        /**
         * With dumpError set, a failed runCommand throws whenever the driver error code is
         * nonzero, so callers get a reply only if no error was raised.
         */
        byte[] sendCommand(byte[] request) throws FirmwareException {
            return transceive(request, true);
        }

        /**
         * Puts the raw request into the driver, runs it and returns the raw reply, even after a
         * failure when dumpError is false. Callers then check errorCode and the reply bytes
         * themselves.
         */
        byte[] transceive(byte[] request, boolean dumpError) throws FirmwareException {
            getDriver().setParam(65557, request);
            if (getDriver().runCommand() < 0 && dumpError) {
                checkError();
            }

            return getDriver().getParamByteArray(65558);
        }

        /**
         * Returns normally when the error code is 0, so a failed call that leaves no error code
         * does not stop the caller.
         */
        void checkError() throws FirmwareException {
            int err = getDriver().errorCode();
            if (err != 0) {
                throw new FirmwareException(err, getDriver().errorDescription());
            }
        }

        /**
         * Sends a cancel command first and then the lock request, both without throwing. A failure
         * is decoded only when the reply carries a status marker.
         */
        void enterLockMode() throws FirmwareException {
            // Отменить команду
            transceive(new byte[]{(byte) 0x48}, false);

            // Войти в режим блокировки
            byte[] status = transceive(new byte[]{(byte) 0xEC, (byte) 0x01}, false);
            if (getDriver().errorCode() != 0) {
                // A reply shorter than three bytes, or without 0xEE at index 1, is reported as the
                // plain driver error; otherwise the detailed status is queried with
                // readStatusCode.
                if (status.length < 3 || status[1] != (byte) 0xEE) {
                    checkError();
                } else {
                    int statusCode = readStatusCode(null);

                    // Bit 0x08 is accepted and the update goes on; any other status throws, with a
                    // line added for each of the bits 0x01, 0x04 and 0x80.
                    if ((statusCode & 0x08) != 0) {
                        // Уже заблокирован - это нарушение, но продолжим работу
                    } else {
                        // Иная ошибка
                        StringBuilder s = new StringBuilder(String.format("Не удалось войти в режим блокировки [%02X]", statusCode));

                        if ((statusCode & 0x01) != 0) {
                            s.append("\n- некорректный режим");
                        }

                        if ((statusCode & 0x04) != 0) {
                            s.append("\n- буфер команд не пуст");
                        }

                        if ((statusCode & 0x80) != 0) {
                            s.append("\n- неверный формат");
                        }

                        throw new FirmwareException(getDriver().errorCode(), s.toString());
                    }
                }
            }
        }

        /**
         * Mirrors enterLockMode: a status with bit 0x08 is accepted, and other statuses throw with
         * lines for bits 0x01 and 0x80.
         */
        void exitLockMode() throws FirmwareException {
            // Выйти из режима блокировки
            byte[] status = transceive(new byte[]{(byte) 0xEC, (byte) 0x02}, false);
            if (getDriver().errorCode() != 0) {
                if (status.length < 3 || status[1] != (byte) 0xEE) {
                    checkError();
                } else {
                    int statusCode = readStatusCode(null);

                    if ((statusCode & 0x08) != 0) {
                        // Не заблокирован - это нарушение, но продолжим работу
                    } else {
                        // Иная ошибка
                        StringBuilder s = new StringBuilder(String.format("Не удалось выйти из режима блокировки [%02X]", statusCode));

                        if ((statusCode & 0x01) != 0) {
                            s.append("\n- некорректный режим");
                        }

                        if ((statusCode & 0x80) != 0) {
                            s.append("\n- неверный формат");
                        }

                        throw new FirmwareException(getDriver().errorCode(), s.toString());
                    }
                }
            }
        }

        /**
         * Sends the reboot and sleeps 5 s. It then calls checkConnection every 5 s until one
         * succeeds or the limit passes. On success it sleeps another 5 s before returning.
         */
        void waitForReboot() throws FirmwareException {
            // Перезагрузка
            if (getDriver().deviceReboot() != 0) {
                checkError();
            }

            try {
                Thread.sleep(5000);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Ожидание
            final long timeToWait = 30000 * 14;
            // 420000 ms from now; an exception caught after this point is rethrown instead of
            // retried.
            final long timeLimit = SystemClock.elapsedRealtime() + timeToWait;

            while (SystemClock.elapsedRealtime() <= timeLimit) {
                try {
                    // Any FirmwareException, including a driver error raised by sendCommand,
                    // counts as "not ready yet" until the time limit, and then ends the update.
                    checkConnection();
                } catch (FirmwareException e) {
                    // Не готово
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    if (SystemClock.elapsedRealtime() > timeLimit) {
                        throw e;
                    }

                    continue;
                }

                // Готово
                break;
            }

            // Gives the device extra time after the first successful connection check, before
            // tables are written.
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Because sendCommand throws when runCommand fails with a nonzero error code, the status
         * branch here runs only when runCommand did not report failure but the driver still holds
         * a nonzero error code.
         */
        void checkConnection() throws FirmwareException {
            byte[] status = sendCommand(new byte[]{(byte) 0xEC, (byte) 0x00});
            if (getDriver().errorCode() != 0) {
                if (status.length < 3 || status[1] != (byte) 0xEE) {
                    checkError();
                } else {
                    int statusCode = readStatusCode(null);

                    // Иная ошибка
                    StringBuilder s = new StringBuilder(String.format("Не удалось проверить связь [%02X]", statusCode));

                    if ((statusCode & 0x01) != 0) {
                        s.append("\n- некорректный режим");
                    }

                    if ((statusCode & 0x80) != 0) {
                        s.append("\n- неверный формат");
                    }

                    throw new FirmwareException(getDriver().errorCode(), s.toString());
                }
            }
        }

        /**
         * The count is truncated to a short and sent little-endian; for example 300 blocks is sent
         * as 2C 01.
         */
        void beginFirmwareWrite(int blocks) throws FirmwareException {
            byte[] lo = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) blocks).array();
            byte[] status = transceive(new byte[]{(byte) 0xEC, (byte) 0x03, lo[0], lo[1]}, false);
            if (getDriver().errorCode() != 0) {
                if (status.length < 3 || status[1] != (byte) 0xEE) {
                    checkError();
                } else {
                    int statusCode = readStatusCode(null);

                    // Иная ошибка
                    StringBuilder s = new StringBuilder(String.format("Не удалось начать запись прошивки [%02X]", statusCode));

                    if ((statusCode & 0x01) != 0) {
                        s.append("\n- некорректный режим");
                    }

                    if ((statusCode & 0x80) != 0) {
                        s.append("\n- неверный формат");
                    }

                    throw new FirmwareException(getDriver().errorCode(), s.toString());
                }
            }
        }

        /**
         * Uses sendCommand, so most driver failures throw before the status decoding. Bits 0x01,
         * 0x10, 0x20 and 0x80 each add a line to the message.
         */
        void endFirmwareWrite() throws FirmwareException {
            byte[] status = sendCommand(new byte[]{(byte) 0xEC, (byte) 0x05});
            if (getDriver().errorCode() != 0) {
                if (status.length < 3 || status[1] != (byte) 0xEE) {
                    checkError();
                } else {
                    int statusCode = readStatusCode(null);

                    // Иная ошибка
                    StringBuilder s = new StringBuilder(String.format("Не удалось закончить запись прошивки [%02X]", statusCode));

                    if ((statusCode & 0x01) != 0) {
                        s.append("\n- некорректный режим");
                    }

                    if ((statusCode & 0x10) != 0) {
                        s.append("\n- ошибка ККТ");
                    }

                    if ((statusCode & 0x20) != 0) {
                        s.append("\n- конфигурация не прошла проверку");
                    }

                    if ((statusCode & 0x80) != 0) {
                        s.append("\n- неверный формат");
                    }

                    throw new FirmwareException(getDriver().errorCode(), s.toString());
                }
            }
        }

        /**
         * Sends a status query and reads a big-endian short from reply bytes 4 and 5. When buf is
         * given, it fills all of buf from reply byte 6 onward, and writeBlock uses this to get the
         * expected block number.
         */
        int readStatusCode(byte[] buf) throws FirmwareException {
            byte[] status = sendCommand(new byte[]{(byte) 0x91, (byte) 0x37, 0, 0});
            // getShort is signed, so a value with bit 15 set becomes a negative int; the bit tests
            // used by callers still see the same low bits.
            int statusCode = ByteBuffer.wrap(status, 4, 2).order(ByteOrder.BIG_ENDIAN).getShort();

            if (buf != null) {
                System.arraycopy(status, 6, buf, 0, buf.length);
            }

            return statusCode;
        }

        /**
         * Replays the saved fields in the order they were read, and each field is written
         * separately through writeDeviceSettingRaw.
         */
        void writeTables(int step) throws JSONException {
            long currentTable = 0;

            for (int i = 0; i < tableData.length(); i++) {
                JSONObject obj = tableData.getJSONObject(i);
                long table = obj.getInt("t");
                long row = obj.getInt("r");
                long field = obj.getInt("f");
                byte[] value = Base64.decode(obj.getString("v"), Base64.DEFAULT);

                // currentTable starts at 0 and tables are numbered from 1, so the first entry
                // always reports a step. With the 28 tables that can hold fields, step advances by
                // at most 28.
                if (table != currentTable) {
                    currentTable = table;
                    reportProgress(++step, String.format("Запись таблицы %d...", table));
                }

                getDriver().setParam(65618, table);
                getDriver().setParam(65619, row);
                getDriver().setParam(65620, field);
                getDriver().setParam(65621, value);
                getDriver().writeDeviceSettingRaw();
            }
        }

        /**
         * Builds the request EC 04, then the block number little-endian, then the data bytes. It
         * returns the next block to send: block + 1 normally, or the number the device asks for
         * when status bit 0x20 is set.
         */
        short writeBlock(short block, byte[] data) throws FirmwareException {
            // For example block 5 becomes 05 00, and block 300 becomes 2C 01.
            byte[] bn = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(block).array();
            byte[] request = new byte[4 + data.length];
            System.arraycopy(new byte[]{(byte) 0xEC, (byte) 0x04}, 0, request, 0, 2);
            System.arraycopy(bn, 0, request, 2, 2);
            System.arraycopy(data, 0, request, 4, data.length);
            byte[] status = transceive(request, false);
            if (getDriver().errorCode() != 0) {
                // A reply with 0xEE at index 1 carries a device status; any other failure is
                // reported as the driver error.
                if (status.length < 3 || status[1] != (byte) 0xEE) {
                    checkError();
                } else {
                    byte[] expectedBlock = new byte[2];
                    int statusCode = readStatusCode(expectedBlock);

                    // Иная ошибка
                    StringBuilder s = new StringBuilder(String.format("Не удалось записать блок прошивки [%02X]", statusCode));

                    if ((statusCode & 0x01) != 0) {
                        s.append("\n- некорректный режим");
                    }

                    // ККТ ожидает другой блок - продолжаем с него
                    if ((statusCode & 0x20) != 0) {
                        // The expected number comes from status bytes 6 and 7, read big-endian,
                        // unlike the little-endian number in the request.
                        return ByteBuffer.wrap(expectedBlock).order(ByteOrder.BIG_ENDIAN).getShort();
                    }

                    if ((statusCode & 0x80) != 0) {
                        s.append("\n- неверный формат");
                    }

                    throw new FirmwareException(getDriver().errorCode(), s.toString());
                }
            }

            // Reached when no driver error is set, so the loop moves to the next index.
            return (short) (block + 1);
        }

        /**
         * Table 15 is skipped on every model except 72, and tables 20 and 21 are always skipped.
         */
        boolean shouldSkipTable(int table) {
            // Таблица 15 читается только для модели 72
            if (table == 15 && deviceModel != 72) {
                return true;
            }

            // Таблицы 20 и 21 не читаем
            if (table == 20 || table == 21) {
                return true;
            }

            return false;
        }

        /**
         * Reads tables 1 to 30 field by field and appends each to tableData. Specific device error
         * codes end a row or a table; any other error ends the whole read.
         */
        void readTables(int step) throws JSONException, FirmwareException {
            for (int table = 1; table <= 30; table++) {
                // Progress is reported before the skip check, so skipped tables still use their
                // step and the 30 steps stay aligned.
                reportProgress(step + table, String.format("Чтение таблицы %d...", table));

                // Пропускаем
                if (shouldSkipTable(table)) {
                    continue;
                }

                // The row is sent as two bytes, high byte first, after the table byte and before
                // the field byte.
                for (int row = 1; row <= 255 * 255; row++) {
                    for (int field = 1; field <= 255; field++) {
                        byte[] reply;
                        try {
                            // Считываем поле
                            reply = sendCommand(new byte[]{(byte) 0xEC, (byte) 0x07, (byte) table, (byte) ((row >> 8) & 0xFF), (byte) (row & 0xFF), (byte) field});
                            // The first two reply bytes are dropped and the rest is saved as the
                            // field value.
                            byte[] buf = Arrays.copyOfRange(reply, 2, reply.length);

                            // Добавляем значение в таблицу
                            JSONObject fieldData = new JSONObject();
                            fieldData.put("t", table);
                            fieldData.put("r", row);
                            fieldData.put("f", field);
                            fieldData.put("v", Base64.encodeToString(buf, Base64.DEFAULT));

                            tableData.put(fieldData);
                        } catch (FirmwareException e) {
                            // Codes 62, 74 and 75 move on to the next table, 76 moves on to the
                            // next row, and any other code is rethrown and ends the update.
                            switch (e.getErrorCode()) {
                                case 62:
                                case 74:
                                case 75:
                                    // Переходим к другой таблице
                                    field = 256;
                                    // After the loop increments, field 257 ends the field loop and
                                    // row 65537 is above 255 * 255, so both loops exit.
                                    row = 256 * 256;
                                    break;
                                case 76:
                                    // Переходим к другому ряду
                                    field = 256;
                                    break;
                                default:
                                    // Другая ошибка
                                    throw e;
                            }
                        }
                    }
                }
            }
        }
    }
}
