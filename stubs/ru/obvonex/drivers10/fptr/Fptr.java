/*
 * Stand-in for the register's driver (a native library of the register's maker, which can't be
 * had here). It keeps the settings and the parameters, opens the channel that the Port setting
 * names and sends every call to the register as a request; the byte protocol is described at the
 * top of stubs/register/RegisterStandIn.java.
 */
package ru.obvonex.drivers10.fptr;

import android.content.Context;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.obvonex.drivers10.fptr.ports.BluetoothPort;

public class Fptr implements IFptr {
    private static final String DEFAULT_SETTINGS = "{\"Port\":\"2\",\"IPAddress\":\"127.0.0.1\","
            + "\"IPPort\":\"5555\",\"BaudRate\":\"115200\",\"ComFile\":\"/dev/ttyS0\",\"MACAddress\":\"\","
            + "\"AutoEnableBluetooth\":true,\"AutoDisableBluetooth\":false,\"OfdChannel\":\"0\"}";
    private static final int TIMEOUT = 10000;

    private final Context context;
    private JSONObject settings;
    private JSONObject staged = new JSONObject();
    private final Map<Integer, Object> params = new HashMap<>();
    private int errorCode = 0;
    private String errorDescription;

    private Closeable connection = null;
    private DataInputStream in;
    private OutputStream out;
    private byte[] reply = new byte[0];

    public Fptr(Context context) {
        this.context = context;
        setSettings("{}");
    }

    /** The settings given; those it lacks keep their defaults. */
    @Override
    public int setSettings(String json) {
        try {
            settings = merge(new JSONObject(DEFAULT_SETTINGS), new JSONObject(json));
            return ok();
        } catch (Exception e) {
            return fail(2, "Неверные настройки");
        }
    }

