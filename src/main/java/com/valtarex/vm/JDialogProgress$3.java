package com.valtarex.vm;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class JDialogProgress$3 implements ActionListener
{
   final JDialogProgress dialog;

   JDialogProgress$3(JDialogProgress progress)
   {
      this.dialog = progress;
   }

   @Override
   public void actionPerformed(ActionEvent e)
   {
      dialog.m_bCancelHit = true;
   }
}
