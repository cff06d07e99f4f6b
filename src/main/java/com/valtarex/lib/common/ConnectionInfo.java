/*
 * Declares read-only accessors for a connection: a numeric code, flags, type and timestamp, the
 * remote address, port and host name, secure and trusted states, and the local certificate and
 * private key alongside the peer's certificate.
 */
package com.valtarex.lib.common;

import java.net.InetAddress;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public abstract interface ConnectionInfo
{
  public abstract int getCode();
  
  public abstract byte getFlags();
  
  public abstract InetAddress getAddress();
  
  public abstract int getPort();
  
  public abstract boolean isSecure();
  
  public abstract boolean isTrusted();
  
  public abstract long getTimestamp();
  
  public abstract byte getType();
  
  public abstract X509Certificate getCertificate();
  
  public abstract PrivateKey getPrivateKey();
  
  public abstract X509Certificate getPeerCertificate();
  
  public abstract String getHostName();
}
