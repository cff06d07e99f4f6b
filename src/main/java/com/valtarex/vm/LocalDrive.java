package com.valtarex.vm;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * A local image file offered as a drive: its type, sector size and count, the user's
 * read-only choice and the remote drive it is mapped to. It reads and writes the file's sectors.
 */
public class LocalDrive
{
    public static final int TYPE_ISO = 5;   // 2048-byte sector image
    public static final int TYPE_IMG = 6;   // 512-byte sector image

    private final int m_nType;
    private final String m_szFileName;
    private final int m_nSectorSize;
    private final long m_lSectorCount;
    private boolean m_bReadOnly = false;
    private int m_nDriveNumber = -1;
    private RandomAccessFile m_file;

    LocalDrive(int type, String fileName, int sectorSize, long sectorCount)
    {
        m_nType = type;
        m_szFileName = fileName;
        m_nSectorSize = sectorSize;
        m_lSectorCount = sectorCount;
    }

    public String getModelName()
    {
        return m_szFileName;
    }

    public int getMediaType()
    {
        // Any type but TYPE_ISO, an unknown one included, reports floppy media.
        return m_nType == TYPE_ISO ? DriveInfo.TYPE_CD : DriveInfo.TYPE_FLOPPY;
    }

    public int getSectorSize()
    {
        return m_nSectorSize;
    }

    public long getSectorCount()
    {
        return m_lSectorCount;
    }

    public boolean isImgOrIsoFile()
    {
        return m_nType == TYPE_ISO || m_nType == TYPE_IMG;
    }

    //! a floppy image whose file may be written
    public boolean isLocalDriveWriteable()
    {
        // An ISO image is never writeable, whatever its file permissions; the permission is
        // checked again on every call.
        return m_nType == TYPE_IMG && new File(m_szFileName).canWrite();
    }

    public boolean isReadOnly()
    {
        // This follows the file, not the user's choice held by isLocalDriveReadOnly.
        return !isLocalDriveWriteable();
    }

    //! the user's read-only choice
    public boolean isLocalDriveReadOnly()
    {
        return m_bReadOnly;
    }

    public void setLocalDriveReadOnly(boolean readOnly)
    {
        m_bReadOnly = readOnly;
    }

    //! the remote drive this one is mapped to, -1 when it is not mapped
    public int getDriveNumber()
    {
        return m_nDriveNumber;
    }

    public boolean isMapped()
    {
        // Any drive number from 0 up counts as mapped; -1 marks an unmapped drive.
        return m_nDriveNumber >= 0;
    }

    public boolean isEmulated()
    {
        return isMapped();
    }

    synchronized void open(int driveNumber, boolean readOnly) throws IOException
    {
        // In "r" mode a later writeSectors fails with an IOException; "rw" creates the file if it
        // is missing.
        m_file = new RandomAccessFile(m_szFileName, readOnly ? "r" : "rw");
        m_nDriveNumber = driveNumber;
    }

    synchronized void close()
    {
        // The drive reads as unmapped even if closing the file fails.
        m_nDriveNumber = -1;
        try
        {
            if (m_file != null)
                m_file.close();
        }
        catch (IOException e)
        {
            // nothing more to release
        }
        // Cleared even after a failed close, so later reads and writes throw.
        m_file = null;
    }

    //! reads count sectors from sector on into buffer at offset; past the end of the file it reads zeros
    synchronized void readSectors(long sector, int count, byte[] buffer, int offset) throws IOException
    {
        if (m_file == null)
            throw new IOException(m_szFileName);
        // For example 4 ISO sectors are 4 × 2048 = 8192 bytes.
        int length = count * m_nSectorSize;
        // Zeroed first, so bytes the read loop never reaches, past the end of the file, stay zero.
        Arrays.fill(buffer, offset, offset + length, (byte) 0);
        // The offset is a long, so sector 10 of an ISO seeks to byte 20480.
        m_file.seek(sector * m_nSectorSize);
        int done = 0;
        int n;
        while (done < length && (n = m_file.read(buffer, offset + done, length - done)) > 0)
            done += n;
    }

    synchronized void writeSectors(long sector, int count, byte[] buffer, int offset) throws IOException
    {
        if (m_file == null)
            throw new IOException(m_szFileName);
        m_file.seek(sector * m_nSectorSize);
        // Writing past the end of the file makes it longer.
        m_file.write(buffer, offset, count * m_nSectorSize);
    }
}
