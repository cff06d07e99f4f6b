package com.valtarex.vm;

class JDialogProgress$2 implements Runnable
{
   // update ellapsed time
   int m_bElapsed;
   final JDialogProgress dialog;

   JDialogProgress$2(JDialogProgress progress)
   {
      this.dialog = progress;
      m_bElapsed = 0;
   }

   @Override
   public void run()
   {
      int stopOnInterrupt = abstractJFrameVM.controlFlag;
      while (!dialog.m_bCloseDlg)
      {
         dialog.jLabelElapsedTime
               .setText(String.valueOf(m_bElapsed++) + " " + JDialogProgress.RES.getString(elapsedKey));

         // Stop counting and flag the timeout once the login timeout is reached
         if (JDialogProgress.getLoginTimeout(dialog) != 0
               && m_bElapsed >= JDialogProgress.getLoginTimeout(dialog))
         {
            dialog.setCloseFlag();
            JDialogProgress.setLoginTimeOut(dialog, true);
         }
         try
         {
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
