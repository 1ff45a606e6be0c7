/*
 * Drives each settings tab against a license server started through TestSupport, changes its Swing
 * controls on the event thread and checks the licserver.conf the server then holds. Most tests
 * follow one flow: start the server, build the tab with onEdt, queue a refresh with later, wait
 * for the loaded values, edit, then save while an Answers thread handles the dialogs. The first
 * save that passes validation answers a password prompt and the restart question; later saves
 * answer only the restart question, and refused saves answer only "OK". The log viewer and pay per
 * use tests also download files through a file chooser, and the last test checks ConfigSettings
 * alone, with no server or tab.
 */
package com.pelvavel;

import static com.pelvavel.TestSupport.*;
import static org.junit.Assert.*;

import com.google.gson.Gson;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.Test;

import stubs.LicenseServerStub;

/** The settings tabs: config file, HAL, log config, log viewer, misc, pay per use */
public class SettingsTest {

    /** The editable text fields of a tab, in their order */
    private static List<JTextField> fields(java.awt.Container tab) {
        List<JTextField> fields = findAll(tab, JTextField.class);
        // Read-only fields, such as the HAL server state boxes, are dropped so the list holds only
        // the inputs.
        fields.removeIf(field -> !field.isEditable());
        return fields;
    }

    /** The editable field that shows this text, once it does */
    private static JTextField field(java.awt.Container tab, String text) throws Exception {
        // Polls on the event thread for up to 10 seconds; the lookup below repeats the search
        // because the poll only yields a boolean, and the first match in component order wins.
        waitFor(() -> fields(tab).stream().anyMatch(field -> field.getText().equals(text)));
        return fields(tab).stream().filter(field -> field.getText().equals(text)).findFirst().get();
    }

    /**
     * Tells apart fields of one type that may hold no distinctive text, such as the three HAL
     * server fields or the two password fields; get() throws when no tooltip matches.
     */
    private static <T extends JTextField> T byTip(java.awt.Container tab, Class<T> type, String tipKey) {
        String tip = ApplicationResourcesBundle.getText(tipKey);
        return findAll(tab, type).stream().filter(field -> tip.equals(field.getToolTipText())).findFirst().get();
    }

    /**
     * Every combo box in the tab is cast to DefaultComboBoxModel, and the first one listing the
     * item is chosen, so combo(tab, "Weekly") gives the rotation box.
     */
    private static JComboBox combo(java.awt.Container tab, String item) {
        return findAll(tab, JComboBox.class).stream()
                .filter(box -> ((javax.swing.DefaultComboBoxModel) box.getModel()).getIndexOf(item) >= 0).findFirst().get();
    }

    /**
     * A substring match, so a message embedded in a longer label still counts.
     */
    private static boolean shows(java.awt.Container tab, String text) {
        return labels(tab).stream().anyMatch(label -> label.contains(text));
    }

