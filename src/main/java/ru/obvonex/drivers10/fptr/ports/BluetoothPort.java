/*
 * Serial-style byte port over a Bluetooth RFCOMM socket to an already bonded device chosen by MAC
 * address. Call setSettings before open(): open() turns the adapter on if allowed, connects,
 * starts a background thread that fills a shared byte queue, and registers a broadcast receiver.
 * The receiver and the thread clear the queue and drop the connected flag when the link, the
 * adapter or the bond goes away. read() takes exact byte counts from the queue, while write() goes
 * straight to the socket stream. close() undoes open() in reverse and may turn the adapter off.
 */
package ru.obvonex.drivers10.fptr.ports;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

@SuppressWarnings("unused")
public class BluetoothPort {

    private static final String TAG = "Drivers10";
    private static final int ADAPTER_ENABLE_TIMEOUT = 5000; // Таймаут включения адаптера

    /**
     * RFCOMM service record used by doConnect; this is the well-known Serial Port Profile UUID.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Guards every access to the data queue, which the receiver thread fills and read() and the
     * broadcast receiver drain or clear.
     */
    private final Object lock = new Object();

    /**
     * Captured in connectToDevice, which refuses anything but BOND_BONDED; the pairing-request
     * branch below auto-confirms only when this is BONDED.
     */
    private int bondStateOnOpening = BluetoothDevice.BOND_NONE; // Состояние сопряжения при открытии

    /**
     * Milliseconds read() keeps polling the queue; the constructor sets it to 2000.
     */
    private int timeout; // Таймаут ожидания данных

    private boolean autoEnableBluetooth = true; // Автоматическое включение Bluetooth-адаптера
    private boolean autoDisableBluetooth = false; // Автоматическое отключение Bluetooth-модуля 

    private String mac = ""; // MAC-адрес
    private BluetoothAdapter adapter = null; // Bluetooth-адаптер
    private BluetoothSocket socket = null; // Сокет подключения
    private boolean isOpened = false; // Порт открыт
    /**
     * Volatile because the receiver thread and the broadcast receiver clear it outside the
     * caller's thread, and read()/write() check it.
     */
    private volatile boolean isConnected = false; // Состояние подключения

    private List<Byte> data = new ArrayList<>(); // Очередь принятых данных

    private InputStream inStream;
    private OutputStream outStream;
    private ReceiverThread receiverThread = null;

    private Context context = null;

