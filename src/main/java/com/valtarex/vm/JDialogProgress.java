/*
 * Shows a login progress dialog with a status line, a running count of elapsed seconds and a
 * cancel button, and reports back through flags that callers poll. The constructor builds the
 * layout and starts a background thread that updates the elapsed label once a second until the
 * close flag is set. Cancel clicks and window-close attempts only set the cancel flag, so the
 * caller must check wasCancelHit and call setCloseFlag and terminate itself. If a nonzero timeout
 * is given, the counter thread sets both the close and timeout flags when it is reached.
 */
package com.valtarex.vm;

import com.valtarex.lib.process.PlatformInfo;
import com.valtarex.lib.remote.ui.BaseDialog;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * Progress dialog shown while the user is logging in.
 */
public class JDialogProgress extends BaseDialog
{
   /**
    * Resource lookup used for every visible text, built from two system-property values; the
    * dialog's labels and title are fetched from it by key.
    */
   static final PlatformInfo RES = PlatformInfo
         .getInstance(System.getProperties().getProperty(unscrambleString(unscrambleChars("")),
               unscrambleString(unscrambleChars(""))));

   JPanel panel1 = new JPanel();
   JLabel jLabelStatus = new JLabel();
   JLabel jLabelElapsedTimeDesc = new JLabel();
   JLabel jLabelElapsedTime = new JLabel();
   JButton jButtonCancel = new JButton();
   /**
    * Written by the listeners on the event thread and read by the caller, so it is volatile to
    * make the change visible across threads.
    */
   volatile boolean m_bCancelHit = false;
   /**
    * Polled by the counter thread as its loop condition; once true, that thread finishes its
    * current sleep and exits.
    */
   volatile boolean m_bCloseDlg = false;
   JPanel jPanel1 = new JPanel();
   JPanel panelControls = new JPanel();
   GridBagLayout gridBagLayout1 = new GridBagLayout();
   Component componentFill;
   /**
    * Timeout in seconds as passed in; zero disables the timeout check in the counter thread.
    */
   private int m_nLoginTimeout = 0;
   /**
    * Set only from the counter thread through setLoginTimeOut, so reads from other threads need
    * volatile.
    */
   private volatile boolean m_bTimeOut = false;

   /**
    * Default constructor
    */
   public JDialogProgress()
   {
      // No owner frame, empty title, non-modal and no timeout.
      this(null, "", false, 0);
   }

   /**
    * @param nLoginTimeOut -
    *           the timeout value in seconds
    */
   public JDialogProgress(Frame frame, String title, boolean modal, int nLoginTimeOut)
   {
      super(frame, title, modal);

      /* Timeout in seconds; 0 means no timeout */
      m_nLoginTimeout = nLoginTimeOut;

      /* Do not allow button close. Must check to see if cancel button is pressed */
      setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      // The close box is routed to the same cancel flag as the button, since the default close
      // operation does nothing.
      addWindowListener(new WindowCloseListener(this));

      try
      {
         jbInit();
         jLabelStatus.setText(RES.getString(keys[6]));
         pack();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      // The counter starts immediately, so the elapsed label begins counting from construction,
      // before the dialog is shown.
      Thread thread = new Thread(new ElapsedTimeCounter(this));
      thread.start();
   }

   /**
    * Resource keys by index: 0 title, 1 cancel text, 2 elapsed-time unit, 3 content-pane
    * constraint, 4 prefix of the initial elapsed text, 5 elapsed description, 6 initial status.
    */
   private static final String[] keys = new String[]
   {
         unscrambleString(unscrambleChars("")),
         unscrambleString(unscrambleChars("")),
         unscrambleString(unscrambleChars("")),
         unscrambleString(unscrambleChars("")),
         unscrambleString(unscrambleChars("")),
         unscrambleString(unscrambleChars("")),
         unscrambleString(unscrambleChars(""))
   };

   /**
    * Sets texts and places the controls on a four-row grid: status across both columns, then
    * description and time side by side, then a filler, then the centred cancel button.
    */
   private void jbInit() throws Exception
   {
      componentFill = Box.createHorizontalStrut(8);
      jLabelElapsedTime.setText(keys[4] + RES.getString(keys[2]));
      panelControls.setLayout(gridBagLayout1);

      jButtonCancel.setText(RES.getString(keys[1]));
      jButtonCancel.addActionListener(new CancelListener(this));

      /* disable resizing */
      this.setResizable(false);

      panelControls.add(jLabelStatus,
            new GridBagConstraints(0, 0, 2, 1, 0.5, 0.0, GridBagConstraints.NORTH,
                  GridBagConstraints.NONE, new Insets(12, 12, 0, 11), 0, 0));
      panelControls.add(jLabelElapsedTimeDesc,
            new GridBagConstraints(0, 1, 1, 1, 0.5, 0.0, GridBagConstraints.EAST,
                  GridBagConstraints.NONE, new Insets(12, 12, 0, 11), 0, 0));
      panelControls.add(jLabelElapsedTime,
            new GridBagConstraints(1, 1, 1, 1, 0.5, 0.0, GridBagConstraints.WEST,
                  GridBagConstraints.NONE, new Insets(12, 0, 0, 11), 0, 0));
      panelControls.add(jButtonCancel,
            new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                  GridBagConstraints.NONE, new Insets(12, 12, 11, 11), 0, 0));

      // filler component padding out the layout
      panelControls.add(componentFill,
            new GridBagConstraints(0, 2, 2, 1, 0.5, 0.5, GridBagConstraints.CENTER,
                  GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 250, 25));

      // When keys[3] is zero-length, null is passed so the panel is added without a layout
      // constraint.
      getContentPane().add(panelControls, keys[3].length() == 0 ? null : keys[3]);

      setTitle(RES.getString(keys[0]));
      jLabelElapsedTimeDesc.setText(RES.getString(keys[5]));
   }

