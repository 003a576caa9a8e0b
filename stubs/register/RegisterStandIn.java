/*
 * Stand-in for the fiscal register (a device, which can't be had here). It answers the driver
 * stand-in (ru.obvonex.drivers10.fptr.Fptr) the way the app reads the register's replies, on a
 * loopback TCP port (main) or over any pair of streams (serve).
 *
 * Each command and each reply travels as one frame: a two-byte big-endian length, then the bytes.
 * A reply is the command's first byte, 0x00 and the data; an error reply is the command's first
 * byte, 0xEE, the error code and its text (UTF-8).
 *
 *   3F                status: shift (1 = open), model, serial number (ASCII)
 *   9D unit           version: firmware version, 0x00, build (ASCII)
 *   9E number         licence status: 1 = installed (none is)
 *   EF number code    install a licence code: always refused
 *   6B                reboot; after a firmware write the settings tables are reset
 *   48                cancel
 *   EC 00             check connection
 *   EC 01 / EC 02     enter / leave lock mode
 *   EC 03 count       begin a firmware write of count blocks (little-endian)
 *   EC 04 block data  one firmware block (block number little-endian)
 *   EC 05             end the firmware write
 *   EC 06 t r r f v   write a table field (row big-endian); EC 07 t r r f reads one
 *   91 37 00 00       status of the last EC command: 91 00 37, the sub-command, the status bits
 *                     and the block expected next (both big-endian)
 *
 *   java -cp target/classes register.RegisterStandIn [--port 5555] [--serial N] [--shift-open]
 */
