package com.valtarex.kvm.client.config;

//! Obfuscator flags: never set, they stay false
public class ConfigHolder
{
	/**
	 * Nothing shown here sets these; as statics they start false.
	 */
	public static boolean debugMode;
	public static boolean stateFlag;
	public static boolean toggle;
	public static boolean enabled;
}
