/*
 * Waits for a native call by polling the volatile m_bReturnedFromMethod and m_exception fields,
 * which another thread sets, sleeping nMillis between checks for at most nLoopCnt rounds.
 */
package com.valtarex.vm;

import com.valtarex.lib.errors.GenericException;

public abstract class NativeHelper
{
	protected volatile boolean m_bReturnedFromMethod = false;
	protected int nLoopCnt = 100;
	protected int nMillis = 100;
	protected volatile GenericException m_exception = null;

	/*******************************************************************************
	 * Protected Helper
	 ******************************************************************************/
	protected void waitForNativeMethod()
	{
		int flag = AbstractJFrameVM.branchFlag;
		do
		{
			// nLoopCnt is a field that is never reset, so the 100 rounds are shared by every call
			// on one object.
			if (nLoopCnt-- <= 0)
				return;
			if (m_bReturnedFromMethod)
				return;
			if (m_exception != null)
				return;
			try
			{
				Thread.sleep(nMillis);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return;
			}
		} while (flag == 0);
	}
}
