package com.valtarex.vm;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import appliance.ApplianceStandIn;

class ConnectAVMPTest
{
    @Test
    void loginWithTheRightPasswordStartsTheSession() throws Exception
    {
        VmTestSupport vm = new VmTestSupport();
        AVMPStatus status = vm.login(false, true, true, "secret");
        assertEquals(AVMPStatus.LOGIN_SUCCEEDED, status.getLoginStatus());
        assertTrue(vm.session.isSessionRunning());
        assertEquals(2, vm.parameters.getNumberOfDevices());
        assertTrue(vm.session.supportsReserve());
        vm.session.terminate();
        assertNotNull(vm.appliance.await("request LOGOUT", 5000));
        vm.appliance.stop();
    }

    @Test
    void aRefusedLoginShowsItsCodeAndTheProgramEndsNonZero() throws Exception
    {
        ApplianceStandIn appliance = new ApplianceStandIn("admin", "secret", 1, false, false, false);
        int port = appliance.start(0);
        // The child uses the same java binary and class path, so it can load ConnectAVMP and the
        // test classes. Standard error is merged into standard output so a single read captures
        // everything.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), ConnectAVMP.class.getName(), "127.0.0.1",
                String.valueOf(port), "admin", "wrong").redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream())
        {
            byte[] buf = new byte[4096];
            // Reads until end of stream, which comes when the child closes its output. Draining
            // the output before waitFor keeps the child from blocking on a full pipe.
            for (int n; (n = in.read(buf)) > 0;)
                out.write(buf, 0, n);
        }
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        // The program's exit code equals the refused login's status code.
        assertEquals(AVMPStatus.LOGIN_FAILED_INVALID_PASSWORD, p.exitValue());
        assertTrue(out.toString().contains("AVMPStatus " + AVMPStatus.LOGIN_FAILED_INVALID_PASSWORD), out.toString());
        appliance.stop();
    }

    @Test
    void loginEndsOnCancelOnTimeOutAndWithoutAnAppliance() throws Exception
    {
        // The test never calls accept, but the backlog lets connections complete, so a login here
        // connects and gets no reply.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1")))
        {
            DSPath path = new DSPath("127.0.0.1", "", "");
            JDialogProgress timeOut = new JDialogProgress(null, "", false, 1);
            ApplianceSession session = new ApplianceSession(path, silent.getLocalPort(), new SessionParameters(), new LocalDrives());
            assertEquals(AVMPStatus.LOGIN_FAILED, session.login("admin", "secret", timeOut).getLoginStatus());
            // The login failed on its timeout, and the dialog records that.
            assertTrue(timeOut.isLoginTimeOut());
            assertFalse(session.isSessionRunning());

            JDialogProgress cancelled = new JDialogProgress(null, "", false, 0);
            // Cancel is set before login starts, so the attempt ends as LOGIN_FAILED.
            cancelled.m_bCancelHit = true;
            session = new ApplianceSession(path, silent.getLocalPort(), new SessionParameters(), new LocalDrives());
            assertEquals(AVMPStatus.LOGIN_FAILED, session.login("admin", "secret", cancelled).getLoginStatus());
            timeOut.setCloseFlag();
            cancelled.setCloseFlag();

            int closedPort = silent.getLocalPort();
            // After the port is closed, connecting is refused, which is reported as a network
            // problem rather than a failed login.
            silent.close();
            session = new ApplianceSession(path, closedPort, new SessionParameters(), new LocalDrives());
            assertEquals(AVMPStatus.CONNECTION_FAILED_NETWORK_PROBLEM,
                    session.login("admin", "secret", new JDialogProgress()).getLoginStatus());
        }
    }
}