   public boolean isLoginTimeOut()
   {
      return m_bTimeOut;
   }

   public boolean wasCancelHit()
   {
      return m_bCancelHit;
   }

   public void setCloseFlag()
   {
      m_bCloseDlg = true;
   }

   /**
    * Rebuilds the layout before setting the new status text, then packs so the dialog resizes to
    * fit the text.
    */
   public void setStatus(String s)
   {
      try
      {
         jbInit();
         jLabelStatus.setText(s);
         pack();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   /**
    * Hides and releases the window; the counter thread still runs until setCloseFlag is called.
    */
   public void terminate()
   {
      setVisible(false);
      dispose();
   }

   /* accessors used by the elapsed-time runnable */
   static int getLoginTimeout(JDialogProgress progress)
   {
      // Static accessors let the nested counter read and set the private timeout fields through
      // the dialog reference it holds.
      return progress.m_nLoginTimeout;
   }

   static boolean setLoginTimeOut(JDialogProgress progress, boolean timeOut)
   {
      progress.m_bTimeOut = timeOut;
      // Returns its argument unchanged.
      return timeOut;
   }

   /**
    * Returns the characters of s, flipping bits of the character with a fixed mask only when s has
    * exactly one character.
    */
   private static char[] unscrambleChars(String s)
   {
      char[] chars = s.toCharArray();
      // a single-character string carries an extra mask on its only character
      if (chars.length == 1)
      {
         chars[0] ^= 0x44;
      }
      return chars;
   }

   /**
    * XORs each character in place with a key chosen by its position modulo 5, so positions 0 and 5
    * share a key, and returns the interned result.
    */
   private static String unscrambleString(char[] chars)
   {
      for (int i = 0; i < chars.length; i++)
      {
         int key;
         switch (i % 5)
         {
            case 0:
               key = 75;
               break;
            case 1:
               key = 105;
               break;
            case 2:
               key = 61;
               break;
            case 3:
               key = 76;
               break;
            default:
               key = 68;
               break;
         }
         chars[i] = (char) (chars[i] ^ key);
      }
      return new String(chars).intern();
   }

   static class WindowCloseListener extends WindowAdapter
   {
      final JDialogProgress dialog;

      WindowCloseListener(JDialogProgress progress)
      {
         super();
         this.dialog = progress;
      }

      @Override
      public void windowClosing(WindowEvent e)
      {
         // Only records the request; the window stays open until the caller reacts.
         dialog.m_bCancelHit = true;
      }
   }

   /**
    * Counts seconds on its own thread, writing the count to the elapsed label once per loop.
    */
   static class ElapsedTimeCounter implements Runnable
   {
      // seconds counted so far
      int m_nElapsed;
      final JDialogProgress dialog;

      ElapsedTimeCounter(JDialogProgress progress)
      {
         this.dialog = progress;
         m_nElapsed = 0;
      }

      @Override
      public void run()
      {
         // Read once at start; if it is nonzero, an interrupt during sleep ends the loop,
         // otherwise the interrupt is swallowed and counting goes on.
         int stopOnInterrupt = AbstractJFrameVM.controlFlag;
         while (!dialog.m_bCloseDlg)
         {
            // Shows the count before incrementing it, so the first update reads 0.
            dialog.jLabelElapsedTime
                  .setText(String.valueOf(m_nElapsed++) + " " + JDialogProgress.RES.getString(elapsedKey));

            // Stop counting and flag the timeout once the login timeout is reached
            if (JDialogProgress.getLoginTimeout(dialog) != 0
                  && m_nElapsed >= JDialogProgress.getLoginTimeout(dialog))
            {
               // With a timeout of 3, the updates show 0, 1 and 2; after showing 2 the count
               // reaches 3, the flags are set, and the loop ends after the following sleep.
               dialog.setCloseFlag();
               JDialogProgress.setLoginTimeOut(dialog, true);
            }
            try
            {
               // Paces the loop at one update per second; elapsed time drifts slightly because
               // label updates add to each cycle.
               Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
               if (stopOnInterrupt != 0)
               {
                  break;
               }
            }
         }
      }

      /**
       * Unit text key for the elapsed label, built once in the static block below with its own
       * five-key XOR cycle.
       */
      private static final String elapsedKey;

      static
      {
         char[] chars = "".toCharArray();
         for (int i = 0; i < chars.length; i++)
         {
            int key;
            switch (i % 5)
            {
               case 0:
                  key = 53;
                  break;
               case 1:
                  key = 110;
                  break;
               case 2:
                  key = 12;
                  break;
               case 3:
                  key = 97;
                  break;
               default:
                  key = 113;
                  break;
            }
            chars[i] = (char) (chars[i] ^ key);
         }
         elapsedKey = new String(chars).intern();
      }
   }

   static class CancelListener implements ActionListener
   {
      final JDialogProgress dialog;

      CancelListener(JDialogProgress progress)
      {
         this.dialog = progress;
      }

      @Override
      public void actionPerformed(ActionEvent e)
      {
         // Same effect as the window-close listener: the flag is set and the caller decides when
         // to close.
         dialog.m_bCancelHit = true;
      }
   }
}
