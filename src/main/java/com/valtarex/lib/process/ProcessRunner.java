/*
 * Launches an external command and returns its exit code, after checking that an absolute command
 * path names an existing readable file. In template mode the OS name property picks one of three
 * launchers: a Windows-style exec, or wrapping the command line into a template from PlatformInfo.
 * Otherwise the command line is passed directly to Runtime.exec. A ProcessWatcher handles the
 * running process's output until waitFor returns. Log tags, messages, template keys and
 * placeholders all come from encodedStrings, which is decoded once at class initialization.
 */
package com.valtarex.lib.process;

import com.valtarex.kvm.client.config.ConfigHolder;
import com.valtarex.lib.errors.FileStateException;
import com.valtarex.lib.errors.GenericException;
import com.valtarex.lib.errors.InvalidFileException;
import com.valtarex.lib.errors.MissingFileException;
import com.valtarex.lib.errors.ResourceException;
import com.valtarex.lib.state.Log;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;

public class ProcessRunner
{
  /**
   * Resolved once in the static block from a system property with a fallback; supplies the
   * templates used by runTemplateProcess and runAlternateProcess.
   */
  static final PlatformInfo platform;
  /**
   * Read with an empty default, so the startsWith tests in run never see null.
   */
  private static String osName;
  
  /**
   * Each entry is decoded by toXorChars and then decode. Index 3 is the tag in every Log call; the
   * other indices are messages, template keys and the placeholder pattern. This initializer runs
   * before the static block because it comes first in the source.
   */
  private static final String[] encodedStrings = { decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")) };
  
  static
  {
    platform = PlatformInfo.forName(System.getProperties().getProperty(decode(toXorChars("")), decode(toXorChars(""))));
    osName = System.getProperties().getProperty(decode(toXorChars("")), "");
  }
  
  /**
   * Returns the process exit code. Null params becomes an empty string. Exceptions raised inside
   * the try are wrapped in GenericException, while those from checkExecutablePath reach the caller
   * as their own types.
   */
  public static int run(String cmd, String params, boolean useTemplate, boolean displayOutput) throws GenericException, InvalidFileException, FileStateException, MissingFileException
  {
    // Snapshot of PlatformInfo.checkFlag taken before checkExecutablePath can change it; this
    // snapshot alone decides the toggle at the end.
    final boolean flag;
    if (PlatformInfo.checkFlag) {
      flag = true;
    } else {
      flag = false;
    }
    int returnCode = 0;
    if ((cmd == null) || (cmd.length() <= 0)) {
      throw new InvalidFileException(encodedStrings[22], new File(""));
    }
    if (params == null) {
      params = "";
    }
    Log.debug(encodedStrings[3], encodedStrings[19] + cmd + encodedStrings[21] + params + "");
    // Called outside the try, so its checked exceptions are not wrapped in GenericException.
    checkExecutablePath(cmd);
    Process p = null;
    ProcessWatcher w = null;
    try
    {
      if (useTemplate)
      {
        Log.debug(encodedStrings[3], encodedStrings[29] + osName);
        // Prefixes are tested in order and the first match wins; any other OS name falls through
        // to runTemplateProcess.
        if (osName.startsWith(encodedStrings[27]))
        {
          p = buildWindowsProcess(cmd, params);
        }
        else if (osName.startsWith(encodedStrings[18]))
        {
          p = runAlternateProcess(cmd, params);
        }
        else
        {
          p = runTemplateProcess(cmd, params);
        }
      }
      else
      {
        // Runtime.exec(String) splits this single string on whitespace into the program and its
        // arguments.
        String execCmd = buildCommandLine(cmd, params, false);
        Log.debug(encodedStrings[3], encodedStrings[23] + execCmd + "");
        p = Runtime.getRuntime().exec(execCmd);
      }
      try
      {
        w = new ProcessWatcher(p, displayOutput);
        w.start();
        Log.debug(encodedStrings[3], encodedStrings[28]);
      }
      catch (ResourceException e)
      {
        Log.warn(encodedStrings[3], encodedStrings[26]);
      }
      // Blocks until the process exits; an interrupt lands in the catch below.
      returnCode = p.waitFor();
      Log.debug(encodedStrings[3], encodedStrings[25] + cmd + encodedStrings[24] + returnCode);
    }
    catch (Exception e)
    {
      Log.debug(encodedStrings[3], encodedStrings[20], e);
      if (p != null) {
        p.destroy();
      }
      if (w != null)
      {
        w.stopWatching();
        w = null;
      }
      throw new GenericException(e);
    }
    if (w != null)
    {
      w.stopWatching();
      w = null;
    }
    // Runs only on normal completion, when checkFlag was set at entry.
    if (flag)
    {
      ConfigHolder.stateFlag = !ConfigHolder.stateFlag;
    }
    return returnCode;
  }
  
  /**
   * Builds the command line with the third argument true, then prefixes it with encodedStrings[13]
   * before exec.
   */
  private static Process buildWindowsProcess(String cmd, String params)
    throws IOException
  {
    String execCmd = buildCommandLine(cmd, params, true);
    Log.debug(encodedStrings[3], encodedStrings[14] + execCmd + "");
    return Runtime.getRuntime().exec(encodedStrings[13] + execCmd + "");
  }
  
  private static Process runTemplateProcess(String cmd, String params)
    throws IOException
  {
    String execCmd = buildCommandLine(cmd, params, false);
    Log.debug(encodedStrings[3], encodedStrings[9] + execCmd + "");
    // replaceAll treats encodedStrings[10] as a regex, and quoteReplacement keeps any $ or \ in
    // the command line literal.
    String command = platform.getTemplate(encodedStrings[11]).replaceAll(encodedStrings[10], Matcher.quoteReplacement(execCmd));
    Log.debug(encodedStrings[3], encodedStrings[12] + command + "");
    return Runtime.getRuntime().exec(command);
  }
  
  private static Process runAlternateProcess(String cmd, String params)
    throws IOException
  {
    String execCmd = buildCommandLine(cmd, params, false);
    Log.debug(encodedStrings[3], encodedStrings[17] + execCmd + "");
    // Same substitution as runTemplateProcess, but uses the template stored under
    // encodedStrings[15].
    String command = platform.getTemplate(encodedStrings[15]).replaceAll(encodedStrings[10], Matcher.quoteReplacement(execCmd));
    Log.debug(encodedStrings[3], encodedStrings[16] + command + "");
    return Runtime.getRuntime().exec(command);
  }
  
  // Wraps a command containing spaces (the part after a drive prefix, if any) before appending the parameters.
  private static String buildCommandLine(String cmd, String params, boolean suppressLogging)
  {
    final boolean flag;
    if (PlatformInfo.checkFlag) {
      flag = true;
    } else {
      flag = false;
    }
    quoting:
    {
      // Applies only when the third argument is true and cmd contains a space; otherwise cmd is
      // returned unchanged before the params.
      if ((suppressLogging) && (cmd.indexOf(' ') >= 0))
      {
        int posn = cmd.indexOf(':');
        if (posn >= 0)
        {
          // For a value such as C:\dir x\a.exe the colon is at index 1, so drivePart is "C:" and
          // the remainder starts at index 2.
          String drivePart = cmd.substring(0, posn + 1);
          if (cmd.length() > posn + 1) {
            cmd = drivePart + "" + cmd.substring(posn + 1) + "";
            if (flag) {
              cmd = drivePart;
            }
          } else {
            // A colon as the last character leaves only the drive part.
            cmd = drivePart;
          }
          if (!flag) {
            // Breaking out skips the outer wrap, so a path that has a drive prefix is wrapped only
            // once.
            break quoting;
          }
        }
        cmd = "" + cmd + "";
      }
    }
    // Always joined with a single space, so empty params leave a trailing space.
    return cmd + " " + params;
  }
  
  /**
   * Relative paths return without any check. For an absolute path, the existence, regular-file and
   * readability checks run in that order, and the first failure decides the exception. For
   * example, a directory passes exists and then throws FileStateException.
   */
  public static void checkExecutablePath(String cmd)
    throws GenericException, InvalidFileException, FileStateException, MissingFileException
  {
    final boolean flag;
    if (PlatformInfo.checkFlag) {
      flag = true;
    } else {
      flag = false;
    }
    Log.debug(encodedStrings[3], encodedStrings[1] + cmd + "");
    File f = new File(cmd);
    if (!f.isAbsolute())
    {
      Log.debug(encodedStrings[3], encodedStrings[6]);
      return;
    }
    if (!f.exists())
    {
      Log.debug(encodedStrings[3], encodedStrings[0] + cmd + "");
      throw new InvalidFileException(encodedStrings[5], f);
    }
    if (!f.isFile())
    {
      Log.debug(encodedStrings[3], encodedStrings[4] + cmd + "");
      throw new FileStateException(encodedStrings[8], f);
    }
    if (!f.canRead())
    {
      Log.debug(encodedStrings[3], encodedStrings[2] + cmd + "");
      throw new MissingFileException(encodedStrings[7], f);
    }
    // Runs only after every check has passed for an absolute path.
    if (ConfigHolder.stateFlag) {
      PlatformInfo.checkFlag = !flag;
    }
  }
  
  // First decoding step: a single-character string gets its character xored with 0x51.
  private static char[] toXorChars(String s)
  {
    char[] chars = s.toCharArray();
    int length;
    // The loop makes one pass: any length other than one returns immediately, and a length of one
    // fails the loop test.
    do
    {
      length = chars.length;
      if (length != 1) {
        return chars;
      }
    } while (length == 0);
    chars[0] = ((char)(chars[0] ^ 'Q'));
    return chars;
  }
  
  // Second decoding step: xors each character with a repeating five-value key.
  private static String decode(char[] encodedChars)
  {
    // Aliases the input array, so the xor happens in place. Index 7 gives 7 % 5 = 2, which uses
    // key 30.
    char[] decodedChars = encodedChars;
    int i = 0;
    while (i < decodedChars.length)
    {
      int key = 0;
      if (i % 5 == 0) {
        key = 57;
      } else if (i % 5 == 1) {
        key = 5;
      } else if (i % 5 == 2) {
        key = 30;
      } else if (i % 5 == 3) {
        key = 25;
      } else {
        key = 81;
      }
      decodedChars[i] = ((char)(decodedChars[i] ^ key));
      i++;
    }
    // intern returns the canonical String instance for the decoded text.
    return new String(decodedChars).intern();
  }
}
