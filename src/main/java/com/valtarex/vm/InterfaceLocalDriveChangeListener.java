package com.valtarex.vm;

/////////////////////////////////////////////////////////////////////////////
   /**
    * An instance of this class is implemented by any class which is to be
    * notified:
    * @see #listenerLocalDriveChanged
    *****************************************************************************/
public interface InterfaceLocalDriveChangeListener
{
/////////////////////////////////////////////////////////////////////////
   /**
    * This method is called by whatever the listener is listening to.
    *****************************************************************************/
    void listenerLocalDriveAdded();
    void listenerLocalDriveRemoved();
    void listenerLocalDriveRemoved(int iDriveId, boolean allDrivesRemoved);
    void listenerLocalDriveChanged();
}