    /**
     * BroadcastReceiver для событий завершения сопряжения устройства, отсоединения и выключения Bluetooth-устройства
     */
    private final BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Log.d(TAG, intent.getAction());
            if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                // Pairing requests are confirmed only for the configured MAC and only if the
                // device was bonded when the port was opened; the method is looked up by
                // reflection and any failure is just logged.
                if (bondStateOnOpening == BluetoothDevice.BOND_BONDED) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device != null) {
                        String address = device.getAddress();
                        if (address.equals(BluetoothPort.this.mac)) {
                            try {
                                Log.d(TAG, BluetoothPort.this.toString() + " " + action);
                                Method autoPair = device.getClass().getMethod("setPairingConfirmation", boolean.class);
                                autoPair.invoke(device, true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) { // Разрыв связи с устройством
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null) {
                    return;
                }
                if (!device.getAddress().equals(BluetoothPort.this.mac)) {
                    return;
                }
                if ((!isOpened) || (!isConnected)) {
                    return;
                }
                Log.d(TAG, BluetoothPort.this.toString() + " " + action);
                clearData();

                isConnected = false;

                Log.d(TAG, "Connection lost (disconnected)");
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) { // Запрос на разрыв связи с устройством
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null) {
                    return;
                }
                if (!device.getAddress().equals(BluetoothPort.this.mac)) {
                    return;
                }
                if ((!isOpened) || (!isConnected)) {
                    return;
                }
                Log.d(TAG, BluetoothPort.this.toString() + " " + action);
                clearData();

                isConnected = false;

                Log.d(TAG, "Connection lost (disconnected)");
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) { // Выключение Bluetooth-адаптера
                // Both STATE_TURNING_OFF and STATE_OFF count as loss, so the flag drops as soon as
                // shutdown starts; other states are ignored.
                int state = intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);
                if ((state == BluetoothAdapter.STATE_OFF) || (state == BluetoothAdapter.STATE_TURNING_OFF)) {
                    if ((!isOpened) || (!isConnected)) {
                        return;
                    }
                    Log.d(TAG, BluetoothPort.this.toString() + " " + action);
                    clearData();

                    isConnected = false;

                    Log.d(TAG, "Connection lost (adapter disabled)");
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) { // Нарушение сопряжения с устройством
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null) {
                    return;
                }
                if (!device.getAddress().equals(BluetoothPort.this.mac)) {
                    return;
                }
                if ((!isOpened) || (!isConnected)) {
                    return;
                }
                Log.d(TAG, BluetoothPort.this.toString() + " " + action);
                int state = device.getBondState();
                Log.d(TAG, String.format("Bond state of <%s> changed to %s", BluetoothPort.this.mac, bondState(state)));
                // A bond change that ends in BONDED keeps the connection; BONDING or NONE is
                // treated as losing the device.
                if (state == BluetoothDevice.BOND_BONDED) {
                    return;
                }
                clearData();

                isConnected = false;

                Log.d(TAG, "Connection lost (bond losted)");
            }
        }
    };

    /**
     * Добавление данных в массив принятых данных
     *
     * @param inbuff Помещаемые данные
     */
    private void addData(byte[] inbuff) {
        // Appends bytes at the tail so getData, which removes from index 0, returns them in
        // arrival order.
        synchronized (lock) {
            for (byte ib : inbuff) {
                data.add(ib);
            }
        }
    }

    /**
     * Turns a bond state into text for the log; unknown values give "???".
     */
    private String bondState(int state) {
        switch (state) {
            case BluetoothDevice.BOND_NONE:
                return "NONE";

            case BluetoothDevice.BOND_BONDED:
                return "BONDED";

            case BluetoothDevice.BOND_BONDING:
                return "BONDING";

            default:
                return "???";
        }
    }

    private void clearData() {
        synchronized (lock) {
            data.clear();
        }
    }

    /**
     * Returns a connected socket, or null when connect() fails (the half-open socket is closed
     * first). An IOException from socket creation itself propagates to the caller.
     */
    private BluetoothSocket doConnect(BluetoothDevice targetDevice) throws IOException {

        BluetoothSocket socket;

        socket = targetDevice.createRfcommSocketToServiceRecord(SPP_UUID);
        if (socket == null)
            return null;
        try {
            socket.connect();
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            return null;
        }
        return socket;
    }

    private void connectToDevice() throws IOException {

        BluetoothDevice targetDevice;

        // Checks run in order: adapter present, adapter on, MAC set and well formed, device found,
        // device bonded; each failure throws an IOException with its own message.
        if (adapter == null)
            throw new IOException("Bluetooth-адаптер не найден");

        if (!adapter.isEnabled())
            throw new IOException("Bluetooth-адаптер не включен");

        if (mac == null)
            throw new IOException("MAC-адрес не задан");

        // The address is uppercased because checkBluetoothAddress accepts only uppercase hex; the
        // same form is passed to getRemoteDevice.
        if (!BluetoothAdapter.checkBluetoothAddress(mac.toUpperCase(Locale.getDefault())))
            throw new IOException(String.format("Некорректный MAC <%s>",
                    mac.toUpperCase(Locale.getDefault())));

        // Получаем устройство по MAC-адресу

        try {
            //noinspection UnusedAssignment
            targetDevice = adapter.getRemoteDevice(mac.toUpperCase(Locale.getDefault()));
        } catch (IllegalArgumentException e) {
            targetDevice = null;
        }
        if (targetDevice == null)
            throw new IOException("Не удалось найти устройство по MAC");

        // Any running discovery is cancelled before connecting.
        adapter.cancelDiscovery();

        bondStateOnOpening = targetDevice.getBondState();

        if (bondStateOnOpening != BluetoothDevice.BOND_BONDED)
            throw new IOException("Нет сопряжения с устройством");

        // Подключаемся и запускаем выделенный поток

        for (int attempts = 0; attempts < 3; attempts++) {
            try {
                socket = doConnect(targetDevice);
                if (socket != null)
                    break;
            } catch (IOException e) {
                sleep(100);
            }
        }

        if (socket == null)
            throw new IOException("Не удалось подключиться к устройству");

        InputStream tempIn;
        OutputStream tempOut;

        // If the streams cannot be obtained, the socket is closed and cleared so the port is left
        // fully disconnected before the exception.
        try {
            tempIn = socket.getInputStream();
            tempOut = socket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                socket.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            socket = null;
            throw new IOException("Не удалось подключиться к устройству");
        }

        inStream = tempIn;
        outStream = tempOut;

        // The thread starts before isConnected is set; bytes it queues in between stay buffered.
        receiverThread = new ReceiverThread(inStream);
        receiverThread.start();

        isConnected = true;

    }

    private void disableBluetooth() {
        // Does nothing if the adapter is already off, and switches it off only when
        // autoDisableBluetooth was requested in setSettings.
        if ((adapter == null) || (!adapter.isEnabled())) // Если адаптер не включён, то и выключать не нужно
            return;
        if (autoDisableBluetooth) {
            adapter.disable();
            Log.d(TAG, "Disabling bluetooth adapter.");
        }
    }

    private void disconnectFromDevice() {

        // cancel() only sets a flag that the thread checks between reads; closing the socket below
        // ends a read that is blocking by making it throw, and the thread's catch absorbs it.
        if (receiverThread != null) {
            receiverThread.cancel();
            receiverThread = null;
        }

        inStream = null;
        outStream = null;

        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }

        isConnected = false;

        // Blocks for one second before returning, so every close() takes at least that long.
        sleep(1000);
    }

    private void enableBluetooth() throws IOException {

        if (adapter == null)
            throw new IOException("Bluetooth-адаптер не найден");

        // With auto-enable off and the adapter off, this returns quietly; connectToDevice then
        // fails with "adapter not enabled".
        if (adapter.isEnabled() || (!autoEnableBluetooth))
            return;

        waitForBluetoothEnabling();

        if (!adapter.isEnabled())
            throw new IOException("Не удалось включить Bluetooth-адаптер");
    }

    /**
     * All or nothing: returns null and leaves the queue untouched unless at least bytesToRead
     * bytes are queued. Example: with 3 bytes queued, getData(5) returns null and getData(2)
     * returns the first two, leaving one.
     */
    private byte[] getData(int bytesToRead) {
        synchronized (lock) {
            if (data.size() < bytesToRead)
                return null;

            byte[] outbuff = new byte[bytesToRead];

            for (int i = 0; i < bytesToRead; i++) {
                outbuff[i] = data.remove(0);
            }

            return outbuff;
        }
    }

    /**
     * Interruption is swallowed, so the pause may end early without notice.
     */
    private void sleep(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException ignored) {
        }
    }

    private void waitForBluetoothEnabling() {

        // If the enable request is refused, there is no wait; the caller's isEnabled check reports
        // the failure.
        if (!adapter.enable())
            return;

        // Polls every 100 ms for up to 5000 ms; an interrupt stops waiting early.
        long timeLimit = SystemClock.elapsedRealtime() + ADAPTER_ENABLE_TIMEOUT;
        while (SystemClock.elapsedRealtime() <= timeLimit) {
            if (adapter.isEnabled())
                break;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }
        }
    }

    /**
     * Закрытие порта
     */
    public void close() {
        // Unregisters the receiver first so no broadcast acts on the port while it is being torn
        // down; unregister errors are swallowed.
        if (!isOpened)
            return;
        //noinspection CatchMayIgnoreException
        try {
            if (context != null) {
                context.unregisterReceiver(disconnectReceiver);
            }
        } catch (Exception e) {
        }
        isOpened = false;
        purge();
        disconnectFromDevice();
        disableBluetooth();
    }

    /**
     * Возвращает состояние "подключен"
     *
     * @return Возраащет true, если устройство подключено
     */
    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Возвращает состояние "открыт"
     *
     * @return Возвращает true, если порт открыт
     */
    public boolean isOpened() {
        return isOpened;
    }

    /**
     * Подключение порта
     *
     * @throws IOException Исключение при ошибке подключения Bluetooth-устройства
     */
    public void open() throws IOException {
        // A second open() is a no-op. If enabling or connecting throws, no receiver is registered
        // and isOpened stays false, so open() can be retried.
        if (isOpened)
            return;
        enableBluetooth();
        connectToDevice();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        context.registerReceiver(disconnectReceiver, filter);
        isOpened = true;
    }

    /**
     * Очистка буфера принятых данных
     */
    public void purge() {
        clearData();
    }

    /**
     * Чтение указанного количества байт, ожидание данных tiemout
     *
     * @param maxBytes Количество байт для чтения
     * @return Возвращает массив прочитанных байт или null если данные не поступили
     * @throws IOException Исключение при чтении
     */
    public byte[] read(int maxBytes) throws IOException {
        // Returns null when not opened or for a non-positive count, but throws once the link is
        // known to be lost.
        if (!isOpened())
            return null;
        if (maxBytes <= 0)
            return null;
        if (!isConnected())
            throw new IOException("Соединение потеряно");
        // Waits for exactly maxBytes, not for "up to" that many. Example: with the default 2000 ms
        // timeout, read(5) while only 3 bytes arrive returns null after about 2 s and those 3
        // bytes stay queued for a later read.
        long timeLimit = SystemClock.elapsedRealtime() + timeout;
        while (SystemClock.elapsedRealtime() <= timeLimit) {
            byte[] res = getData(maxBytes);
            if (res != null)
                return res;
        }
        return null;
    }

    /**
     * Установка настроек порта
     *
     * @param mac                Bluetooth MAC-адрес
     * @param autoEnableBluetooth Автоматически включать ли адаптер, если он выключен
     * @param autoDisableBluetooth Автоматически выключать ли адаптер после завершения
     */
    public void setSettings(String mac, boolean autoEnableBluetooth, boolean autoDisableBluetooth) {
        // Values take effect on the next open(); changing mac while opened does not affect the
        // current socket.
        this.mac = mac;
        this.autoEnableBluetooth = autoEnableBluetooth;
        this.autoDisableBluetooth = autoDisableBluetooth;
    }

    /**
     * Установка времени ожидания поступления данных после запроса на их ожидание
     *
     * @param timeout Величина таймаута в мсек
     */
    public void setWaitTimeout(int timeout) {
        // -1 leaves the current timeout unchanged; any other value, including 0, replaces it.
        if (timeout != -1)
            this.timeout = timeout;
    }

    /**
     * Запись данных в порт
     *
     * @param inbuff Массив данных для записи
     * @return Возвращает количество записанных байт
     * @throws IOException Исключение при записи
     */
    public int write(byte[] inbuff) throws IOException {
        // Returns -1 if the port is not opened, 0 for a null buffer, otherwise the full length
        // after writing and flushing.
        if (!isOpened())
            return -1;
        if (inbuff == null)
            return 0;
        if (!isConnected())
            throw new IOException("Соединение потеряно");
        try {
            outStream.write(inbuff);
            outStream.flush();
            return inbuff.length;
        } catch (IOException e) {
            e.printStackTrace();
            clearData();
            isConnected = false;
            throw e;
        }
    }

    public BluetoothPort(Context context) {
        // The adapter may be null on devices without Bluetooth; enableBluetooth and
        // connectToDevice then throw.
        adapter = BluetoothAdapter.getDefaultAdapter();
        setWaitTimeout(2000);
        this.context = context;
    }

    /**
     * Background reader that copies socket input into the shared queue until it is cancelled, the
     * stream ends, or a read throws.
     */
    private class ReceiverThread extends Thread {

        private boolean mCanceled = false;
        private InputStream mInStream;

        ReceiverThread(InputStream inputStream) {
            super();
            mInStream = inputStream;
        }

        public void cancel() {
            mCanceled = true;
        }

        @Override
        public void run() {

            // Reads in chunks of up to 256 bytes; each chunk is copied to an array of its exact
            // length before queueing.
            byte[] buff = new byte[256];

            int nbytes;

            try {
                //noinspection InfiniteLoopStatement
                while (true) {
                    if (mCanceled)
                        break;
                    if (mInStream != null) {
                        nbytes = mInStream.read(buff);
                        // End of stream marks the link lost but, unlike the broadcast path, leaves
                        // already queued bytes readable.
                        if (nbytes < 0) { // Устройство закрыло поток
                            isConnected = false;
                            break;
                        }
                        byte[] inbuff = new byte[nbytes];
                        System.arraycopy(buff, 0, inbuff, 0, nbytes);
                        addData(inbuff);
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    }

}
