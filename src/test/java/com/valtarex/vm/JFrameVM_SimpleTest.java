/*
 * Drives the simple virtual media window end to end. It opens the window through VmTestSupport and
 * picks a floppy image and a CD/DVD image through each browse button's file chooser. It then opens
 * the help window and checks that the exit confirmation's No keeps the window while Yes logs out.
 * The helpers image, choose, answer, settle and edt are VmTestSupport's static members.
 */
package com.valtarex.vm;

import static com.valtarex.vm.VmTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JFrameVM_SimpleTest
{
    @TempDir
    File dir;

    @Test
    void simpleWindowBrowsesImgAndIsoImagesShowsHelpAndExits() throws Exception
    {
        VmTestSupport vm = new VmTestSupport();
        JFrameVM_Simple frame = (JFrameVM_Simple) vm.open(true, false, true);
        assertTrue(frame.isShowing());
        assertEquals(2, frame.jTableDetailView.getRowCount());
        // The image sizes are whole multiples of 512 bytes for the floppy and 2048 bytes for the
        // disc: 8192 and 16384 bytes.
        File img = image(dir, "floppy.img", 16 * 512);
        File iso = image(dir, "disk.iso", 8 * 2048);
        assertTrue(frame.m_floppyBrowseButton.isShowing());
        assertTrue(frame.m_cdDvdBrowseButton.isShowing());

        // invokeLater is used because the chooser is modal: waiting for the click would block
        // until the chooser closes, and choose answers it from the test thread.
        SwingUtilities.invokeLater(frame.m_floppyBrowseButton::doClick);
        choose(img);
        SwingUtilities.invokeLater(frame.m_cdDvdBrowseButton::doClick);
        choose(iso);
        settle();
        assertEquals(1, frame.m_floppyDevicesTable.getRowCount());
        assertEquals(img.getAbsolutePath(), frame.m_floppyDevicesTable.getValueAt(0, 1));
        // Column 0 holds a Boolean that is true for the newly chosen floppy image.
        assertEquals(Boolean.TRUE, frame.m_floppyDevicesTable.getValueAt(0, 0));
        assertEquals(1, frame.m_cdDvdTable.getRowCount());
        assertEquals(iso.getAbsolutePath(), frame.m_cdDvdTable.getValueAt(0, 1));

        edt(frame.jButtonHelp::doClick);
        settle();
        VirtualMediaHelpFrame help = null;
        // Searches every window for a help frame that is showing, keeping the last one found.
        for (Window w : Window.getWindows())
            if (w instanceof VirtualMediaHelpFrame && w.isShowing())
                help = (VirtualMediaHelpFrame) w;
        assertNotNull(help);
        help.dispose();

        // Exit always asks: No keeps the window, Yes ends the session
        SwingUtilities.invokeLater(frame::closeWindow);
        answer(JOptionPane.NO_OPTION);
        settle();
        assertTrue(frame.isShowing());
        SwingUtilities.invokeLater(frame::closeWindow);
        answer(JOptionPane.YES_OPTION);
        assertNotNull(vm.appliance.await("request LOGOUT", 5000));
        vm.close(frame);
    }
}
