/*
 * login opens the socket, starts a daemon thread running readPackets and sends the login request.
 * The reader answers the appliance's read and write requests itself and records the login, map and
 * status replies in shared fields. login, mapDrive and requestStatusMessages wait for a reply by
 * polling every 100 ms on a monitor the reader notifies: m_status for the login, this for map and
 * status replies. The per-drive arrays stay empty until a successful login answer sizes them. When
 * the reader's loop ends on an exception, it closes the connection and wakes every waiter.
 */
package com.valtarex.vm;

import com.valtarex.lib.state.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The session with the appliance: one TCP connection carrying PacketAPCP packets (the header's
 * length at byte 4, the message type at byte 8, then the payload). It logs in, maps local drives as
 * the appliance's remote drives and serves their sectors, and reports what the windows show.
 */
public class ApplianceSession
{
    /**
     * Context of every log entry here, the name of the reader thread, and the prefix of the
     * bad-length error.
     */
    static final String TRACE_CONTEXT = ApplianceSession.class.getName();

    // Message types. The client's requests are below 0x8000, the appliance's messages from 0x8000 on.
    /** user and password, each a length byte and its UTF-8 bytes; answered by AVMPStatus.USER_LOGIN_STATUS:
     *  status (an AVMPStatus LOGIN_* code), number of remote drives, simple device, reserve support,
     *  read-write media support (one byte each) */
    public static final int LOGIN_REQUEST = 0x0300;
    /** remote drive, media type, read-only (bytes), sector size, sector count (ints) */
    public static final int MAP_REQUEST = 0x0310;
    /** remote drive, status (0 mapped), read-only */
    public static final int MAP_STATUS = 0x8310;
    /** remote drive */
    public static final int UNMAP_REQUEST = 0x0311;
    /** remote drive, first sector (int), sector count (short) */
    public static final int READ_REQUEST = 0x8320;
    /** remote drive, status (0 read), first sector (int), sector count (short), the sectors */
    public static final int READ_DATA = 0x0320;
    /** remote drive, first sector (int), sector count (short), the sectors */
    public static final int WRITE_REQUEST = 0x8321;
    /** remote drive, status (0 written, 1 refused) */
    public static final int WRITE_STATUS = 0x0321;
    /**
     * No payload; the STATUS reply feeds requestStatusMessages.
     */
    public static final int STATUS_REQUEST = 0x0330;
    /** number of remote drives, then per drive the bytes the appliance moved (int) */
    public static final int STATUS = 0x8330;
    /** reserve (1) or release (0) the KVM session */
    public static final int RESERVE_REQUEST = 0x0340;
    /** reserved (1) or not (0) */
    public static final int RESERVE_STATUS = 0x8340;
    /**
     * No payload.
     */
    public static final int USB_RESET_REQUEST = 0x0350;
    /**
     * The reader only logs this message.
     */
    public static final int USB_RESET_STATUS = 0x8350;
    /**
     * No payload; terminate sends it just before closing the socket.
     */
    public static final int LOGOUT_REQUEST = 0x0360;

    /** the most sector data one packet carries */
    public static final int MAX_TRANSFER = 8192;

    /**
     * Every payload starts at this offset, and the sector offsets HEADER + 7 and HEADER + 8 count
     * from it.
     */
    private static final int HEADER = Packet.PACKET_HEADER_LENGTH;
    /**
     * Milliseconds mapDrive waits for MAP_STATUS.
     */
    private static final int MAP_TIMEOUT = 5000;
    /**
     * Milliseconds requestStatusMessages waits for STATUS.
     */
    private static final int STATUS_TIMEOUT = 1000;

    private final DSPath m_path;
    private final int m_nPort;
    private final SessionParameters m_sessionParameters;
    private final LocalDrives m_localDrives;
    /**
     * Each listener is told of every map and unmap; a duplicate registration is skipped.
     */
    private final List m_diskMappingListeners = new ArrayList();
    /**
     * Holds the login answer and serves as the monitor for the login wait; readPackets also
     * notifies it when it ends.
     */
    private final AVMPStatus m_status = new AVMPStatus();
    private AbstractJFrameVM m_parent;

