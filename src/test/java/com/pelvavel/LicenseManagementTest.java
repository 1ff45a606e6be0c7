/*
 * Tests activation keys and license files against a stub license server, with a stub activation
 * service on a free port whose address reaches the activator through the lac.url system property.
 * Tables fill from background requests, so the tests wait for rows and statuses to appear instead
 * of reading them at once. Action cells are driven by opening their editors and pressing their
 * icons, with dialog replies queued beforehand.
 */
package com.pelvavel;

import static com.pelvavel.TestSupport.*;
import static org.junit.Assert.*;

import com.pelvavel.LicenseManagementUtils.ActivationKey;

import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.ActivationServiceStub;
import stubs.LicenseServerStub;

/** Activation keys, their activation, and the license files */
public class LicenseManagementTest {

    private static HttpServer activationService;
    private static String serviceUrl;

    @BeforeClass
    public static void startActivationService() throws Exception {
        // Port 0 gives the stub service a free port; setting lac.url before any test sends every
        // activation to it, since the activator reads the system property before the bundled
        // setting.
        activationService = ActivationServiceStub.start(0);
        serviceUrl = "http://localhost:" + activationService.getAddress().getPort() + "/activation";
        System.setProperty("lac.url", serviceUrl);
    }

    @AfterClass
    public static void stopActivationService() {
        activationService.stop(0);
        // Clearing the property makes later test classes fall back to the bundled address.
        System.clearProperty("lac.url");
    }

    private static ActivationKey[] serverKeys() {
        // Reads the keys straight from the server, not from the table, to check what it stored.
        return JsonRequest.get(ActivationKey[].class, "GetActivationKeys");
    }

    /** The row that shows the value first, once there is one */
    private static int row(JTable table, String value) throws Exception {
        // The table fills asynchronously, so the wait comes first and the lookup is then repeated
        // to return the row.
        waitFor(() -> rowOf(table, value) >= 0);
        return rowOf(table, value);
    }

    private static int rowOf(JTable table, String value) {
        for (int row = 0; row < table.getRowCount(); row++) {
            if (value.equals(table.getValueAt(row, 0))) {
                return row;
            }
        }
        return -1;
    }

    private static String status(JTable table, String key) {
        int row = rowOf(table, key);
        // A missing key gives an empty status, so the waits on equals or startsWith just keep
        // polling.
        return row < 0 ? "" : (String) table.getValueAt(row, 1);
    }

    /** Presses one of the icons of the row's action cell */
    private static void pressIcon(JTable table, int row, int icon) throws Exception {
        // Editing the last column puts its editor in place; the icon labels are found inside it,
        // and when it has none the editor itself is pressed.
        onEdt(() -> table.editCellAt(row, table.getColumnCount() - 1));
        List<JLabel> icons = findAll((java.awt.Container) table.getEditorComponent(), JLabel.class);
        press(icons.isEmpty() ? table.getEditorComponent() : icons.get(icon));
    }

