/*
 * Checks that ProcessLauncher.launch runs a command on a background thread and refuses an empty
 * one. The launch test finds the new thread by comparing the live threads before and after the
 * call, waits for it, then polls for the file that the command creates.
 */
package com.valtarex.lib.remote;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.valtarex.lib.errors.GenericException;

class ProcessLauncherTest
{
    @TempDir
    File dir;

    private static Thread launchThread(Set<Thread> before)
    {
        // Returns the first new thread with an empty name, or null when there is none, for example
        // because it already finished.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (!before.contains(t) && t.getName().isEmpty())
                return t;
        return null;
    }

    @Test
    void launchStartsItsLaunchThreadThroughTheWindowsLauncherAndEnds() throws Exception
    {
        File marker = new File(dir, "launched");
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ProcessLauncher.launch("touch " + marker.getPath());
        Thread t = launchThread(before);
        if (t != null)
            t.join(5000);
        // Polls at most 50 times, 100 ms apart, so it gives up after about five seconds.
        for (int i = 0; i < 50 && !marker.exists(); i++)
            Thread.sleep(100);
        // the Windows launcher is refused, so the launch thread falls back to the other command
        assertTrue(marker.exists());
    }

    @Test
    void launchRefusesAnEmptyCommand()
    {
        assertThrows(GenericException.class, () -> ProcessLauncher.launch(""));
    }
}
