/*
 * Declares the native drive operations in two groups. Name-based calls find drives, check media
 * and access rights, query CD or floppy capacity and the CD table of contents, and lock, unlock or
 * eject a CD. Handle-based calls use the int that openDrive returns for seeking, reading, writing,
 * writability checks and closeDrive. Every method except the two writability checks reports
 * failure by throwing GenericException.
 */
package com.valtarex.vm;

/**
 * This interface defines the contracts between this class and whatever mechanism is
 * used to access the OS-specific drive access API.
 * This class abstracts the call structure and conventions onto an OS-neutral Java interface.
 */
public interface InterfaceNativeLibrary
{

    void initLib()
            throws com.valtarex.lib.errors.GenericException;

    int findDrives(String pszCDDrives[], String pszFDDrives[])
            throws com.valtarex.lib.errors.GenericException;

    boolean storageCheckVerify(String sz)
            throws com.valtarex.lib.errors.GenericException;

    boolean hasAccessRights(String s1)
            throws com.valtarex.lib.errors.GenericException;

    int getCdCapacity(String sz, int aiCapacity[])
            throws com.valtarex.lib.errors.GenericException;

    int getCdToc(String sz, byte abCDToc[])
            throws com.valtarex.lib.errors.GenericException;

    int getFloppyCapacity(String sz, int aiCapacity[])
            throws com.valtarex.lib.errors.GenericException;

    int lockCd(String szName)
            throws com.valtarex.lib.errors.GenericException;

    int unlockCd(String szName)
            throws com.valtarex.lib.errors.GenericException;

    int ejectCd(String szName)
            throws com.valtarex.lib.errors.GenericException;

    /**
     * closeDrive takes the same kind of isCd flag along with the handle.
     */
    int openDrive(String driveLetter_, boolean asLocker, boolean isCd)
            throws com.valtarex.lib.errors.GenericException;

    void closeDrive(int handle, boolean isCd)
            throws com.valtarex.lib.errors.GenericException;

    void seekDrive(int handle, long offset)
            throws com.valtarex.lib.errors.GenericException;

    /**
     * The three readDrive overloads take an explicit length, the whole buffer, or a start sector
     * and sector count.
     */
    int readDrive(int handle, int length, byte buffer[])
            throws com.valtarex.lib.errors.GenericException;

    int readDrive(int handle, byte buffer[])
            throws com.valtarex.lib.errors.GenericException;

    int readDrive(int handle, int sector, int count, byte buffer[])
            throws com.valtarex.lib.errors.GenericException;

    int readCDDevice(int handle, int sector, byte buffer[])
            throws com.valtarex.lib.errors.GenericException;

    int writeDrive(int handle, byte buffer[])
            throws com.valtarex.lib.errors.GenericException;

    /**
     * Takes a readCount along with the start sector and sector count for the handle.
     */
    int writeSectors(int readCount, int handle, int startSector, int sectorCount, byte buffer[])
            throws com.valtarex.lib.errors.GenericException;

    boolean isFloppyWritable(int handle);

    boolean isDeviceWritable(int handle);

}