    private Socket m_socket;
    private DataInputStream m_in;
    private OutputStream m_out;
    /**
     * True from the socket opening until close; while it is false, sendByte drops its message.
     */
    private boolean m_bConnected = false;
    private boolean m_bLoginAnswered = false;
    /**
     * Volatile, because close clears it on the reader thread while caller threads test it in their
     * wait loops.
     */
    private volatile boolean m_bRunning = false;

    private boolean m_bSimpleDevice = false;
    private boolean m_bSupportsReserve = false;
    private boolean m_bReadWriteMedia = false;
    /**
     * Written both by setReserveKVMFlag and by the reader on RESERVE_STATUS.
     */
    private volatile boolean m_bReserveKVM = false;

    /**
     * Per remote drive: -1 while a map request waits, otherwise the appliance's status byte. This
     * array and the three below are guarded by this.
     */
    private int[] m_mapReplies = new int[0];
    /**
     * The requested read-only flag, ORed with the appliance's reply; serveWrite refuses any drive
     * marked here.
     */
    private boolean[] m_readOnly = new boolean[0];
    /**
     * The last values a STATUS message gave.
     */
    private int[] m_remoteBytes = new int[0];
    /**
     * Bytes serveWrite wrote into the local image since the drive was mapped.
     */
    private long[] m_writtenBytes = new long[0];
    /**
     * Counts STATUS messages, so a waiter can tell a fresh answer from an earlier one.
     */
    private int m_nStatusAnswers = 0;

    public ApplianceSession(DSPath path, int port, SessionParameters sessionParameters, LocalDrives localDrives)
    {
        m_path = path;
        m_nPort = port;
        m_sessionParameters = sessionParameters;
        m_localDrives = localDrives;
        // The local drives get this session at construction, before any login.
        localDrives.setSession(this);
    }

    /**
     * Connects and logs in, while the progress dialog counts; its Cancel and its login time-out end
     * the wait. Returns the appliance's answer: LOGIN_FAILED when there was none.
     */
    public AVMPStatus login(String user, String password, JDialogProgress progress)
    {
        m_status.setUserName(user);
        try
        {
            m_socket = new Socket();
            // The path's login time-out is in seconds, and connect takes milliseconds.
            m_socket.connect(new InetSocketAddress(m_path.getIPAddress(), m_nPort), m_path.getLoginTimeOut() * 1000);
            m_in = new DataInputStream(new BufferedInputStream(m_socket.getInputStream()));
            m_out = m_socket.getOutputStream();
            m_bConnected = true;
            // Only this thread ever reads m_in, for the life of the connection.
            Thread reader = new Thread(new Runnable()
            {
                public void run()
                {
                    readPackets();
                }
            }, TRACE_CONTEXT);
            reader.setDaemon(true);
            reader.start();

            DSData data = new DSData(HEADER, Packet.PACKET_LENGTH_OFFSET);
            // The slice starts at the payload, so b.position() is the payload length; for user
            // "ab" and password "xyz" it is 1+2+1+3 = 7.
            ByteBuffer b = payload(data);
            putString(b, user);
            putString(b, password);
            send(data, LOGIN_REQUEST, b.position());
        }
        catch (IOException e)
        {
            // On a connect or send failure the socket closes, which ends a reader already started.
            Log.error(TRACE_CONTEXT, e.toString());
            m_status.setLoginStatus(AVMPStatus.CONNECTION_FAILED_NETWORK_PROBLEM);
            close();
            return m_status;
        }
        synchronized (m_status)
        {
            // The 100 ms wait lets the loop see the dialog's Cancel and time-out; the loop also
            // ends on the answer, or once the reader's exit clears m_bConnected.
            while (!m_bLoginAnswered && m_bConnected && !progress.wasCancelHit() && !progress.isLoginTimeOut())
            {
                try
                {
                    m_status.wait(100);
                }
                catch (InterruptedException e)
                {
                    // Interruption ends the wait early, and the login status decides as usual.
                    break;
                }
            }
            // Only a connection still open with a LOGIN_SUCCEEDED status runs; a Cancel seen
            // together with a successful answer does not undo it.
            m_bRunning = m_bConnected && m_status.getLoginStatus() == AVMPStatus.LOGIN_SUCCEEDED;
        }
        if (!m_bRunning)
        {
            // Closing the socket also ends the reader.
            close();
        }
        return m_status;
    }

    public boolean isSessionRunning()
    {
        return m_bRunning;
    }

    public boolean isSimpleDevice()
    {
        return m_bSimpleDevice;
    }

