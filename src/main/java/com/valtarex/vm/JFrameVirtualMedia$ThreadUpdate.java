package com.valtarex.vm;

import javax.swing.JLabel;

class JFrameVirtualMedia$ThreadUpdate extends Thread
{
	final JFrameVirtualMedia frame;

	private JFrameVirtualMedia$ThreadUpdate(JFrameVirtualMedia media)
	{
		super();
		frame = media;
	}

	public void run()
	{
		int flag = abstractJFrameVM.branchFlag;
		do
		{
			if (!frame.m_applianceSession.isSessionRunning())
				break;
			for (int i = 10; frame.m_applianceSession.isSessionRunning(); i--)
			{
				if (i <= 0)
					break;
				try
				{
					Thread.sleep(100L);
				}
				catch (InterruptedException e)
				{
				}
				JFrameVirtualMedia$TableModelDetails model = (JFrameVirtualMedia$TableModelDetails) frame.jTableDetailsView.getModel();
				for (int drive = 0; drive < frame.m_applianceSession.getNumberRemoteDrives(); drive++)
				{
					if (frame.m_localDrives.getRemoteDriveToLocalDriveMapping(drive) != null)
					{
						int duration = frame.m_applianceSession.getDuration(drive);
						long bytesRead = frame.m_applianceSession.getBytesRead(drive);
						long bytesWritten = frame.m_applianceSession.getBytesWritten(drive);
						// From one million bytes on, the counts are shown as megabytes with three decimals
						((JLabel) model.getValueAt(drive, 2)).setText(bytesRead < 0xf4240L ? bytesRead + "" : bytesRead / 0xf4240L + "." + String.format("%03d", bytesRead % 0xf4240L / 1000L));
						model.fireTableCellUpdated(drive, 2);
						((JLabel) model.getValueAt(drive, 3)).setText(bytesWritten < 0xf4240L ? bytesWritten + "" : bytesWritten / 0xf4240L + "." + String.format("%03d", bytesWritten % 0xf4240L / 1000L));
						model.fireTableCellUpdated(drive, 3);
						((JLabel) model.getValueAt(drive, 4)).setText(frame.formatDurationString(duration));
						model.fireTableCellUpdated(drive, 4);
					}
					if (flag != 0)
						return;
				}

				if (flag != 0)
					return;
			}

		} while (flag == 0);
	}

	JFrameVirtualMedia$ThreadUpdate(JFrameVirtualMedia media, JFrameVirtualMedia$1 ignored)
	{
		this(media);
	}
}
