// Stand-in for the KVM appliance, which is a device and is not rebuilt here. It speaks the
// client's PacketAPCP exchange on 127.0.0.1 only and plays the target machine: it reads the whole
// image of every mapped drive through the client and prints the SHA-256 of what it read, writes a
// sector when asked, answers status, reserve and USB reset, and prints every request it gets.
//
//   java -cp target/classes appliance.ApplianceStandIn [port=0] [user=admin] [password=secret]
//        [drives=2] [simple=false] [reserve=true] [rw=true]
//
// On standard input: "write DRIVE SECTOR TEXT" writes TEXT (zero-padded) into a sector of a drive.
package appliance;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class ApplianceStandIn
{
    // the client's message types (com.valtarex.vm.ApplianceSession, AVMPStatus.USER_LOGIN_STATUS)
    static final int LOGIN_REQUEST = 0x0300, LOGIN_STATUS = 0x8300;
    static final int MAP_REQUEST = 0x0310, MAP_STATUS = 0x8310, UNMAP_REQUEST = 0x0311;
    static final int READ_REQUEST = 0x8320, READ_DATA = 0x0320;
    static final int WRITE_REQUEST = 0x8321, WRITE_STATUS = 0x0321;
    static final int STATUS_REQUEST = 0x0330, STATUS = 0x8330;
    static final int RESERVE_REQUEST = 0x0340, RESERVE_STATUS = 0x8340;
    static final int USB_RESET_REQUEST = 0x0350, USB_RESET_STATUS = 0x8350, LOGOUT_REQUEST = 0x0360;
    static final int HEADER = 10, MAX_TRANSFER = 8192;
    static final byte LOGIN_SUCCEEDED = 0, LOGIN_FAILED_INVALID_USER_NAME = 1, LOGIN_FAILED_INVALID_PASSWORD = 2;

    final String user, password;
    final int drives;
    final boolean simple, reserve, readWrite;
    final List<String> requests = new ArrayList<String>();
    private ServerSocket server;
    private Connection connection;

    public ApplianceStandIn(String user, String password, int drives, boolean simple, boolean reserve, boolean readWrite)
    {
        this.user = user;
        this.password = password;
        this.drives = drives;
        this.simple = simple;
        this.reserve = reserve;
        this.readWrite = readWrite;
    }

    public static void main(String[] args) throws Exception
    {
        Map<String, String> o = new HashMap<String, String>();
        for (String a : args)
            o.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
        ApplianceStandIn appliance = new ApplianceStandIn(get(o, "user", "admin"), get(o, "password", "secret"),
                Integer.parseInt(get(o, "drives", "2")), Boolean.parseBoolean(get(o, "simple", "false")),
                Boolean.parseBoolean(get(o, "reserve", "true")), Boolean.parseBoolean(get(o, "rw", "true")));
        appliance.start(Integer.parseInt(get(o, "port", "0")));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null)
        {
            String[] w = line.trim().split("\\s+", 4);
            if (w.length == 4 && w[0].equals("write"))
                appliance.write(Integer.parseInt(w[1]), Long.parseLong(w[2]), w[3].getBytes(StandardCharsets.UTF_8));
            else if (line.trim().length() > 0)
                System.out.println("commands: write DRIVE SECTOR TEXT");
        }
        // without standard input it serves until it is stopped
        Thread.sleep(Long.MAX_VALUE);
    }

    private static String get(Map<String, String> o, String key, String value)
    {
        return o.containsKey(key) ? o.get(key) : value;
    }

    /** Listens on 127.0.0.1 (port 0 picks one) and returns the port. */
    public int start(int port) throws IOException
    {
        server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        print("listening on 127.0.0.1:" + server.getLocalPort());
        Thread t = new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    while (true)
                    {
                        Socket s = server.accept();
                        connection = new Connection(s);
                        connection.start();
                    }
                }
                catch (IOException e)
                {
                    // closed
                }
            }
        }, "appliance");
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    public void stop() throws IOException
    {
        server.close();
        if (connection != null)
            connection.socket.close();
    }

    void print(String line)
    {
        synchronized (requests)
        {
            requests.add(line);
            requests.notifyAll();
        }
        System.out.println(line);
    }

    /** Every line printed so far. */
    public List<String> lines()
    {
        synchronized (requests)
        {
            return new ArrayList<String>(requests);
        }
    }

    /** Waits up to the time for a printed line that starts with the prefix, and returns it (or null). */
    public String await(String prefix, long millis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        synchronized (requests)
        {
            while (true)
            {
                for (String line : requests)
                    if (line.startsWith(prefix))
                        return line;
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    return null;
                requests.wait(left);
            }
        }
    }

    /** Writes the data, zero-padded to whole sectors, from the sector on; returns the client's status or -1. */
    public int write(int drive, long sector, byte[] data) throws Exception
    {
        Connection c = connection;
        Drive d = c == null ? null : c.mapped.get(drive);
        if (d == null)
        {
            print("write: drive " + drive + " is not mapped");
            return -1;
        }
        int count = Math.max(1, (data.length + d.sectorSize - 1) / d.sectorSize);
        byte[] sectors = Arrays.copyOf(data, count * d.sectorSize);
        ByteBuffer b = ByteBuffer.allocate(7 + sectors.length);
        b.put((byte) drive).putInt((int) sector).putShort((short) count).put(sectors);
        c.writeStatus.clear();
        c.send(WRITE_REQUEST, b);
        print("drive " + drive + ": wrote sector " + sector + " count " + count + ": "
                + new String(data, StandardCharsets.UTF_8));
        Integer status = c.writeStatus.poll(5, TimeUnit.SECONDS);
        print("drive " + drive + ": write status " + status);
        return status == null ? -1 : status;
    }

    static class Drive
    {
        int number, sectorSize;
        long sectorCount, bytesMoved;
        boolean readOnly;
        volatile boolean mapped = true;
        final BlockingQueue<ByteBuffer> answers = new ArrayBlockingQueue<ByteBuffer>(4);
    }

    class Connection extends Thread
    {
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;
        final Map<Integer, Drive> mapped = new HashMap<Integer, Drive>();
        final long[] moved = new long[drives];
        final BlockingQueue<Integer> writeStatus = new ArrayBlockingQueue<Integer>(4);

        Connection(Socket socket) throws IOException
        {
            this.socket = socket;
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            setDaemon(true);
        }

        void send(int type, ByteBuffer payload) throws IOException
        {
            byte[] packet = new byte[HEADER + payload.position()];
            ByteBuffer.wrap(packet).putInt(0).putInt(packet.length).putShort((short) type);
            System.arraycopy(payload.array(), 0, packet, HEADER, payload.position());
            synchronized (out)
            {
                out.write(packet);
                out.flush();
            }
        }

        public void run()
        {
            try
            {
                while (true)
                {
                    byte[] header = new byte[HEADER];
                    in.readFully(header);
                    ByteBuffer h = ByteBuffer.wrap(header);
                    h.getInt();
                    int length = h.getInt();
                    int type = h.getShort() & 0xffff;
                    byte[] body = new byte[length - HEADER];
                    in.readFully(body);
                    handle(type, ByteBuffer.wrap(body));
                }
            }
            catch (IOException e)
            {
                print("connection closed");
            }
            for (Drive d : mapped.values())
                d.mapped = false;
        }

        private String string(ByteBuffer b)
        {
            byte[] s = new byte[b.get() & 0xff];
            b.get(s);
            return new String(s, StandardCharsets.UTF_8);
        }

        void handle(int type, ByteBuffer b) throws IOException
        {
            ByteBuffer answer = ByteBuffer.allocate(64);
            switch (type)
            {
                case LOGIN_REQUEST:
                {
                    String u = string(b), p = string(b);
                    byte status = !u.equals(user) ? LOGIN_FAILED_INVALID_USER_NAME
                            : !p.equals(password) ? LOGIN_FAILED_INVALID_PASSWORD : LOGIN_SUCCEEDED;
                    print("request LOGIN user " + u + ": status " + status);
                    answer.put(status).put((byte) drives).put((byte) (simple ? 1 : 0)).put((byte) (reserve ? 1 : 0))
                            .put((byte) (readWrite ? 1 : 0));
                    send(LOGIN_STATUS, answer);
                    break;
                }
                case MAP_REQUEST:
                {
                    final Drive d = new Drive();
                    d.number = b.get() & 0xff;
                    int media = b.get();
                    d.readOnly = b.get() != 0 || !readWrite;
                    d.sectorSize = b.getInt();
                    d.sectorCount = b.getInt() & 0xffffffffL;
                    boolean ok = d.number < drives && !mapped.containsKey(d.number) && d.sectorSize > 0;
                    print("request MAP drive " + d.number + " media " + media + " sector size " + d.sectorSize
                            + " sectors " + d.sectorCount + (d.readOnly ? " read-only" : " read-write"));
                    answer.put((byte) d.number).put((byte) (ok ? 0 : 1)).put((byte) (d.readOnly ? 1 : 0));
                    if (ok)
                        mapped.put(d.number, d);
                    send(MAP_STATUS, answer);
                    if (ok)
                        new Thread(new Runnable()
                        {
                            public void run()
                            {
                                readWholeImage(d);
                            }
                        }, "target-" + d.number).start();
                    break;
                }
                case UNMAP_REQUEST:
                {
                    int drive = b.get() & 0xff;
                    print("request UNMAP drive " + drive);
                    Drive d = mapped.remove(drive);
                    if (d != null)
                        d.mapped = false;
                    break;
                }
                case READ_DATA:
                {
                    Drive d = mapped.get(b.get() & 0xff);
                    if (d != null)
                        d.answers.offer(b);
                    break;
                }
                case WRITE_STATUS:
                {
                    int drive = b.get() & 0xff;
                    int status = b.get() & 0xff;
                    print("request WRITE_STATUS drive " + drive + " status " + status);
                    writeStatus.offer(status);
                    break;
                }
                case STATUS_REQUEST:
                {
                    StringBuilder s = new StringBuilder("request STATUS:");
                    answer = ByteBuffer.allocate(1 + 4 * drives);
                    answer.put((byte) drives);
                    for (int i = 0; i < drives; i++)
                    {
                        answer.putInt((int) moved[i]);
                        s.append(" drive ").append(i).append(' ').append(moved[i]).append(" bytes");
                    }
                    print(s.toString());
                    send(STATUS, answer);
                    break;
                }
                case RESERVE_REQUEST:
                {
                    byte flag = b.get();
                    print("request RESERVE " + flag);
                    send(RESERVE_STATUS, answer.put(flag));
                    break;
                }
                case USB_RESET_REQUEST:
                    print("request USB_RESET");
                    send(USB_RESET_STATUS, answer);
                    break;
                case LOGOUT_REQUEST:
                    print("request LOGOUT");
                    socket.close();
                    break;
                default:
                    print("request unknown 0x" + Integer.toHexString(type));
            }
        }

        /** Plays the target: reads every sector of the drive through the client. */
        void readWholeImage(Drive d)
        {
            try
            {
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                int chunk = Math.max(1, MAX_TRANSFER / d.sectorSize);
                long sector = 0;
                long bytes = 0;
                while (sector < d.sectorCount && d.mapped)
                {
                    int count = (int) Math.min(chunk, d.sectorCount - sector);
                    ByteBuffer request = ByteBuffer.allocate(7);
                    request.put((byte) d.number).putInt((int) sector).putShort((short) count);
                    send(READ_REQUEST, request);
                    ByteBuffer data = d.answers.poll(10, TimeUnit.SECONDS);
                    if (data == null || !d.mapped)
                        break;
                    int status = data.get();
                    data.getInt();
                    data.getShort();
                    if (status != 0)
                    {
                        print("drive " + d.number + ": read of sector " + sector + " refused");
                        return;
                    }
                    int length = count * d.sectorSize;
                    sha.update(data.array(), data.position(), length);
                    bytes += length;
                    synchronized (this)
                    {
                        moved[d.number] += length;
                    }
                    sector += count;
                }
                if (sector < d.sectorCount)
                {
                    print("drive " + d.number + ": stopped after " + sector + " sectors");
                    return;
                }
                StringBuilder hex = new StringBuilder();
                for (byte x : sha.digest())
                    hex.append(String.format("%02x", x));
                print("drive " + d.number + ": read " + sector + " sectors, " + bytes + " bytes, sha256 " + hex);
            }
            catch (Exception e)
            {
                print("drive " + d.number + ": " + e);
            }
        }
    }
}
