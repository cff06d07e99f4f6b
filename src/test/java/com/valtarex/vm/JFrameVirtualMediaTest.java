/*
 * Drives the full virtual media window. It adds an ISO through the Add Image chooser and a floppy
 * image through a synthetic drop, and checks that both land in the client table in that order. It
 * checks that adding either file again still leaves two local drives once the message is
 * dismissed. Finally it clicks help and checks that closing with no drive mapped logs out at once
 * and stops the window's own thread.
 */
package com.valtarex.vm;

import static com.valtarex.vm.VmTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JFrameVirtualMediaTest
{
    @TempDir
    File dir;

    /**
     * Builds a drop with no real drag behind it. The Transferable offers only the file-list flavor
     * and returns the given list. acceptDrop and dropComplete do nothing because no drag source
     * exists, and a fresh DropTarget supplies the context that the constructor needs.
     */
    static DropTargetDropEvent dropOf(List<File> files)
    {
        Transferable t = new Transferable()
        {
            public DataFlavor[] getTransferDataFlavors()
            {
                return new DataFlavor[] { DataFlavor.javaFileListFlavor };
            }

            public boolean isDataFlavorSupported(DataFlavor f)
            {
                return DataFlavor.javaFileListFlavor.equals(f);
            }

            public Object getTransferData(DataFlavor f)
            {
                return files;
            }
        };
        return new DropTargetDropEvent(new DropTarget().getDropTargetContext(), new Point(), DnDConstants.ACTION_COPY,
                DnDConstants.ACTION_COPY)
        {
            public boolean isDataFlavorSupported(DataFlavor f)
            {
                return t.isDataFlavorSupported(f);
            }

            public Transferable getTransferable()
            {
                return t;
            }

            public void acceptDrop(int action)
            {
            }

            public void dropComplete(boolean success)
            {
            }
        };
    }

    @Test
    void addImagesThroughTheChooserAndByDropAndRefuseTheSameFileTwice() throws Exception
    {
        // Threads are recorded before the window opens, so any thread it starts can be found at
        // the end.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        VmTestSupport vm = new VmTestSupport();
        JFrameVirtualMedia frame = (JFrameVirtualMedia) vm.open(false, true, true);
        assertTrue(frame.isShowing());
        assertNotNull(frame.jTableClientView.getDropTarget());
        File iso = image(dir, "disk.iso", 8 * 2048);
        File img = image(dir, "floppy.img", 16 * 512);

        SwingUtilities.invokeLater(frame.jButtonAddImage::doClick);
        choose(iso);
        settle();
        assertEquals(1, frame.jTableClientView.getRowCount());
        // Column 2 of the table model holds the image's absolute path.
        assertEquals(iso.getAbsolutePath(), frame.jTableClientView.getModel().getValueAt(0, 2));

        edt(() -> frame.drop(dropOf(Arrays.asList(img))));
        settle();
        assertEquals(2, frame.jTableClientView.getRowCount());
        assertEquals(img.getAbsolutePath(), frame.jTableClientView.getModel().getValueAt(1, 2));

        // the same file again, by the chooser and by drop: told "already in list", not added
        SwingUtilities.invokeLater(frame.jButtonAddImage::doClick);
        choose(iso);
        answer(JOptionPane.OK_OPTION);
        // The drop runs through invokeLater because the duplicate message it shows is modal and
        // answer dismisses it from the test thread.
        SwingUtilities.invokeLater(() -> frame.drop(dropOf(Arrays.asList(img))));
        answer(JOptionPane.OK_OPTION);
        settle();
        // Neither duplicate was added, so the count stays at the two drives added above.
        assertEquals(2, vm.drives.getLocalDriveCount());

        // Help: the help file's name is hidden, so it logs and launches nothing
        assertTrue(frame.jButtonHelp.isShowing());
        edt(frame.jButtonHelp::doClick);

        // no drive mapped: Exit ends the session without asking
        assertTrue(onEdt(frame::closeWindow));
        assertNotNull(vm.appliance.await("request LOGOUT", 5000));
        assertFalse(frame.isShowing());
        // the window's status thread ends with it
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (!before.contains(t) && t.getClass().getEnclosingClass() == JFrameVirtualMedia.class)
            {
                t.join(6000);
                assertFalse(t.isAlive());
            }
        vm.close(frame);
    }
}
