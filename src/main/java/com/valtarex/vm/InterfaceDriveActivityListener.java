/*
 * Callbacks that report sector reads, writes and errors per drive; errorType uses the two distinct
 * bit values declared here.
 */
package com.valtarex.vm;

public interface InterfaceDriveActivityListener
{
    static public final int DRIVE_ERROR_READ = 0x01;
    static public final int DRIVE_ERROR_WRITE = 0x02;
    
    void driveRead(int iDriveId, int iSectorCount);
    void driveWrite(int iDriveId, int iSectorCount);
    void driveError(int iDriveId, int errorType);
}
