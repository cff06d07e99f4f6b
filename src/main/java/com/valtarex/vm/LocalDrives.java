/*
 * Keeps the image-file drives offered to the appliance in a list, plus the listeners to tell when
 * that list or a drive changes. Reads and writes of the drive list lock on the list itself. The
 * listener list is not locked, and listeners are called after that lock is released. Mapping and
 * unmapping look up the drive's position in the list and pass it to the session, so setSession
 * must be called before emulateDrive or stopEmulation.
 */
package com.valtarex.vm;

import com.valtarex.lib.errors.GenericException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The local image files offered to the appliance. Mapping goes through the appliance session;
 * the registered local-drive listeners are told of every change.
 */
public class LocalDrives
{
    private final List m_drives = new ArrayList();
    private final List m_listeners = new ArrayList();
    private ApplianceSession m_session;

    void setSession(ApplianceSession session)
    {
        m_session = session;
    }

    public void registerLocalDriveChangeListener(InterfaceLocalDriveChangeListener listener)
    {
        m_listeners.add(listener);
    }

    public void addDriveFromImageFile(int type, String fileName, int sectorSize, long sectorCount)
            throws GenericException
    {
        // A file that cannot be read is refused with the file name as the message; no drive is
        // added and no listener is told. Duplicates are not checked here; callers can use
        // isFileAlreadyInList first.
        if (!new File(fileName).canRead())
        {
            throw new GenericException(fileName);
        }
        synchronized (m_drives)
        {
            m_drives.add(new LocalDrive(type, fileName, sectorSize, sectorCount));
        }
        for (int i = 0; i < m_listeners.size(); i++)
            ((InterfaceLocalDriveChangeListener) m_listeners.get(i)).listenerLocalDriveAdded();
    }

    void notifyChanged()
    {
        for (int i = 0; i < m_listeners.size(); i++)
            ((InterfaceLocalDriveChangeListener) m_listeners.get(i)).listenerLocalDriveChanged();
    }

    public boolean isFileAlreadyInList(String fileName)
    {
        // Paths are compared in absolute form, so a relative and an absolute name for the same
        // file match; names that differ only by "." or ".." segments still differ.
        String path = new File(fileName).getAbsolutePath();
        for (int i = 0; i < getLocalDriveCount(); i++)
        {
            if (new File(getLocalDriveByIndex(i).getModelName()).getAbsolutePath().equals(path))
                return true;
        }
        return false;
    }

    public int getLocalDriveCount()
    {
        synchronized (m_drives)
        {
            return m_drives.size();
        }
    }

    public LocalDrive getLocalDriveByIndex(int index)
    {
        synchronized (m_drives)
        {
            // An index out of range, such as the -1 that getIndexOfLocalDrive returns for a drive
            // not in the list, gives null instead of throwing.
            return index >= 0 && index < m_drives.size() ? (LocalDrive) m_drives.get(index) : null;
        }
    }

    public int getIndexOfLocalDrive(LocalDrive localDrive)
    {
        synchronized (m_drives)
        {
            return m_drives.indexOf(localDrive);
        }
    }

    //! the local drive mapped to the remote drive, or null
    public LocalDrive getRemoteDriveToLocalDriveMapping(int remoteDrive)
    {
        // Unmapped drives report -1, so asking for remote drive -1 returns the first unmapped
        // drive.
        for (int i = 0; i < getLocalDriveCount(); i++)
        {
            LocalDrive ld = getLocalDriveByIndex(i);
            if (ld.getDriveNumber() == remoteDrive)
                return ld;
        }
        return null;
    }

    public int getNumberOfMappedDrives()
    {
        int count = 0;
        for (int i = 0; i < getLocalDriveCount(); i++)
        {
            if (getLocalDriveByIndex(i).isMapped())
                count++;
        }
        return count;
    }

    //! maps the drive as a remote drive of the appliance, with the user's read-only choice
    public boolean emulateDrive(LocalDrive localDrive, int mediaType)
    {
        // The position in the list is passed, not the drive object; it is -1 for a drive that was
        // never added.
        return m_session.mapDrive(getIndexOfLocalDrive(localDrive), localDrive.isLocalDriveReadOnly());
    }

    public void stopEmulation(LocalDrive localDrive)
    {
        m_session.unmapDrive(getIndexOfLocalDrive(localDrive));
    }
}
