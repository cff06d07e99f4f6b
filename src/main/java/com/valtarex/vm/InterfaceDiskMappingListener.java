package com.valtarex.vm;

/////////////////////////////////////////////////////////////////////////////
   /**
    * An instance of this class is implemented by any class which is to be
    * notified that the user mapped (or unmapped) a disk.
    *****************************************************************************/
public interface InterfaceDiskMappingListener
{
/////////////////////////////////////////////////////////////////////////
    void listenerDiskMapping(int iDriveId,
            int diskId,
            boolean isMapped);
 
}
