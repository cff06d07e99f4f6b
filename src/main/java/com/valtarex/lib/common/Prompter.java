/*
 * Declares calls to apply Properties, open a session that returns a ConnectionInfo, run a numbered
 * command with arguments, and show a message over a window.
 */
package com.valtarex.lib.common;

import java.awt.Window;
import java.util.Properties;

public interface Prompter
{
  int applyProperties(Properties paramProperties);
  
  ConnectionInfo openSession(String paramString, int paramInt);
  
  int runCommand(int paramInt, String[] paramArrayOfString);
  
  void showMessage(Window paramWindow, String paramString, int paramInt);
}
