package com.valtarex.kvm.comm.client;

//! Obfuscator flag: never set, it stays false
public class ConfigHolder
{
	/**
	 * Nothing shown here sets it; as a static it starts false.
	 */
	public static boolean flag;
}