package register;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RegisterStandIn {
    public static final int DEFAULT_PORT = 5555;
    private static final byte MODEL = 57;
    private static final String VERSION = "5.7.0";
    private static final String BUILD = "3.0.7201";

    private final String serial;
    private final boolean shiftOpen;
    /** Table number: its rows and fields. */
    private final Map<Integer, int[]> tableSizes = new HashMap<>();
    /** "table/row/field": the value. */
    private final Map<String, byte[]> fields = new HashMap<>();
    private boolean locked = false;
    /** Blocks announced by EC 03, or -1 outside a firmware write. */
    private int blockCount = -1;
    private int nextBlock = 0;
    private int lastCommand = 0;
    private int status = 0;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private byte[] firmware = new byte[0];
    private boolean firmwareWritten = false;

    public RegisterStandIn(String serial, boolean shiftOpen) {
        this.serial = serial;
        this.shiftOpen = shiftOpen;
        for (int[] table : new int[][]{{1, 2, 3}, {2, 1, 2}, {10, 10, 1}}) {
            tableSizes.put(table[0], new int[]{table[1], table[2]});
            for (int row = 1; row <= table[1]; row++) {
                for (int field = 1; field <= table[2]; field++) {
                    fields.put(table[0] + "/" + row + "/" + field,
                            new byte[]{(byte) table[0], (byte) row, (byte) field});
                }
            }
        }
    }

    /** The firmware of the last completed write. */
    public synchronized byte[] firmware() {
        return firmware.clone();
    }

    /** A copy of the settings tables: "table/row/field" and the value. */
    public synchronized Map<String, byte[]> tables() {
        Map<String, byte[]> copy = new HashMap<>();
        fields.forEach((key, value) -> copy.put(key, value.clone()));
        return copy;
    }

    public synchronized byte[] handle(byte[] command) {
        switch (command[0] & 0xFF) {
            case 0x3F:
                byte[] state = ("  " + serial).getBytes(StandardCharsets.US_ASCII);
                state[0] = (byte) (shiftOpen ? 1 : 0);
                state[1] = MODEL;
                return reply(command, state);
            case 0x9D:
                return reply(command, (VERSION + "\0" + BUILD).getBytes(StandardCharsets.US_ASCII));
            case 0x9E:
                return reply(command, new byte[]{0});
            case 0xEF:
                return error(command, 82, "Неверный код защиты");
            case 0x6B:
                if (firmwareWritten) {
                    fields.replaceAll((key, value) -> new byte[value.length]);
                    firmwareWritten = false;
                }
                return reply(command);
            case 0x48:
                return reply(command);
            case 0xEC:
                return update(command);
            case 0x91:
                return reply(command, new byte[]{command[1], (byte) lastCommand, (byte) (status >> 8),
                        (byte) status, (byte) (nextBlock >> 8), (byte) nextBlock});
            default:
                return error(command, 80, "Неизвестная команда");
        }
    }

    private byte[] update(byte[] command) {
        if (command[1] == 0x06 || command[1] == 0x07) {
            return tableField(command);
        }
        lastCommand = command[1];
        status = 0;
        switch (command[1]) {
            case 0x00:
                break;
            case 0x01:
                status = locked ? 0x08 : 0;
                locked = true;
                break;
            case 0x02:
                status = locked ? 0 : 0x08;
                locked = false;
                break;
            case 0x03:
                if (!locked) {
                    status = 0x01;
                } else {
                    blockCount = (command[2] & 0xFF) | (command[3] & 0xFF) << 8;
                    nextBlock = 0;
                    received.reset();
                }
                break;
            case 0x04:
                if (blockCount < 0) {
                    status = 0x01;
                } else if (((command[2] & 0xFF) | (command[3] & 0xFF) << 8) != nextBlock) {
                    status = 0x20;
                } else {
                    received.write(command, 4, command.length - 4);
                    nextBlock++;
                }
                break;
            case 0x05:
                if (blockCount < 0) {
                    status = 0x01;
                } else if (nextBlock != blockCount) {
                    status = 0x20;
                } else {
                    firmware = received.toByteArray();
                    firmwareWritten = true;
                    blockCount = -1;
                    System.out.printf("Прошивка получена: %d байт%n", firmware.length);
                }
                break;
            default:
                status = 0x80;
        }
        return status == 0 ? reply(command) : error(command, 81, "Команда обновления не выполнена");
    }

    private byte[] tableField(byte[] command) {
        int table = command[2] & 0xFF;
        int row = (command[3] & 0xFF) << 8 | (command[4] & 0xFF);
        int field = command[5] & 0xFF;
        int[] size = tableSizes.get(table);
        if (size == null) {
            return error(command, 62, "Неверный номер таблицы");
        }
        if (row < 1 || row > size[0]) {
            return error(command, 75, "Неверный номер ряда");
        }
        if (field < 1 || field > size[1]) {
            return error(command, 76, "Неверный номер поля");
        }
        String key = table + "/" + row + "/" + field;
        if (command[1] == 0x06) {
            fields.put(key, Arrays.copyOfRange(command, 6, command.length));
            return reply(command);
        }
        return reply(command, fields.get(key));
    }

    private static byte[] reply(byte[] command, byte... data) {
        byte[] reply = new byte[2 + data.length];
        reply[0] = command[0];
        System.arraycopy(data, 0, reply, 2, data.length);
        return reply;
    }

    private static byte[] error(byte[] command, int code, String text) {
        byte[] message = text.getBytes(StandardCharsets.UTF_8);
        byte[] reply = new byte[3 + message.length];
        reply[0] = command[0];
        reply[1] = (byte) 0xEE;
        reply[2] = (byte) code;
        System.arraycopy(message, 0, reply, 3, message.length);
        return reply;
    }

    /** Answers the frames read from in on out until in ends. */
    public void serve(InputStream in, OutputStream out) throws IOException {
        DataInputStream input = new DataInputStream(in);
        DataOutputStream output = new DataOutputStream(out);
        while (true) {
            byte[] command;
            try {
                command = new byte[input.readUnsignedShort()];
            } catch (EOFException e) {
                return;
            }
            input.readFully(command);
            byte[] reply = handle(command);
            output.writeShort(reply.length);
            output.write(reply);
            output.flush();
        }
    }

    /** Serves every connection to the loopback port (0: any free one) and returns the port. */
    public int listen(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> {
                        try (Socket connection = socket) {
                            serve(connection.getInputStream(), connection.getOutputStream());
                        } catch (IOException ignored) {
                            // the driver went away
                        }
                    }).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        int port = DEFAULT_PORT;
        String serial = "00000000000025";
        boolean shiftOpen = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port":
                    port = Integer.parseInt(args[++i]);
                    break;
                case "--serial":
                    serial = args[++i];
                    break;
                case "--shift-open":
                    shiftOpen = true;
                    break;
                default:
                    System.err.println("usage: RegisterStandIn [--port N] [--serial N] [--shift-open]");
                    System.exit(2);
            }
        }
        new RegisterStandIn(serial, shiftOpen).listen(port);
        System.out.printf("Регистратор: серийный номер %s, смена %s, 127.0.0.1:%d%n",
                serial, shiftOpen ? "открыта" : "закрыта", port);
        Thread.sleep(Long.MAX_VALUE);
    }
}
