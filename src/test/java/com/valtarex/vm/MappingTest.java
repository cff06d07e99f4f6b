package com.valtarex.vm;

import static com.valtarex.vm.VmTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MappingTest
{
    /**
     * JUnit gives each test a fresh directory, and image() writes the test images into it.
     */
    @TempDir
    File dir;

    /**
     * Builds the exact line the appliance prints after it has read a whole image. The sector size
     * is 2048 for names ending in .iso and 512 otherwise, so the 40960-byte disk.iso gives 20
     * sectors. The SHA-256 is taken over the file on disk, so an equal line shows that every byte
     * the appliance read came from the image unchanged.
     */
    private static String readLine(File image, int drive) throws Exception
    {
        return "drive " + drive + ": read " + image.length() / (image.getName().endsWith(".iso") ? 2048 : 512)
                + " sectors, " + image.length() + " bytes, sha256 " + sha256(Files.readAllBytes(image.toPath()));
    }

    @Test
    void fullWindowMapsServesAndUnmapsAnImage() throws Exception
    {
        VmTestSupport vm = new VmTestSupport();
        // Full window, with an appliance that offers KVM reserve and read-write media.
        JFrameVirtualMedia frame = (JFrameVirtualMedia) vm.open(false, true, true);
        // 20 sectors of 2048 bytes, so 40960 random bytes.
        File iso = image(dir, "disk.iso", 20 * 2048);
        edt(() -> frame.drop(JFrameVirtualMediaTest.dropOf(Arrays.asList(iso))));
        TableModel client = frame.jTableClientView.getModel();
        // Column 0 of the client table is the Mapped check box, and a dropped image starts
        // unmapped.
        assertEquals(Boolean.FALSE, client.getValueAt(0, 0));

        // the Mapped check box
        edt(() -> client.setValueAt(Boolean.TRUE, 0, 0));
        assertEquals(Boolean.TRUE, client.getValueAt(0, 0));
        // The ISO goes out as media 2 (the IMG tests expect media 1), with its 20 sectors, and
        // read-only although the appliance allows read-write.
        assertNotNull(vm.appliance.await("request MAP drive 0 media 2 sector size 2048 sectors 20 read-only", 5000));
        // This line is printed only after the appliance's reader has pulled all 20 sectors through
        // the client, so it can take longer than the MAP request.
        assertEquals(readLine(iso, 0), vm.appliance.await("drive 0: read", 10000));
        settle();
        // Column 1 of the details table shows the mapped image's path.
        assertEquals(iso.getAbsolutePath(), frame.jTableDetailsView.getValueAt(0, 1));

        // an ISO is mapped read-only: the appliance's write is refused and the image stays
        byte[] before = Files.readAllBytes(iso.toPath());
        // write returns the client's WRITE_STATUS. Here 1 means the write was refused, and the
        // unchanged file bytes confirm it.
        assertEquals(1, vm.appliance.write(0, 1, "changed".getBytes()));
        assertArrayEquals(before, Files.readAllBytes(iso.toPath()));

        // the details counters move with the appliance's status
        for (int i = 0; i < 150 && "".equals(String.valueOf(frame.jTableDetailsView.getValueAt(0, 3))); i++)
            Thread.sleep(100);
        // The loop above polls for up to 150 × 100 ms = 15 s, because column 3 stays empty until a
        // status reply arrives. The full 40960 bytes read show as 0 MB.
        assertEquals(iso.length() + " [0 MB]", frame.jTableDetailsView.getValueAt(0, 3));
        // The STATUS request line shows the appliance reported the full image size as moved bytes,
        // which is where the counter comes from.
        assertNotNull(vm.appliance.await("request STATUS: drive 0 " + iso.length() + " bytes", 1000));

        edt(() -> client.setValueAt(Boolean.FALSE, 0, 0));
        assertNotNull(vm.appliance.await("request UNMAP drive 0", 5000));
        settle();
        // After the unmap, the path cell is empty again.
        assertEquals("", frame.jTableDetailsView.getValueAt(0, 1));

        // Exit asks first while a drive is mapped: No keeps the session, Yes unmaps and ends it
        edt(() -> client.setValueAt(Boolean.TRUE, 0, 0));
        // closeWindow is started with invokeLater rather than edt because it opens a modal confirm
        // dialog. invokeAndWait would block until that dialog closed, and answer() could never
        // reach it.
        SwingUtilities.invokeLater(frame::closeWindow);
        answer(JOptionPane.NO_OPTION);
        settle();
        assertTrue(frame.isShowing());
        // Answering No leaves the window up and the drive still mapped.
        assertEquals(1, vm.drives.getNumberOfMappedDrives());
        SwingUtilities.invokeLater(frame::closeWindow);
        answer(JOptionPane.YES_OPTION);
        assertNotNull(vm.appliance.await("request LOGOUT", 5000));
        assertEquals(0, vm.drives.getNumberOfMappedDrives());
        // Two UNMAP lines: one from unchecking Mapped earlier, and one from Exit answered Yes
        // before the LOGOUT.
        assertEquals(2, vm.appliance.lines().stream().filter(l -> l.equals("request UNMAP drive 0")).count());
        vm.close(frame);
    }

    @Test
    void simpleWindowConnectsServesTakesAWriteAndDisconnects() throws Exception
    {
        VmTestSupport vm = new VmTestSupport();
        // Simple window, with an appliance that has no KVM reserve but allows read-write media.
        JFrameVM_Simple frame = (JFrameVM_Simple) vm.open(true, false, true);
        File img = image(dir, "floppy.img", 16 * 512);
        // Browse opens a modal file chooser, so it is clicked via invokeLater and choose() picks
        // the image from the test thread.
        SwingUtilities.invokeLater(frame.m_floppyBrowseButton::doClick);
        choose(img);
        settle();

        // Connect needs no confirmation while nothing is mapped, so it can run through
        // invokeAndWait.
        edt(frame.m_floppyConnectButton::doClick);
        // An IMG on an appliance that allows read-write is mapped read-write: 16 sectors of 512
        // bytes.
        assertNotNull(vm.appliance.await("request MAP drive 0 media 1 sector size 512 sectors 16 read-write", 5000));
        assertEquals(readLine(img, 0), vm.appliance.await("drive 0: read", 10000));
        assertEquals(img.getAbsolutePath(), frame.jTableDetailView.getValueAt(0, 1));
        // Column 2 of the devices table marks the drive as connected, and Browse stays disabled
        // while it is mapped.
        assertEquals(Boolean.TRUE, frame.m_floppyDevicesTable.getValueAt(0, 2));
        assertFalse(frame.m_floppyBrowseButton.isEnabled());

        // the appliance writes a sector back into the read-write image
        assertEquals(0, vm.appliance.write(0, 3, "written back".getBytes()));
        // The 12-byte text is zero-padded to one whole 512-byte sector, so bytes 1536 to 2047 of
        // the file must be the text followed by zeros.
        byte[] sector = Arrays.copyOfRange(Files.readAllBytes(img.toPath()), 3 * 512, 4 * 512);
        assertArrayEquals(Arrays.copyOf("written back".getBytes(), 512), sector);
        // Drive 1 is not mapped, so write returns -1 without sending anything, and -1 + 1 gives 0.
        assertEquals(0, vm.appliance.write(1, 0, "x".getBytes()) + 1);

        // Disconnect asks first
        SwingUtilities.invokeLater(frame.m_floppyConnectButton::doClick);
        // Disconnect opens a confirm dialog while mapped, which is why it was clicked via
        // invokeLater; Yes lets the unmap go ahead.
        answer(JOptionPane.YES_OPTION);
        assertNotNull(vm.appliance.await("request UNMAP drive 0", 5000));
        settle();
        assertEquals("", frame.jTableDetailView.getValueAt(0, 1));
        assertTrue(frame.m_floppyBrowseButton.isEnabled());
        vm.close(frame);
    }

    @Test
    void readOnlyChoicePerImageAndTheAppliancesReports() throws Exception
    {
        VmTestSupport vm = new VmTestSupport();
        // Full window, with an appliance that has no reserve but allows read-write media.
        JFrameVirtualMedia frame = (JFrameVirtualMedia) vm.open(false, false, true);
        File img = image(dir, "floppy.img", 16 * 512);
        byte[] before = Files.readAllBytes(img.toPath());
        // an IMG as the simple window's Browse adds it: writable, so its read-only column is the user's choice
        vm.drives.addDriveFromImageFile(6, img.getAbsolutePath(), 512, 16);
        // The image is added straight through LocalDrives, as the simple window's Browse does. Its
        // read-only column (column 1) starts FALSE because the file is writable.
        settle();
        TableModel client = frame.jTableClientView.getModel();
        assertEquals(Boolean.FALSE, client.getValueAt(0, 1));

        // Ticking read-only before Mapped makes the MAP request go out read-only, and the
        // appliance's write is then refused with status 1.
        edt(() -> client.setValueAt(Boolean.TRUE, 0, 1));
        edt(() -> client.setValueAt(Boolean.TRUE, 0, 0));
        assertNotNull(vm.appliance.await("request MAP drive 0 media 1 sector size 512 sectors 16 read-only", 5000));
        assertEquals(1, vm.appliance.write(0, 0, "refused".getBytes()));
        assertArrayEquals(before, Files.readAllBytes(img.toPath()));
        edt(() -> client.setValueAt(Boolean.FALSE, 0, 0));

        // the appliance reports the next mapping read-write: the window clears the read-only choice
        vm.drives.getLocalDriveByIndex(0).setLocalDriveReadOnly(false);
        // This maps directly through the session, bypassing the table, after clearing the drive's
        // read-only flag.
        vm.session.mapDrive(0, false);
        assertNotNull(vm.appliance.await("request MAP drive 0 media 1 sector size 512 sectors 16 read-write", 5000));
        // setReadOnly sets the drive's flag and setReadWrite clears it. Once cleared, the
        // appliance's write is accepted with status 0.
        edt(() -> frame.setReadOnly(0));
        assertTrue(vm.drives.getLocalDriveByIndex(0).isLocalDriveReadOnly());
        edt(() -> frame.setReadWrite(0));
        assertFalse(vm.drives.getLocalDriveByIndex(0).isLocalDriveReadOnly());
        assertEquals(0, vm.appliance.write(0, 0, "taken".getBytes()));
        vm.close(frame);

        // an appliance without read-write media: the image maps read-only whatever the choice
        VmTestSupport ro = new VmTestSupport();
        // The appliance reports no read-write media at login. The read-only column then starts
        // TRUE, and the MAP request is read-only.
        JFrameVirtualMedia roFrame = (JFrameVirtualMedia) ro.open(false, false, false);
        ro.drives.addDriveFromImageFile(6, img.getAbsolutePath(), 512, 16);
        settle();
        assertEquals(Boolean.TRUE, roFrame.jTableClientView.getModel().getValueAt(0, 1));
        edt(() -> roFrame.jTableClientView.getModel().setValueAt(Boolean.TRUE, 0, 0));
        assertNotNull(ro.appliance.await("request MAP drive 0 media 1 sector size 512 sectors 16 read-only", 5000));
        ro.close(roFrame);
    }

    @Test
    void reserveTheKvmSessionAndResetUsb() throws Exception
    {
        VmTestSupport vm = new VmTestSupport();
        JFrameVirtualMedia frame = (JFrameVirtualMedia) vm.open(false, true, true);
        // Details shows the panel that holds the reserve check box.
        edt(frame.jButtonDetails::doClick);
        assertTrue(frame.jCheckBoxReserveKVM.isVisible());
        assertTrue(frame.jCheckBoxReserveKVM.isEnabled());

        edt(frame.jCheckBoxReserveKVM::doClick);
        assertNotNull(vm.appliance.await("request RESERVE 1", 5000));
        // The pause and settle give the RESERVE_STATUS reply time to reach the session and the
        // status icon to change to the lock.
        Thread.sleep(300);
        settle();
        assertTrue(vm.session.getReserveKVM());
        assertSame(Icons.getIcon(Icons.ICON_LOCK), frame.jLabelStatusIndicator.getIcon());

        edt(frame.jCheckBoxReserveKVM::doClick);
        // Unticking sends RESERVE 0, and the icon goes back to the clear one.
        assertNotNull(vm.appliance.await("request RESERVE 0", 5000));
        Thread.sleep(300);
        settle();
        assertFalse(vm.session.getReserveKVM());
        assertSame(Icons.getIcon(Icons.ICON_CLEAR), frame.jLabelStatusIndicator.getIcon());

        edt(frame.jButtonUsbReset::doClick);
        assertNotNull(vm.appliance.await("request USB_RESET", 5000));
        vm.close(frame);

        // the simple window's USB reset and an appliance without reserve
        VmTestSupport simple = new VmTestSupport();
        // Simple window with an appliance that offers no reserve, so the reserve check box is
        // disabled while USB reset still works.
        JFrameVM_Simple simpleFrame = (JFrameVM_Simple) simple.open(true, false, true);
        assertFalse(simpleFrame.m_jReserveKvmCB.isEnabled());
        edt(simpleFrame.jButtonUsbReset::doClick);
        assertNotNull(simple.appliance.await("request USB_RESET", 5000));
        simple.close(simpleFrame);
    }
}
