/*
 * Runs a small shell script through ProcessRunner. It checks that run returns the child's exit
 * code and prints the child's output only when its last flag is true, and that an empty command is
 * refused. It also checks that checkExecutablePath raises a separate exception for a missing path,
 * a directory and an unreadable file, while a bare relative name passes.
 */
package com.valtarex.lib.process;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.valtarex.lib.errors.FileStateException;
import com.valtarex.lib.errors.InvalidFileException;
import com.valtarex.lib.errors.MissingFileException;

class ProcessRunnerTest
{
    @TempDir
    File dir;

    private File script() throws Exception
    {
        File script = new File(dir, "job.sh");
        // The script prints "out-" plus its argument and exits with that argument, so "7" gives
        // exit code 7 and the line "out-7".
        Files.write(script.toPath(), "#!/bin/sh\necho out-$1\nexit $1\n".getBytes());
        assertTrue(script.setExecutable(true));
        return script;
    }

    @Test
    void runReturnsTheExitCodeAndShowsOutputWhenAsked() throws Exception
    {
        File script = script();
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.out is replaced so the child's echoed output can be captured. It is restored in
        // finally so later tests print normally even if an assertion fails.
        System.setOut(new PrintStream(out, true));
        try
        {
            assertEquals(7, ProcessRunner.run(script.getPath(), "7", false, true));
            assertEquals(3, ProcessRunner.run(script.getPath(), "3", true, false));
        }
        finally
        {
            System.setOut(old);
        }
        // Only the call whose last flag was true shows its output.
        assertTrue(out.toString().contains("out-7"));
        assertFalse(out.toString().contains("out-3"));
    }

    @Test
    void runRefusesAnEmptyCommand()
    {
        assertThrows(InvalidFileException.class, () -> ProcessRunner.run("", "", false, false));
    }

    @Test
    void checkExecutablePathRefusesEachBadPathWithItsOwnException() throws Exception
    {
        assertThrows(InvalidFileException.class,
                () -> ProcessRunner.checkExecutablePath(new File(dir, "missing").getAbsolutePath()));
        assertThrows(FileStateException.class, () -> ProcessRunner.checkExecutablePath(dir.getAbsolutePath()));
        // A name with no directory part is accepted without an exception.
        ProcessRunner.checkExecutablePath("relative-name");
        File locked = script();
        assertTrue(locked.setReadable(false, false));
        // Root can read a file with read permission removed, so the test is skipped there instead
        // of failing.
        assumeFalse(locked.canRead(), "root reads every file");
        assertThrows(MissingFileException.class, () -> ProcessRunner.checkExecutablePath(locked.getAbsolutePath()));
    }
}
