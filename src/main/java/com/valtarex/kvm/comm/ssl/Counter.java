package com.valtarex.kvm.comm.ssl;

//! Obfuscator counter: never set, it stays 0
class Counter
{
	/**
	 * Nothing shown here sets it; as a static int it starts at 0.
	 */
	static int count;
}
