// Stand-in for the Windows library that names the Windows launcher. There is no Windows
// here, so it has no launcher to report and always refuses.
package com.valtarex.lib.win32;

import com.valtarex.lib.errors.GenericException;

public class Win32Library
{
	public String getLauncherPath() throws GenericException
	{
		throw new GenericException("no Windows launcher on this platform");
	}
}