    public DSPath getPath()
    {
        return m_path;
    }

    //! the viewer that hosts the windows: only a viewer program hands one in
    public InterfaceViewer getIFaceViewer()
    {
        return null;
    }

    public void setParent(AbstractJFrameVM parent)
    {
        m_parent = parent;
        // m_bSupportsReserve is only set by a successful login answer, so before that the window
        // is told false.
        parent.setReserveEnabled(m_bSupportsReserve);
    }

    public void registerDiskMappingListener(InterfaceDiskMappingListener listener)
    {
        if (!m_diskMappingListeners.contains(listener))
            m_diskMappingListeners.add(listener);
    }

    public void registerLocalDriveChangeListener(InterfaceLocalDriveChangeListener listener)
    {
        m_localDrives.registerLocalDriveChangeListener(listener);
    }

    public boolean supportsReserve()
    {
        return m_bSupportsReserve;
    }

    public boolean supportsReadWriteMedia(int mediaType)
    {
        // mediaType is ignored: one flag from the login answer covers every media type.
        return m_bReadWriteMedia;
    }

    public boolean getReserveKVM()
    {
        return m_bReserveKVM;
    }

    //! sets the reserve flag and, when asked, sends it to the appliance
    public void setReserveKVMFlag(boolean reserve, boolean send)
    {
        // The flag changes locally even when it is not sent, and a later RESERVE_STATUS overwrites
        // it.
        m_bReserveKVM = reserve;
        if (send)
            sendByte(RESERVE_REQUEST, reserve ? 1 : 0);
    }

    public void resetUSB()
    {
        // -1 means the message has no payload byte.
        sendByte(USB_RESET_REQUEST, -1);
    }