    @Test
    public void keysAreListedWithStatusAndTime() throws Exception {
        LicenseServerStub server = startServer();
        JLicenseManagementTable table = onEdt(JLicenseManagementTable::new);
        table.updateTable();
        // The stub holds two keys, one activated; the activated key's time column shows a
        // formatted date and time, while the other repeats Not activated.
        waitFor(() -> table.getRowCount() == 2);
        assertEquals("Activated", table.getValueAt(0, 1));
        assertTrue(((String) table.getValueAt(0, 2)).matches("2025-12-0[12] \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("Not activated", table.getValueAt(1, 1));
        assertEquals("Not activated", table.getValueAt(1, 2));
        server.stop();
    }

    @Test
    public void newKeyIsStoredAndItsRefusalShownAgainOnEachTry() throws Exception {
        LicenseServerStub server = startServer();
        JLicenseManagementPanel panel = onEdt(JLicenseManagementPanel::new);
        JLicenseManagementTable table = find(panel, JLicenseManagementTable.class);
        JTextField keyField = find(panel, JTextField.class);
        // Pressing Activate before any key is typed must leave the server's two keys unchanged.
        click(panel, "Activate");
        Thread.sleep(500);
        assertEquals(2, serverKeys().length);

        // Pointing lac.url at a free port where nothing listens means the activator gets no
        // answer, which the table shows as the no-internet message.
        System.setProperty("lac.url", "http://localhost:" + freePort() + "/activation");
        onEdt(() -> {
            keyField.setText("EEEE-3333");
            return null;
        });
        click(panel, "Activate");
        int row = row(table, "EEEE-3333");
        waitFor(() -> ApplicationResourcesBundle.getText("tab.licenseManagement.activationMsg.noInternet")
                .equals(status(table, "EEEE-3333")));
        // The key is stored all the same, third in the server's list, still not activated.
        assertEquals("Not activated", serverKeys()[2].activationStatus);

        // With the stub service back, the row's first icon retries the activation; the stub
        // refuses it with a text that names the key and this host's name.
        System.setProperty("lac.url", serviceUrl);
        pressIcon(table, row, 0);
        String refusal = "Error 3, Code activation key EEEE-3333 is not valid for the host ids HOSTNAME="
                + InetAddress.getLocalHost().getHostName();
        waitFor(() -> status(table, "EEEE-3333").startsWith(refusal));

        onEdt(() -> {
            keyField.setText("FFFF-4444");
            return null;
        });
        // A second refused key must not replace the first key's message: after a full reload the
        // first key still shows its refusal, and its time column still says Not activated.
        click(panel, "Activate");
        waitFor(() -> status(table, "FFFF-4444").startsWith("Error 3, Code activation key FFFF-4444"));
        table.updateTable();
        Thread.sleep(500);
        assertTrue(status(table, "EEEE-3333").startsWith(refusal));
        assertEquals("Not activated", table.getValueAt(row(table, "EEEE-3333"), 2));
        server.stop();
    }

    @Test
    public void keyIsRemovedAfterConfirmation() throws Exception {
        LicenseServerStub server = startServer();
        JLicenseManagementTable table = onEdt(JLicenseManagementTable::new);
        table.updateTable();
        int row = row(table, "CCCC-2222-DDDD");
        Answers answers = new Answers("Yes");
        // The row's second icon, once confirmed, removes that key, leaving only the first one on
        // the server.
        pressIcon(table, row, 1);
        answers.texts();
        waitFor(() -> table.getRowCount() == 1);
        assertEquals(1, serverKeys().length);
        assertEquals("AAAA-1111-BBBB", serverKeys()[0].activationKey);
        server.stop();
    }

    @Test
    public void licenseFilesAreListedAndRemoved() throws Exception {
        LicenseServerStub first = startServer();
        JLicenseFilesTable table = onEdt(JLicenseFilesTable::new);
        // The second server starts after the table is built, and the rows asserted below come from
        // that second server.
        LicenseServerStub server = startServer();
        table.updateTable();
        String folderFile = server.getDataFolder().resolve("licenses").toAbsolutePath() + "/cad.lic";
        int row = row(table, folderFile);
        // The file named in the config file is listed first, and by the relative path given there.
        assertEquals(0, row(table, "extra/site.lic"));

        // Confirm, give the password, then decline the restart offer; the file must then be gone
        // from the license folder on disk.
        Answers answers = new Answers("Yes", PASSWORD, "No");
        pressIcon(table, row, 0);
        List<String> texts = answers.texts();
        assertTrue(texts.contains(ApplicationResourcesBundle.getText("dialog.restart.message")));
        waitFor(() -> table.getRowCount() == 1);
        assertFalse(Files.exists(server.getDataFolder().resolve("licenses/cad.lic")));

        // No password is asked this time because the login still holds, and removing this file
        // drops LICENSE_FILE from the config.
        answers = new Answers("Yes", "No");
        pressIcon(table, 0, 0);
        answers.texts();
        waitFor(() -> table.getRowCount() == 0);
        assertFalse(config(server).contains("LICENSE_FILE"));
        server.stop();
        first.stop();
    }
}
