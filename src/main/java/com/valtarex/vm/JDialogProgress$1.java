package com.valtarex.vm;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class JDialogProgress$1 extends WindowAdapter
{
   final JDialogProgress dialog;

   JDialogProgress$1(JDialogProgress progress)
   {
      super();
      this.dialog = progress;
   }

   @Override
   public void windowClosing(WindowEvent e)
   {
      dialog.m_bCancelHit = true;
   }
}