    //! asks the appliance for the bytes it moved and waits a while for its answer, which feeds getBytesReadFromLocal
    public void requestStatusMessages()
    {
        int answers;
        synchronized (this)
        {
            // The count is read before sending, so an answer that arrives right after the send
            // still counts as new.
            answers = m_nStatusAnswers;
        }
        sendByte(STATUS_REQUEST, -1);
        synchronized (this)
        {
            long end = System.currentTimeMillis() + STATUS_TIMEOUT;
            try
            {
                // wait releases the lock, so the reader can store the answer. The loop returns on
                // a new STATUS, when the session stops, or after one second with the old values
                // kept.
                while (answers == m_nStatusAnswers && m_bRunning && System.currentTimeMillis() < end)
                    wait(100);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Per remote drive: the bytes the appliance reported moving (int[]), the bytes it wrote into the
     * local image (long[]) and the drive numbers (int[]).
     */
    public synchronized Object[] getBytesReadFromLocal()
    {
        // The drive numbers run from 0 to n-1, n being the login's drive count; with 2 drives the
        // result is {int[2], long[2], {0, 1}}.
        int[] drives = new int[m_remoteBytes.length];
        for (int i = 0; i < drives.length; i++)
            drives[i] = i;
        // The arrays are copies, so later STATUS messages and writes don't change what the caller
        // holds.
        return new Object[] { m_remoteBytes.clone(), m_writtenBytes.clone(), drives };
    }

    /**
     * Maps the local drive at the index as the first free remote drive. It is mapped read-only when
     * asked, when its image can't be written or when the appliance has no read-write media.
     */
    public boolean mapDrive(int localIndex, boolean readOnly)
    {
        LocalDrive ld = m_localDrives.getLocalDriveByIndex(localIndex);
        // Refuses an unknown index, a drive already mapped, or a session that is not running.
        if (ld == null || ld.isMapped() || !m_bRunning)
            return false;
        int drive = 0;
        // Takes the lowest remote drive with no local drive; with drive 0 taken and drive 1 free
        // out of 2, the result is 1.
        while (drive < m_sessionParameters.getNumberOfDevices() && m_localDrives.getRemoteDriveToLocalDriveMapping(drive) != null)
            drive++;
        if (drive >= m_sessionParameters.getNumberOfDevices())
            return false;
        // A read-only request can only stay read-only; this can turn read-write into read-only,
        // never the reverse.
        readOnly = readOnly || !ld.isLocalDriveWriteable() || !supportsReadWriteMedia(ld.getMediaType());
        int reply;
        boolean reportedReadOnly;
        try
        {
            synchronized (this)
            {
                m_readOnly[drive] = readOnly;
                m_remoteBytes[drive] = 0;
                m_writtenBytes[drive] = 0;
                // -1 marks the reply pending, so the wait below only ends on this request's
                // answer.
                m_mapReplies[drive] = -1;
            }
            // the mapping stands before the appliance starts to read
            ld.open(drive, readOnly);
            DSData data = new DSData(HEADER, Packet.PACKET_LENGTH_OFFSET);
            ByteBuffer b = payload(data);
            // The payload is 3 bytes plus two ints, 11 bytes in all.
            b.put((byte) drive).put((byte) ld.getMediaType()).put((byte) (readOnly ? 1 : 0));
            b.putInt(ld.getSectorSize()).putInt((int) ld.getSectorCount());
            send(data, MAP_REQUEST, b.position());
            synchronized (this)
            {
                long end = System.currentTimeMillis() + MAP_TIMEOUT;
                // Any reply value ends the wait, as do the session stopping and 5 seconds passing.
                while (m_mapReplies[drive] < 0 && m_bRunning && System.currentTimeMillis() < end)
                    wait(100);
                reply = m_mapReplies[drive];
                // The appliance's reply may have raised read-only.
                reportedReadOnly = m_readOnly[drive];
            }
        }
        catch (Exception e)
        {
            // Any failure, a failed send included, counts as a refusal.
            Log.error(TRACE_CONTEXT, e.toString());
            reply = -1;
            reportedReadOnly = true;
        }
        // A nonzero status, a time-out that leaves -1, or a failure closes the local drive again,
        // and no listener is told.
        if (reply != 0)
        {
            ld.close();
            return false;
        }
        // Listeners and the local drives hear of the mapping only after success; the window then
        // learns whether the drive is read-only.
        notifyDiskMapping(drive, ld.getMediaType(), true);
        if (m_parent != null)
        {
            if (reportedReadOnly)
                m_parent.setReadOnly(drive);
            else
                m_parent.setReadWrite(drive);
        }
        return true;
    }

    //! unmaps the local drive at the index from its remote drive
    public void unmapDrive(int localIndex)
    {
        LocalDrive ld = m_localDrives.getLocalDriveByIndex(localIndex);
        if (ld == null || !ld.isMapped())
            return;
        int drive = ld.getDriveNumber();
        // No answer is awaited, and when the connection is gone the message is dropped but the
        // local drive still closes.
        sendByte(UNMAP_REQUEST, drive);
        ld.close();
        notifyDiskMapping(drive, ld.getMediaType(), false);
    }

    //! unmaps every drive, logs out and closes the connection
    public void terminate()
    {
        // unmapDrive skips indices that are not mapped.
        for (int i = 0; i < m_localDrives.getLocalDriveCount(); i++)
            unmapDrive(i);
        // Logout goes out before close; once the connection is gone, sendByte drops these messages
        // silently.
        sendByte(LOGOUT_REQUEST, -1);
        close();
    }

    private void notifyDiskMapping(int drive, int mediaType, boolean mapped)
    {
        // Listeners are told in registration order, then the local drives.
        for (int i = 0; i < m_diskMappingListeners.size(); i++)
            ((InterfaceDiskMappingListener) m_diskMappingListeners.get(i)).listenerDiskMapping(drive, mediaType, mapped);
        m_localDrives.notifyChanged();
    }

    private void close()
    {
        // Both flags are cleared first, so every wait loop stops. Closing the socket makes the
        // reader's blocked read throw, which ends readPackets.
        m_bRunning = false;
        m_bConnected = false;
        try
        {
            if (m_socket != null)
                m_socket.close();
        }
        catch (IOException e)
        {
            // closed already
        }
    }

    //{{{ Packets
    private static ByteBuffer payload(DSData data)
    {
        // The slice puts the first payload byte at position 0, with room for data.getSize() -
        // HEADER bytes.
        return ByteBuffer.wrap(data.getData(), HEADER, data.getSize() - HEADER).slice();
    }

    private static void putString(ByteBuffer b, String s)
    {
        byte[] bytes = s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        // The length takes one byte and counts UTF-8 bytes, not characters: "été" is written as 5
        // and then its 5 bytes.
        b.put((byte) bytes.length).put(bytes);
    }

    private void send(DSData data, int type, int length) throws IOException
    {
        // The header gets the type and the total length, header included.
        new PacketAPCP(data).setMessageType(type, HEADER + length);
        // Replies from the reader thread and requests from callers go through the same stream; the
        // lock keeps their packets from interleaving.
        synchronized (m_out)
        {
            m_out.write(data.getData(), 0, data.getUsedLength());
            m_out.flush();
        }
    }

    //! sends a message with no payload, or with one byte when value is not negative
    private void sendByte(int type, int value)
    {
        // While disconnected, the message is dropped without notice.
        if (!m_bConnected)
            return;
        DSData data = new DSData(HEADER, Packet.PACKET_LENGTH_OFFSET);
        ByteBuffer b = payload(data);
        if (value >= 0)
            b.put((byte) value);
        try
        {
            send(data, type, b.position());
        }
        catch (IOException e)
        {
            // A send failure is only logged; the caller is not told.
            Log.error(TRACE_CONTEXT, e.toString());
        }
    }

    private DSData receive() throws IOException
    {
        DSData data = new DSData(HEADER, Packet.PACKET_LENGTH_OFFSET);
        // The header comes first, because it holds the packet's length.
        m_in.readFully(data.getData(), 0, HEADER);
        int length = data.getPacketLength();
        // A length below the header or above the buffer throws, which ends the reader rather than
        // overrunning the buffer.
        if (length < HEADER || length > data.getSize())
            throw new IOException(TRACE_CONTEXT + ": packet length " + length);
        // readFully throws at the end of the stream, and that also ends the reader.
        m_in.readFully(data.getData(), HEADER, length - HEADER);
        data.setUsedLength(length);
        return data;
    }

    private void readPackets()
    {
        try
        {
            while (true)
            {
                DSData data = receive();
                int type = new PacketAPCP(data).getMessageType();
                // The payload view excludes the header and stops at the packet's used length.
                ByteBuffer b = ByteBuffer.wrap(data.getData(), HEADER, data.getUsedLength() - HEADER).slice();
                Log.trace(TRACE_CONTEXT, Integer.toHexString(type));
                switch (type)
                {
                    case AVMPStatus.USER_LOGIN_STATUS:
                        loginAnswered(b);
                        break;
                    case MAP_STATUS:
                        synchronized (this)
                        {
                            // A reply for a drive beyond the login's count is ignored, but waiters
                            // are still woken.
                            int drive = b.get() & 0xff;
                            if (drive < m_mapReplies.length)
                            {
                                m_mapReplies[drive] = b.get() & 0xff;
                                // ORing means the appliance can make a drive read-only but never
                                // clear a read-only request.
                                m_readOnly[drive] |= b.get() != 0;
                            }
                            notifyAll();
                        }
                        break;
                    case READ_REQUEST:
                        // The sector is read as an unsigned 32-bit value and the count as unsigned
                        // 16 bits. The reply is sent on this thread, so no other packet is handled
                        // before it.
                        serveRead(b.get() & 0xff, b.getInt() & 0xffffffffL, b.getShort() & 0xffff);
                        break;
                    case WRITE_REQUEST:
                        // The whole packet is passed, because the sector data follows at HEADER +
                        // 7.
                        serveWrite(data, b.get() & 0xff, b.getInt() & 0xffffffffL, b.getShort() & 0xffff);
                        break;
                    case STATUS:
                        synchronized (this)
                        {
                            int count = b.get() & 0xff;
                            // Counts beyond the known drives are ignored, and so are their ints.
                            for (int i = 0; i < count && i < m_remoteBytes.length; i++)
                                m_remoteBytes[i] = b.getInt();
                            // Bumping the count tells requestStatusMessages that a fresh answer
                            // came.
                            m_nStatusAnswers++;
                            notifyAll();
                        }
                        break;
                    case RESERVE_STATUS:
                        m_bReserveKVM = b.get() != 0;
                        if (m_parent != null)
                            m_parent.setLockState(m_bReserveKVM);
                        break;
                    case USB_RESET_STATUS:
                        Log.info(TRACE_CONTEXT, Integer.toHexString(type));
                        break;
                    default:
                        // Unknown types are logged and skipped; receive has already consumed the
                        // whole packet, so the stream stays in step.
                        Log.warn(TRACE_CONTEXT, Integer.toHexString(type));
                }
            }
        }
        catch (Exception e)
        {
            // The loop ends only through an exception: end of stream, a closed socket, a bad
            // length or a failed reply.
            Log.trace(TRACE_CONTEXT, e.toString());
        }
        synchronized (m_status)
        {
            // close runs under m_status, so a login waiter sees m_bConnected false as soon as it
            // wakes.
            close();
            m_status.notifyAll();
        }
        synchronized (this)
        {
            // Wakes mapDrive and requestStatusMessages, which then see m_bRunning false.
            notifyAll();
        }
    }

    private void loginAnswered(ByteBuffer b)
    {
        synchronized (m_status)
        {
            m_status.setLoginStatus(b.get());
            // The other fields are read only for a success; a failure leaves the flags false and
            // the arrays empty.
            if (m_status.getLoginStatus() == AVMPStatus.LOGIN_SUCCEEDED)
            {
                int drives = b.get() & 0xff;
                m_bSimpleDevice = b.get() != 0;
                m_bSupportsReserve = b.get() != 0;
                m_bReadWriteMedia = b.get() != 0;
                synchronized (this)
                {
                    // The drive count in the session parameters and the per-drive array lengths
                    // are set together here.
                    m_sessionParameters.m_nNumberOfDevices = drives;
                    m_mapReplies = new int[drives];
                    m_readOnly = new boolean[drives];
                    m_remoteBytes = new int[drives];
                    m_writtenBytes = new long[drives];
                }
            }
            // Set on failure too, so login stops waiting.
            m_bLoginAnswered = true;
            m_status.notifyAll();
        }
    }

    private void serveRead(int drive, long sector, int count) throws IOException
    {
        LocalDrive ld = m_localDrives.getRemoteDriveToLocalDriveMapping(drive);
        DSData data = new DSData(HEADER, Packet.PACKET_LENGTH_OFFSET);
        ByteBuffer b = payload(data);
        // With 512-byte sectors, a count of 16 gives 8192 = MAX_TRANSFER and is served, while 17
        // is refused.
        int length = ld == null ? 0 : count * ld.getSectorSize();
        int status = 1;
        if (ld != null && length <= MAX_TRANSFER && sector + count <= ld.getSectorCount())
        {
            try
            {
                // The sectors go straight into the reply after 8 payload bytes: drive, status,
                // sector int and count short.
                ld.readSectors(sector, count, data.getData(), HEADER + 8);
                status = 0;
            }
            catch (IOException e)
            {
                Log.error(TRACE_CONTEXT, e.toString());
            }
        }
        // The fields echo the request, with the sector cast back to an int.
        b.put((byte) drive).put((byte) status).putInt((int) sector).putShort((short) count);
        // Only a successful reply carries the sectors.
        if (status == 0)
            b.position(b.position() + length);
        // If this send fails, the IOException ends the reader.
        send(data, READ_DATA, b.position());
    }

    private void serveWrite(DSData request, int drive, long sector, int count) throws IOException
    {
        LocalDrive ld = m_localDrives.getRemoteDriveToLocalDriveMapping(drive);
        int status = 1;
        boolean readOnly;
        synchronized (this)
        {
            // A drive beyond the login's count counts as read-only.
            readOnly = drive >= m_readOnly.length || m_readOnly[drive];
        }
        int length = ld == null ? 0 : count * ld.getSectorSize();
        // The drive must be mapped, writable and in range, and the packet must hold every sector;
        // 2 sectors of 512 bytes need HEADER + 7 + 1024 used bytes.
        if (ld != null && !readOnly && sector + count <= ld.getSectorCount()
                && HEADER + 7 + length <= request.getUsedLength())
        {
            try
            {
                // Sector data starts after the drive, sector and count fields, 7 bytes in all.
                ld.writeSectors(sector, count, request.getData(), HEADER + 7);
                synchronized (this)
                {
                    // This total is the long[] that getBytesReadFromLocal returns.
                    m_writtenBytes[drive] += length;
                }
                status = 0;
            }
            catch (IOException e)
            {
                Log.error(TRACE_CONTEXT, e.toString());
            }
        }
        DSData data = new DSData(HEADER, Packet.PACKET_LENGTH_OFFSET);
        ByteBuffer b = payload(data);
        // The write reply carries only the drive and the status.
        b.put((byte) drive).put((byte) status);
        send(data, WRITE_STATUS, b.position());
    }
    //}}}
}