    /** Types the search text and presses Enter in the search field so many times; gives where the selection starts */
    private static int enter(JLogViewer tab, String text, int times) throws Exception {
        return onEdt(() -> {
            JTextField search = find(tab, JTextField.class);
            // The text is reset, and one keyReleased sent, only when it changes, so calling again
            // with the same text keeps the search position and the Enters step onward.
            if (!search.getText().equals(text)) {
                search.setText(text);
                for (java.awt.event.KeyListener listener : search.getKeyListeners()) {
                    listener.keyReleased(new KeyEvent(search, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_A, 'a'));
                }
            }
            // A pressed and a released event go to every listener for each Enter, as a real key
            // stroke would deliver both.
            for (int i = 0; i < times; i++) {
                for (java.awt.event.KeyListener listener : search.getKeyListeners()) {
                    listener.keyPressed(new KeyEvent(search, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
                    listener.keyReleased(new KeyEvent(search, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ENTER, '\n'));
                }
            }
            // Read in the same task, after all listeners have run, so it reflects the last Enter.
            return find(tab, JTextPane.class).getSelectionStart();
        });
    }

    private static void save(java.awt.Container tab, String... answers) throws Exception {
        // Built before the click, so its thread is already polling for windows when a dialog opens
        // during the click.
        Answers dialogs = new Answers(answers);
        click(tab, "Save");
        // Blocks until every answer is given and fails if a dialog never appeared.
        dialogs.texts();
    }

    @Test
    public void configFileShowsColouredSavesAndCancels() throws Exception {
        LicenseServerStub server = startServer();
        JConfigFile tab = onEdt(JConfigFile::new);
        JLoginPane.getInstance().addObserver(tab);
        JTextPane area = find(tab, JTextPane.class);
        // Created before the refresh so the password prompt that the refresh leads to finds its
        // answer.
        Answers login = new Answers(PASSWORD);
        // Queued without waiting, leaving the test thread free to collect the login answers while
        // the refresh runs.
        later(tab::refresh);
        login.texts();
        // The pane must show exactly the file on disk, character for character.
        waitFor(() -> area.getText().equals(config(server)));

        StyledDocument document = area.getStyledDocument();
        String text = area.getText();
        // Key names are expected in blue, while the character at offset 0 is expected in darker
        // green.
        assertEquals(Color.blue, StyleConstants.getForeground(document.getCharacterElement(text.indexOf("TCP_LISTEN_PORT")).getAttributes()));
        assertEquals(Color.green.darker(), StyleConstants.getForeground(document.getCharacterElement(0).getAttributes()));

        onEdt(() -> {
            // Changes one value only, so the saved file can be checked for that single edit.
            area.setText(text.replace("MIN_USER_REMOVE_TIME=120", "MIN_USER_REMOVE_TIME=300"));
            return null;
        });
        // "No" answers the restart question the save asks; the file is expected to be written
        // either way.
        Answers restart = new Answers("No");
        click(tab, "Save");
        assertTrue(restart.texts().contains(ApplicationResourcesBundle.getText("dialog.restart.message")));
        assertTrue(config(server).contains("MIN_USER_REMOVE_TIME=300"));

        onEdt(() -> {
            area.setText("edited");
            return null;
        });
        // Cancel drops the pane's edit and reloads it, so the pane matches the file on disk again.
        click(tab, "Cancel");
        assertEquals(config(server), area.getText());
        server.stop();
    }

    @Test
    public void halServersAreCheckedSavedAndTheirStateShown() throws Exception {
        LicenseServerStub server = startServer();
        JHalTab tab = onEdt(JHalTab::new);
        // The first read-only field is the first server's state box; it turns light gray once the
        // tab has shown its initial state.
        JTextField firstState = findAll(tab, JTextField.class).stream().filter(f -> !f.isEditable()).findFirst().get();
        waitFor(() -> firstState.getBackground().equals(Color.lightGray));
        onEdt(() -> {
            // The checkbox must be on for the server fields to be validated and saved.
            find(tab, JCheckBox.class).setSelected(true);
            return null;
        });
        List<JTextField> servers = Arrays.asList(byTip(tab, JTextField.class, "tab.hal.tooltip.server1"),
                byTip(tab, JTextField.class, "tab.hal.tooltip.server2"), byTip(tab, JTextField.class, "tab.hal.tooltip.server3"));
        // Each pair holds an input and the resource key of the message expected for it: no '@', no
        // host, a non-numeric port, and port 65536, one above the largest TCP port 65535.
        String[][] wrongs = {
            { "6200localhost", "tab.hal.validation.badServerSyntax" },
            { "6200@", "tab.hal.validation.noServer" },
            { "port@localhost", "tab.hal.validation.port.numeric" },
            { "65536@localhost", "tab.hal.validation.port.range" } };
        for (String[] wrong : wrongs) {
            onEdt(() -> {
                servers.get(0).setText(wrong[0]);
                return null;
            });
            // Checked right after each setText, so validation has to run as the text changes,
            // without a save.
            assertTrue(wrong[0], shows(tab, ApplicationResourcesBundle.getText(wrong[1])));
        }
        // The save is refused with a dialog, so "OK" is the only answer and the file stays without
        // HAL_SERVER1.
        Answers refused = new Answers("OK");
        click(tab, "Save");
        assertTrue(refused.texts().contains(ApplicationResourcesBundle.getText("validation.msg.error.fields")));
        assertFalse(config(server).contains("HAL_SERVER1"));

        // Nothing listens on this port once freePort returns, so the second and third servers
        // point at no running server.
        int unused = freePort();
        onEdt(() -> {
            servers.get(0).setText(server.getPort() + "@localhost");
            servers.get(1).setText(unused + "@localhost");
            servers.get(2).setText(unused + "@127.0.0.1");
            return null;
        });
        save(tab, PASSWORD, "No");
        String config = config(server);
        // The trailing newline anchors the whole value, so a longer port or host would not match.
        assertTrue(config.contains("HAL_SERVER1=" + server.getPort() + "@localhost\n"));
        assertTrue(config.contains("HAL_SERVER2=" + unused + "@localhost\n"));
        assertTrue(config.contains("HAL_SERVER3=" + unused + "@127.0.0.1\n"));
        // Turns green because the first server points at the running server.
        waitFor(() -> firstState.getBackground().equals(Color.green));
        assertTrue(labels(tab).contains(ApplicationResourcesBundle.getText("tab.hal.label.server.stateDisabled")));
        // Removes the second server's line behind the tab's back; Refresh must then empty that
        // field.
        Files.writeString(server.getDataFolder().resolve("licserver.conf"), config.replaceAll("HAL_SERVER2=.*\n", ""));
        click(tab, "Refresh");
        waitFor(() -> servers.get(1).getText().isEmpty());

        onEdt(() -> {
            find(tab, JCheckBox.class).setSelected(false);
            return null;
        });
        // With HAL turned off, only the restart question is answered and every HAL_SERVER key must
        // be gone.
        save(tab, "No");
        assertFalse(config(server).contains("HAL_SERVER"));
        server.stop();
    }

    @Test
    public void logConfigIsShownAndSaved() throws Exception {
        LicenseServerStub server = startServer();
        JLogConfig tab = onEdt(JLogConfig::new);
        later(tab::refresh);
        // Waits until the refresh has loaded and gives the log file field.
        JTextField file = field(tab, "licserver.log");
        onEdt(() -> {
            combo(tab, "Extended").setSelectedItem("Extended");
            combo(tab, "Weekly").setSelectedItem("Weekly");
            // Selecting entries 0 and 5 of the exclude list is expected to save as
            // CHECKOUT,REMOVE_USER.
            find(tab, JList.class).setSelectedIndices(new int[] { 0, 5 });
            return null;
        });
        save(tab, PASSWORD, "No");
        String config = config(server);
        // The shown choices are saved in lower case, "Extended" as extended.
        assertTrue(config.contains("LOG_FORMAT=extended"));
        assertTrue(config.contains("LOGFILE_ROTATE_INTERVAL=weekly"));
        assertTrue(config.contains("LOG_EXCLUDE=CHECKOUT,REMOVE_USER"));

        onEdt(() -> {
            // No rotation together with an empty log file name is refused with an "OK" dialog, so
            // the earlier rotation interval stays in the file.
            combo(tab, "None").setSelectedItem("None");
            file.setText("");
            return null;
        });
        save(tab, "OK");
        assertTrue(config(server).contains("LOGFILE_ROTATE_INTERVAL"));
        onEdt(() -> {
            // With a file name given, choosing no rotation removes the LOGFILE_ROTATE_INTERVAL key
            // instead of writing a value.
            file.setText("server.log");
            return null;
        });
        save(tab, "No");
        assertFalse(config(server).contains("LOGFILE_ROTATE_INTERVAL"));
        assertTrue(config(server).contains("LOG_FILE=server.log"));
        server.stop();
    }

    @Test
    public void logViewerLoadsFiltersSearchesAndSaves() throws Exception {
        LicenseServerStub server = startServer();
        java.nio.file.Path logFile = server.getDataFolder().resolve("licserver.log");
        StringBuilder lines = new StringBuilder();
        // Appends 300 checkout lines, user0 to user299, so the log is long and user29 is found
        // more than once, also inside user290 to user299.
        for (int i = 0; i < 300; i++) {
            lines.append("2026-12-10 10:00:00 INFO CHECKOUT user").append(i).append(" cad_pro 2.0\n");
        }
        Files.writeString(logFile, Files.readString(logFile) + lines);
        JLogViewer tab = onEdt(JLogViewer::new);
        later(tab::refresh);
        // getLogContent must equal the whole file, so nothing is cut or reordered.
        waitFor(() -> tab.getLogContent().equals(Files.readString(logFile)));

        // A refresh must pick up lines appended after the first load.
        Files.writeString(logFile, Files.readString(logFile) + "2026-12-10 11:00:00 WARNING added\n");
        later(tab::refresh);
        waitFor(() -> tab.getLogContent().equals(Files.readString(logFile)));

        // The second filter keeps only WARNING lines: the one already in the data plus the one
        // appended above.
        click(tab, ApplicationResourcesBundle.getText("tab.loginPane.label.filterPanel.radio.2"));
        assertEquals("2026-12-01 09:41:30 WARNING License file extra/site.lic expires in less than a year\n"
                + "2026-12-10 11:00:00 WARNING added\n", tab.getLogContent());
        // The third filter is expected to start with an ERROR line.
        click(tab, ApplicationResourcesBundle.getText("tab.loginPane.label.filterPanel.radio.3"));
        assertTrue(tab.getLogContent().startsWith("2026-12-01 10:02:44 ERROR"));

        click(tab, ApplicationResourcesBundle.getText("tab.loginPane.label.filterPanel.radio.1"));
        JTextPane display = find(tab, JTextPane.class);
        onEdt(() -> {
            JTextField search = find(tab, JTextField.class);
            // The text is set and a key release sent, as typing would do, so that Next searches
            // for it.
            search.setText("user29");
            for (java.awt.event.KeyListener listener : search.getKeyListeners()) {
                listener.keyReleased(new KeyEvent(search, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_9, '9'));
            }
            return null;
        });
        click(tab, ApplicationResourcesBundle.getText("button.arrow.next"));
        assertEquals("user29", onEdt(display::getSelectedText));
        // Next then moves to a later match, and Previous returns to the first one.
        int first = display.getSelectionStart();
        click(tab, ApplicationResourcesBundle.getText("button.arrow.next"));
        assertTrue(display.getSelectionStart() > first);
        click(tab, ApplicationResourcesBundle.getText("button.arrow.previous"));
        assertEquals(first, display.getSelectionStart());
        // Two Enters followed by one more land later than the two, since the text is unchanged and
        // the search goes on.
        int before = enter(tab, "user29", 2);
        assertTrue(enter(tab, "user29", 1) > before);
        // New text starts a new search, and three Enters still end on a match of it.
        enter(tab, "dave", 3);
        assertEquals("dave", onEdt(display::getSelectedText));

        onEdt(() -> {
            // Set without a key event; the Next click below still searches for the new text.
            find(tab, JTextField.class).setText("added");
            return null;
        });
        click(tab, ApplicationResourcesBundle.getText("button.arrow.next"));
        int added = display.getSelectionStart();
        Files.writeString(logFile, Files.readString(logFile) + "2026-12-10 11:01:00 WARNING added again\n");
        later(tab::refresh);
        waitFor(() -> tab.getLogContent().equals(Files.readString(logFile)));
        click(tab, ApplicationResourcesBundle.getText("button.arrow.next"));
        // After appending another match and refreshing, Next moves past the old position, so the
        // search keeps its place across a refresh.
        assertTrue(display.getSelectionStart() > added);

        // The file chooser receives this path, and the download must copy the log file byte for
        // byte.
        File saved = File.createTempFile("saved", ".log");
        Answers chooser = new Answers(saved.getPath());
        click(tab, ApplicationResourcesBundle.getText("button.download"));
        chooser.texts();
        assertEquals(Files.readString(logFile), Files.readString(saved.toPath()));
        // A path inside a directory that does not exist makes the save fail, and the error dialog
        // must name the path.
        File nowhere = new File(saved.getParentFile(), "missing/saved.log");
        chooser = new Answers(nowhere.getPath(), "OK");
        click(tab, ApplicationResourcesBundle.getText("button.download"));
        assertTrue(chooser.texts().contains(ApplicationResourcesBundle.getText("dialog.save.error", nowhere)));
        server.stop();
    }

    @Test
    public void miscSettingsAreCheckedAndSaved() throws Exception {
        LicenseServerStub server = startServer();
        JMiscTab tab = onEdt(JMiscTab::new);
        later(tab::refresh);
        JTextField port = field(tab, "6200");
        JTextField removal = field(tab, "120");
        JPasswordField password = byTip(tab, JPasswordField.class, "tab.misc.tooltip.password");
        JPasswordField retype = findAll(tab, JPasswordField.class).stream().filter(f -> f != password).findFirst().get();
        onEdt(() -> {
            port.setText("62x0");
            password.setText("secret");
            retype.setText("secreT");
            removal.setText("119");
            return null;
        });
        assertTrue(shows(tab, ApplicationResourcesBundle.getText("tab.misc.validation.port.numeric")));
        assertTrue(shows(tab, ApplicationResourcesBundle.getText("tab.misc.validation.retypePassword")));
        assertTrue(shows(tab, ApplicationResourcesBundle.getText("tab.misc.validation.removalTime.toLow")));
        save(tab, "OK");

        onEdt(() -> {
            port.setText("6300");
            retype.setText("secret");
            removal.setText("300");
            return null;
        });
        save(tab, PASSWORD, "No");
        String config = config(server);
        assertTrue(config.contains("TCP_LISTEN_PORT=6300"));
        assertTrue(config.contains("REMOTE_ACCESS_PASSWORD=secret"));
        assertTrue(config.contains("MIN_USER_REMOVE_TIME=300"));

        onEdt(() -> {
            find(tab, JCheckBox.class).setSelected(false);
            password.setText("");
            retype.setText("");
            return null;
        });
        save(tab, "No");
        assertTrue(config(server).contains("MIN_USER_REMOVE_TIME=-1"));
        assertTrue(config(server).contains("REMOTE_ACCESS_PASSWORD=secret"));
        server.stop();
    }

    @Test
    public void payPerUseIsCheckedSavedAndDownloaded() throws Exception {
        LicenseServerStub server = startServer();
        JPayPerUse tab = onEdt(JPayPerUse::new);
        later(tab::refresh);
        field(tab, "usage.db");
        JTextField interval = field(tab, "1000");
        // The range message formatted with the bounds 1 and Integer.MAX_VALUE.
        String range = ApplicationResourcesBundle.getText("tab.payPerUse.validation.writeInterval.range", 1, Integer.MAX_VALUE);
        // Zero lies below the range, 2147483648 is Integer.MAX_VALUE + 1, and the two longer
        // numbers exceed int by far, so each must show the range message.
        for (String wrong : Arrays.asList("0", "2147483648", "9999999999", "21474836470")) {
            onEdt(() -> {
                interval.setText(wrong);
                return null;
            });
            assertTrue(wrong, shows(tab, range));
        }
        onEdt(() -> {
            // Integer.MAX_VALUE itself must be accepted and saved unchanged.
            interval.setText("2147483647");
            find(tab, JComboBox.class).setSelectedItem("Extended");
            return null;
        });
        save(tab, PASSWORD, "No");
        assertTrue(config(server).contains("USAGE_WRITE_INTERVAL=2147483647"));
        assertTrue(config(server).contains("USAGE_LEVEL=extended"));

        // another file system than the temporary files'
        File saved = new File(Files.createTempDirectory(Paths.get("/dev/shm"), "ppu").toFile(), "usage.db");
        Answers chooser = new Answers(saved.getPath());
        click(tab, ApplicationResourcesBundle.getText("button.download"));
        chooser.texts();
        // The download may finish after the chooser closes, so the test waits for the file to
        // appear.
        waitFor(saved::exists);
        assertEquals(Files.readString(server.getDataFolder().resolve("usage.db")), Files.readString(saved.toPath()));
        File nowhere = new File(saved.getParentFile(), "missing/usage.db");
        chooser = new Answers(nowhere.getPath(), "OK");
        click(tab, ApplicationResourcesBundle.getText("button.download"));
        assertTrue(chooser.texts().contains(ApplicationResourcesBundle.getText("dialog.save.error", nowhere)));
        // Removes the downloaded file first, then its directory, which must be empty to be
        // deleted.
        Files.delete(saved.toPath());
        Files.delete(saved.getParentFile().toPath());
        server.stop();
    }

    @Test
    public void settingsRoundTripThroughJson() {
        Gson gson = new Gson();
        ConfigSettings settings = new ConfigSettings();
        settings.put("LOG_FILE", Arrays.asList("a.log"));
        // The no-key element marks LOG_EXCLUDE as absent; after the JSON round trip it must read
        // as absent, like LOG_FORMAT, which was never set.
        settings.put("LOG_EXCLUDE", ConfigSettings.getNoKeyElement());
        ConfigSettings read = gson.fromJson(gson.toJson(settings), ConfigSettings.class);
        assertEquals("a.log", read.getSingleResult("LOG_FILE"));
        assertFalse(read.isKeyPresent("LOG_EXCLUDE"));
        assertFalse(read.isKeyPresent("LOG_FORMAT"));
        // Each shown rotation type maps to its saved value and back to itself.
        for (String shown : ConfigSettings.USAGE_ROTATION_TYPE_SAVED_PARAM_MAP.keySet()) {
            assertEquals(shown, ConfigSettings.translateSavedValueToRotationType(
                    ConfigSettings.USAGE_ROTATION_TYPE_SAVED_PARAM_MAP.get(shown)));
        }
        // The saved usage format is matched as "EXTENDED" and shown as "Extended"; an unknown
        // value gives null.
        assertEquals("Extended", ConfigSettings.translateSavedValueToUsageFormat("EXTENDED"));
        assertNull(ConfigSettings.translateSavedValueToUsageFormat("other"));
    }
}
