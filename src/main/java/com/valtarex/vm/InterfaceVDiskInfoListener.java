package com.valtarex.vm;

// this implements the public listener for vDiskInfromation
public interface InterfaceVDiskInfoListener
{
    void listenerVDiskInfo(VDiskInfo info);
}
