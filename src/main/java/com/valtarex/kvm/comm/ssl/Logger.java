package com.valtarex.kvm.comm.ssl;

import com.valtarex.lib.state.Log;

//! The SSL helper's logger, writing through the shared log
class Logger
{
	private static final Logger instance = new Logger();

	static Logger getInstance()
	{
		return instance;
	}

	void log(String msg)
	{
		// Every message is logged under this class's name at INFO.
		Log.log(Logger.class.getName(), msg);
	}
}
