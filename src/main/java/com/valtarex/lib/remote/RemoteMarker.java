package com.valtarex.lib.remote;

//! Marker interface
public interface RemoteMarker {

}
