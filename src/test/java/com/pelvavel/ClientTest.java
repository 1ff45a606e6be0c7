/*
 * Drives the client window and its server-facing parts against stub license servers: connecting
 * and enabling the tabs, the list of server addresses, the dashboard's status labels, and restart
 * and shutdown, which must be confirmed and logged in. Swing work runs on the event thread through
 * the shared helpers, which wait for its result, while the stub servers answer real HTTP requests
 * on local ports.
 */
package com.pelvavel;

import static com.pelvavel.TestSupport.*;
import static org.junit.Assert.*;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTabbedPane;

import org.junit.Test;

import stubs.LicenseServerStub;

/** The window, the server connection, the dashboard, login, restart and shutdown */
public class ClientTest {

    /**
     * Types the address into the combo box's editor and connects, as a user would, all on the
     * event thread so Swing state is not touched from the test thread.
     */
    private static void connectTo(LicserverClient client, String address) throws Exception {
        onEdt(() -> {
            find(client, JComboBox.class).getEditor().setItem(address);
            client.tryToConnectToSelectedServer();
            return null;
        });
    }

    private static boolean paneEnabled(LicserverClient client) throws Exception {
        // Running an empty task on the event thread first lets pending events settle before the
        // pane's enabled state is read.
        onEdt(() -> null);
        return find(client, JTabbedPane.class).isEnabled();
    }

    @Test
    public void paneEnablesOnceTheServerAnswersAndFollowsTheChosenAddress() throws Exception {
        int port = freePort();
        // No server listens on the chosen free port yet, so the pane must start disabled.
        connect(port);
        StartClass.main(new String[0]);
        LicserverClient client = StartClass.getClient();
        assertFalse(paneEnabled(client));

        LicenseServerStub server = new LicenseServerStub(LicenseServerStub.copyOf(Path.of("stubs/data")), port);
        server.start();
        // Forcing a tick notifies the scheduler's observers at once instead of after its
        // ten-second period, so the client finds the newly started server.
        UpdateScheduler.getInstance().update();
        assertTrue(paneEnabled(client));
        assertEquals("http://localhost:" + port, LicserverClient.getCurrentServerAddress());

        // Port 0 lets the second stub take any free port, which is read back through getPort.
        LicenseServerStub second = new LicenseServerStub(LicenseServerStub.copyOf(Path.of("stubs/data")), 0);
        second.start();
        connectTo(client, "http://localhost:" + second.getPort());
        assertEquals("http://localhost:" + second.getPort(), LicserverClient.getCurrentServerAddress());
        assertTrue(paneEnabled(client));
        assertEquals("http://localhost:" + second.getPort(), find(client, JComboBox.class).getSelectedItem().toString());

        // An address with no protocol, to a free port where nothing listens, must disable the pane
        // again.
        connectTo(client, "localhost:" + freePort());
        assertFalse(paneEnabled(client));
        server.stop();
        second.stop();
    }

    @Test
    public void aReplacedServerIsChosenInItsPlaceAndAKnownOneIsNotTakenTwice() {
        ServerAddressCollection servers = new ServerAddressCollection();
        for (String address : Arrays.asList("a", "b", "c")) {
            servers.setServer(new ServerAddress(address));
        }
        // The bare names come back completed with protocol and default port, and the replacement
        // takes the replaced address's place in the order.
        assertTrue(servers.replaceServer(new ServerAddress("http://d:6200"), new ServerAddress("http://a:6200")));
        assertEquals("[http://d:6200, http://b:6200, http://c:6200]", servers.getAllServers().toString());
        assertEquals("http://d:6200", servers.getCurrentServer().toString());
        // Setting an address already in the list returns false, yet it still becomes the current
        // one.
        assertFalse(servers.setServer(new ServerAddress("b")));
        assertEquals("http://b:6200", servers.getCurrentServer().toString());
    }

    @Test
    public void dashboardShowsTheServerStatus() throws Exception {
        LicenseServerStub server = startServer();
        JDashboard dashboard = onEdt(JDashboard::new);
        onEdt(() -> {
            dashboard.refresh();
            return null;
        });
        List<String> labels = labels(dashboard);
        assertTrue(labels.contains(InetAddress.getLocalHost().getHostName()));
        assertTrue(labels.contains(String.valueOf(server.getPort())));
        // A server that has just started has been up less than a minute, so its uptime reads 0
        // minutes.
        assertTrue(labels.contains("0 minutes"));
        assertTrue(labels.contains("3"));
        assertTrue(labels.contains("2"));
        assertTrue(labels.contains(System.getProperty("user.name")));
        assertTrue(labels.contains("Disabled"));
        assertTrue(find(dashboard, JList.class).getModel().getSize() > 0);
        server.stop();
    }

    private static int uptime() {
        // Reads the uptime synchronously; a null answer would throw here instead of returning a
        // number.
        return JsonRequest.get(JDashboard.Status.class, "GetServerStatus").uptime;
    }

    @Test
    public void restartAndShutdownAskAndLogIn() throws Exception {
        LicenseServerStub server = startServer();
        // Waiting just over two seconds lets the uptime reach two, so a later reading of at most
        // one shows that the restart happened.
        Thread.sleep(2100);
        assertTrue(uptime() >= 2);
        // The replies go, in order, to the dialogs that open: confirm the restart, then give the
        // password.
        Answers answers = new Answers("Yes", PASSWORD);
        later(() -> LicenseServerControl.showConfirmationDialog(new RestartServer()));
        assertTrue(answers.texts().contains(ApplicationResourcesBundle.getText("dialog.restart.message")));
        assertTrue(uptime() <= 1);

        // Still logged in from the restart, the shutdown needs only the confirmation.
        answers = new Answers("Yes");
        later(() -> LicenseServerControl.showConfirmationDialog(new ShutdownServer()));
        answers.texts();
        // The pause gives the shutdown time to take effect before the status is read as null.
        Thread.sleep(300);
        assertNull(ServerStateMonitor.getServerStatus());
    }

    @Test
    public void wrongPasswordIsSaidAndTheRequestNotSent() throws Exception {
        LicenseServerStub server = startServer();
        // Confirm, give a wrong password, then close the error message with OK.
        Answers answers = new Answers("Yes", "wrong", "OK");
        later(() -> LicenseServerControl.showConfirmationDialog(new ShutdownServer()));
        assertTrue(answers.texts().contains(ApplicationResourcesBundle.getText("dialog.login.wrongPassword")));
        // Nothing was sent: the client stays logged out, the server still answers and its log has
        // no remote shutdown entry.
        assertFalse(JLoginPane.getInstance().isLogIn());
        assertNotNull(ServerStateMonitor.getServerStatus());
        assertFalse(Files.readString(server.getDataFolder().resolve("licserver.log")).contains("REMOTE_SHUTDOWN"));
        server.stop();
    }
}