    private static JSONObject merge(JSONObject into, JSONObject from) throws JSONException {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            into.put(key, from.get(key));
        }
        return into;
    }

    @Override
    public String getSettings() {
        return settings.toString();
    }

    @Override
    public void setSingleSetting(String key, String value) {
        try {
            staged.put(key, value);
        } catch (JSONException ignored) {
            // a null key stages nothing
        }
    }

    @Override
    public String getSingleSetting(String key) {
        return settings.optString(key);
    }

    @Override
    public int applySingleSettings() {
        try {
            merge(settings, staged);
            staged = new JSONObject();
            return ok();
        } catch (JSONException e) {
            return fail(2, "Неверные настройки");
        }
    }

    @Override
    public int open() {
        if (connection != null) {
            return ok();
        }
        try {
            switch (getSingleSetting("Port")) {
                case "3":
                    openBluetooth();
                    break;
                case "2":
                    Socket socket = new Socket();
                    connection = socket;
                    socket.connect(new InetSocketAddress(getSingleSetting("IPAddress"),
                            Integer.parseInt(getSingleSetting("IPPort"))), TIMEOUT);
                    socket.setSoTimeout(TIMEOUT);
                    in = new DataInputStream(socket.getInputStream());
                    out = socket.getOutputStream();
                    break;
                case "0":
                    // a port is a device file: a missing path is not made, a plain file not written to
                    File com = new File(getSingleSetting("ComFile"));
                    if (!com.exists() || com.isFile()) {
                        return fail(1, "Нет связи с ККТ: порт " + com + " не найден");
                    }
                    RandomAccessFile file = new RandomAccessFile(com, "rw");
                    connection = file;
                    in = new DataInputStream(timed(new FileInputStream(file.getFD())));
                    out = new FileOutputStream(file.getFD());
                    break;
                default:
                    return fail(2, "Неверный канал связи");
            }
            return ok();
        } catch (IOException | RuntimeException e) {
            close();
            return fail(1, "Нет связи с ККТ: " + e.getMessage());
        }
    }

    /** A device file's reads, which wait for data up to TIMEOUT as a socket's do. */
    private static InputStream timed(FileInputStream file) {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                long end = System.currentTimeMillis() + TIMEOUT;
                int ready;
                while ((ready = file.available()) == 0) {
                    if (System.currentTimeMillis() > end) {
                        throw new InterruptedIOException();
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                }
                return file.read(buffer, offset, Math.min(length, ready));
            }
        };
    }

    private void openBluetooth() throws IOException {
        BluetoothPort port = new BluetoothPort(context);
        port.setSettings(getSingleSetting("MACAddress"), settings.optBoolean("AutoEnableBluetooth"),
                settings.optBoolean("AutoDisableBluetooth"));
        connection = port::close;
        port.open();
        in = new DataInputStream(new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                read(one, 0, 1);
                return one[0] & 0xFF;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                byte[] data = port.read(length);
                if (data == null) {
                    throw new IOException("Нет ответа от ККТ");
                }
                System.arraycopy(data, 0, buffer, offset, length);
                return length;
            }
        });
        out = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                port.write(new byte[]{(byte) b});
            }

            @Override
            public void write(byte[] buffer, int offset, int length) throws IOException {
                port.write(Arrays.copyOfRange(buffer, offset, offset + length));
            }
        };
    }

    @Override
    public int close() {
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException ignored) {
                // closed anyway
            }
            connection = null;
        }
        return 0;
    }

    @Override
    public void setParam(int param, long value) {
        params.put(param, value);
    }

    @Override
    public void setParam(int param, String value) {
        params.put(param, value);
    }

    @Override
    public void setParam(int param, byte[] value) {
        params.put(param, value);
    }

    @Override
    public long getParamInt(int param) {
        Object value = params.get(param);
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    @Override
    public String getParamString(int param) {
        Object value = params.get(param);
        return value == null ? "" : String.valueOf(value);
    }

    @Override
    public boolean getParamBool(int param) {
        Object value = params.get(param);
        return value instanceof Boolean ? (Boolean) value : getParamInt(param) != 0;
    }

    @Override
    public byte[] getParamByteArray(int param) {
        Object value = params.get(param);
        return value instanceof byte[] ? (byte[]) value : new byte[0];
    }

    @Override
    public int queryData() {
        switch ((int) getParamInt(65587)) {
            case 0:
                if (request((byte) 0x3F) < 0) {
                    return -1;
                }
                params.put(65592, (long) reply[2]);
                params.put(65544, (long) (reply[3] & 0xFF));
                params.put(65559, new String(reply, 4, reply.length - 4, StandardCharsets.US_ASCII));
                return 0;
            case 2:
                if (request((byte) 0x9D, (byte) getParamInt(65609)) < 0) {
                    return -1;
                }
                String[] version = new String(reply, 2, reply.length - 2, StandardCharsets.US_ASCII).split("\0");
                params.put(65737, version[0]);
                params.put(65604, version[1]);
                return 0;
            case 4:
                if (request((byte) 0x9E, (byte) getParamInt(65610)) < 0) {
                    return -1;
                }
                params.put(65611, reply[2] != 0);
                return 0;
            case 41:
                return request((byte) 0x3F);
            default:
                return fail(2, "Неверный тип запроса");
        }
    }

    @Override
    public int runCommand() {
        int result = request(getParamByteArray(65557));
        params.put(65558, reply);
        return result;
    }

    @Override
    public int writeDeviceSettingRaw() {
        byte[] value = getParamByteArray(65621);
        return request(ByteBuffer.allocate(6 + value.length).put((byte) 0xEC).put((byte) 0x06)
                .put((byte) getParamInt(65618)).putShort((short) getParamInt(65619))
                .put((byte) getParamInt(65620)).put(value).array());
    }

    @Override
    public int deviceReboot() {
        return request((byte) 0x6B);
    }

    @Override
    public int writeLicense() {
        byte[] code = getParamString(65612).getBytes(StandardCharsets.US_ASCII);
        return request(ByteBuffer.allocate(2 + code.length).put((byte) 0xEF)
                .put((byte) getParamInt(65610)).put(code).array());
    }

    @Override
    public int errorCode() {
        return errorCode;
    }

    @Override
    public String errorDescription() {
        return errorDescription;
    }

    /** Sends one command and reads the reply; an error reply sets the error and returns -1. */
    private int request(byte... command) {
        reply = new byte[0];
        if (connection == null) {
            return fail(1, "Соединение с ККТ не установлено");
        }
        try {
            out.write(ByteBuffer.allocate(2 + command.length).putShort((short) command.length).put(command).array());
            out.flush();
            reply = new byte[in.readUnsignedShort()];
            in.readFully(reply);
        } catch (EOFException | InterruptedIOException e) {
            // no reply within TIMEOUT, or one cut short
            close();
            return fail(1, "Нет ответа от ККТ");
        } catch (IOException e) {
            close();
            return fail(1, "Нет связи с ККТ: " + e.getMessage());
        }
        if (reply.length >= 3 && reply[1] == (byte) 0xEE) {
            return fail(reply[2] & 0xFF, new String(reply, 3, reply.length - 3, StandardCharsets.UTF_8));
        }
        return ok();
    }

    private int ok() {
        errorCode = 0;
        errorDescription = "Ошибок нет";
        return 0;
    }

    private int fail(int code, String description) {
        errorCode = code;
        errorDescription = description;
        return -1;
    }
}
