package com.valtarex.vm;

//! Virtual disk information handed to InterfaceVDiskInfoListener
public class VDiskInfo
{
}
