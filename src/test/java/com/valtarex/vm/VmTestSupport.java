package com.valtarex.vm;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import appliance.ApplianceStandIn;

/** Starts the stand-in appliance and the client as ConnectAVMP joins it, and answers the client's dialogs. */
class VmTestSupport
{
    ApplianceStandIn appliance;
    ApplianceSession session;
    /**
     * The session and the window get these same parameter and drive objects, so changes made by
     * one are seen by the other.
     */
    SessionParameters parameters = new SessionParameters();
    LocalDrives drives = new LocalDrives();

    AVMPStatus login(boolean simple, boolean reserve, boolean readWrite, String password) throws Exception
    {
        // Two drives, accepting only admin/secret. The three flags go back to the client in the
        // login reply and decide the window type, reserve and read-write media.
        appliance = new ApplianceStandIn("admin", "secret", 2, simple, reserve, readWrite);
        // Port 0 lets the system pick a free port, and start returns it.
        int port = appliance.start(0);
        session = new ApplianceSession(new DSPath("127.0.0.1", "", ""), port, parameters, drives);
        // The password is a parameter so that a test can try a failing login and read its status.
        return ConnectAVMP.login(session, "admin", password);
    }

    AbstractJFrameVM open(boolean simple, boolean reserve, boolean readWrite) throws Exception
    {
        assertEquals(AVMPStatus.LOGIN_SUCCEEDED, login(simple, reserve, readWrite, "secret").getLoginStatus());
        return onEdt(() -> ConnectAVMP.openWindow(session, parameters, drives));
    }

    void close(Window w) throws Exception
    {
        // The window is disposed first. The session is terminated only if it is still running,
        // because Exit answered Yes has already logged out. The appliance is stopped last, which
        // closes its listening socket and the client connection.
        SwingUtilities.invokeAndWait(w::dispose);
        if (session.isSessionRunning())
            session.terminate();
        appliance.stop();
    }

    /**
     * Runs the callable on the event thread and waits for it. Any exception it throws, checked or
     * runtime, is caught there and rethrown on the calling thread, because the Runnable passed to
     * invokeAndWait cannot throw checked exceptions.
     */
    static <T> T onEdt(Callable<T> c) throws Exception
    {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try
            {
                result.set(c.call());
            }
            catch (Exception e)
            {
                failure.set(e);
            }
        });
        if (failure.get() != null)
            throw failure.get();
        return result.get();
    }

    static void edt(Runnable r) throws Exception
    {
        // Blocks until the runnable has run. An action that shows a modal dialog would keep it
        // blocked, so such actions go through invokeLater instead.
        SwingUtilities.invokeAndWait(r);
    }

    /** Waits for the settled Swing queue. */
    static void settle() throws Exception
    {
        // The sleep gives background threads time to post their updates. The empty invokeAndWait
        // then returns only after every event queued before it has run.
        Thread.sleep(100);
        SwingUtilities.invokeAndWait(() -> { });
    }

    static File image(File dir, String name, int size) throws Exception
    {
        File f = new File(dir, name);
        byte[] data = new byte[size];
        // Seeding with the size makes the contents repeatable between runs and different for
        // images of different sizes.
        new Random(size).nextBytes(data);
        Files.write(f.toPath(), data);
        return f;
    }

    static String sha256(byte[] data) throws Exception
    {
        StringBuilder hex = new StringBuilder();
        // Lowercase, two hex digits per byte, matching the format of the hash line the appliance
        // prints.
        for (byte x : MessageDigest.getInstance("SHA-256").digest(data))
            hex.append(String.format("%02x", x));
        return hex.toString();
    }

    static <T extends Component> T find(Container root, Class<T> type)
    {
        // Depth-first search that returns the first component of the type, or null if there is
        // none.
        for (Component c : root.getComponents())
        {
            if (type.isInstance(c))
                return type.cast(c);
            if (c instanceof Container)
            {
                T found = find((Container) c, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Waits for a showing dialog that holds a component of the type. */
    static <T extends Component> T awaitDialog(Class<T> type) throws Exception
    {
        // Polls for up to 100 × 100 ms, about 10 s. Each scan runs on the event thread, where
        // Swing components are read.
        for (int i = 0; i < 100; i++)
        {
            T found = onEdt(() -> {
                for (Window w : Window.getWindows())
                    if (w instanceof JDialog && w.isShowing())
                    {
                        T c = find((JDialog) w, type);
                        if (c != null)
                            return c;
                    }
                return null;
            });
            if (found != null)
                return found;
            Thread.sleep(100);
        }
        // fail throws, so the return below is never reached.
        fail("no dialog with " + type.getSimpleName());
        return null;
    }

    /** Answers the next option pane with the option and returns its message. */
    static Object answer(int option) throws Exception
    {
        JOptionPane pane = awaitDialog(JOptionPane.class);
        Object message = pane.getMessage();
        // Setting the pane's value closes a dialog made by JOptionPane's show methods, which then
        // returns this option to the code that opened it.
        edt(() -> pane.setValue(option));
        return message;
    }

    /** Picks the file in the next file chooser. */
    static void choose(File f) throws Exception
    {
        JFileChooser chooser = awaitDialog(JFileChooser.class);
        edt(() -> {
            // approveSelection closes the chooser as if Open were pressed, with this file
            // selected.
            chooser.setSelectedFile(f);
            chooser.approveSelection();
        });
    }
}
