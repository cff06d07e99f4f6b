package com.valtarex.lib.remote.ui;

import java.awt.Frame;

import javax.swing.JDialog;

//! Base of the library's dialogs
public class BaseDialog extends JDialog
{
	public BaseDialog(Frame owner, String title, boolean modal)
	{
		// Owner, title and modality pass straight to JDialog.
		super(owner, title, modal);
	}
}
