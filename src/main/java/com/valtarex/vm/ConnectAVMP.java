/*
 * Command-line entry point that logs in to an appliance with the given address, port, user and
 * password. A refused login exits with the login status as the exit code. Otherwise it shows the
 * device window and exits when that window closes. Login runs behind a progress dialog that is
 * torn down whether login returns or throws, and the window class depends on what the session
 * reports afterwards.
 */
package com.valtarex.vm;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Starts the virtual media client: ConnectAVMP address port user password.
 * It logs in to the appliance and opens the window for the kind of device it reports.
 */
public class ConnectAVMP
{
    public static void main(String[] args)
    {
        // Exit code 2 marks a wrong argument count.
        if (args.length != 4)
        {
            System.err.println("usage: ConnectAVMP address port user password");
            System.exit(2);
        }
        SessionParameters sessionParameters = new SessionParameters();
        LocalDrives localDrives = new LocalDrives();
        // A non-numeric port makes Integer.parseInt throw NumberFormatException before any
        // connection is made.
        ApplianceSession session = new ApplianceSession(new DSPath(args[0], "", ""), Integer.parseInt(args[1]),
                sessionParameters, localDrives);
        AVMPStatus status = login(session, args[2], args[3]);
        if (status.getLoginStatus() != AVMPStatus.LOGIN_SUCCEEDED)
        {
            // Masking with 0xff turns the signed byte into 0 to 255, so LOGIN_FAILED (-1) is
            // printed and returned as 255.
            System.err.println("login refused: AVMPStatus " + (status.getLoginStatus() & 0xff));
            System.exit(status.getLoginStatus() & 0xff);
        }
        // windowClosed fires after the frame is disposed, not when the close button is pressed, so
        // the process ends only once the window has really gone.
        openWindow(session, sessionParameters, localDrives).addWindowListener(new WindowAdapter()
        {
            public void windowClosed(WindowEvent e)
            {
                System.exit(0);
            }
        });
    }

    //! logs in behind the progress dialog
    static AVMPStatus login(ApplianceSession session, String user, String password)
    {
        JDialogProgress progress = new JDialogProgress(null, "", false, session.getPath().getLoginTimeOut());
        progress.setLocationRelativeTo(null);
        progress.setVisible(true);
        try
        {
            return session.login(user, password, progress);
        }
        finally
        {
            // Runs in finally so the dialog is closed even when login throws.
            progress.setCloseFlag();
            progress.terminate();
        }
    }

    //! opens the window for the kind of device the appliance reported
    static AbstractJFrameVM openWindow(ApplianceSession session, SessionParameters sessionParameters,
            LocalDrives localDrives)
    {
        AbstractJFrameVM frame;
        // Queried only after a successful login, and selects between the two frame types.
        if (session.isSimpleDevice())
        {
            frame = new JFrameVM_Simple(sessionParameters, localDrives, session.supportsReserve(), "");
        }
        else
        {
            frame = new JFrameVirtualMedia(sessionParameters, localDrives, session.supportsReserve(),
                    VirtualMediaHelpFrame.class.getResource(VirtualMediaHelpFrame.HELP_PAGE).toString());
        }
        MainWindow.setMainWindow(frame);
        frame.init(session);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        return frame;
    }
}
