/*
 * Shared static helpers for the UI tests: starting a license server and pointing the client at it,
 * running code on the Swing event thread and polling conditions there, finding components in
 * depth-first order, clicking and pressing them, and answering dialogs from a background thread.
 * Answers must be created before the action that opens its dialogs and then joined with texts().
 * Timeouts bound every wait: 10 seconds for waitFor and for each dialog to appear, 20 seconds for
 * onEdt and for texts().
 */
package com.pelvavel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import stubs.LicenseServerStub;

/**
 * Starts license server stand-ins for the tests, drives components and answers the dialogs they open
 */
class TestSupport {

    /**
     * The answer every test gives to the server password prompt.
     */
    static final String PASSWORD = "admin";

    /** Starts a stand-in on a copy of stubs/data and connects the client to it */
    static LicenseServerStub startServer() throws IOException {
        LicenseServerStub server = new LicenseServerStub(LicenseServerStub.copyOf(Paths.get("stubs/data")), 0);
        server.start();
        // Connects only after start, so the client is pointed at a port the server is already
        // listening on.
        connect(server.getPort());
        return server;
    }

    static void connect(int port) {
        // A later connect or startServer points the client elsewhere; the network test relies on
        // this to switch servers.
        LicserverClient.serverAddresses.setServer(new ServerAddress("localhost:" + port));
    }

    static int freePort() throws IOException {
        // Port 0 asks the system for a free port; the socket closes on return, so nothing listens
        // there afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static String config(LicenseServerStub server) throws IOException {
        return Files.readString(server.getDataFolder().resolve("licserver.conf"));
    }

    /** Waits until the condition holds, for 10 seconds at most */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is checked only after a failed poll, so a condition that already holds
        // returns at once; a condition that throws fails the wait through onEdt.
        long end = System.currentTimeMillis() + 10000;
        while (!onEdt(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    /** Runs the task on the event thread, for 20 seconds at most */
    static <T> T onEdt(Callable<T> task) throws Exception {
        // Must not be called on the event thread: the task would queue behind the caller, which
        // blocks in get until the 20 second timeout. A failure in the task comes back as an
        // ExecutionException.
        FutureTask<T> future = new FutureTask<>(task);
        SwingUtilities.invokeLater(future);
        return future.get(20, TimeUnit.SECONDS);
    }

    static void later(Runnable task) {
        // Returns without waiting, for work that may stay blocked behind a dialog the caller must
        // answer.
        SwingUtilities.invokeLater(task);
    }

    /**
     * Searches depth-first in child order, without the container itself; a matching container
     * still has its own children searched.
     */
    static <T extends Component> List<T> findAll(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                found.addAll(findAll((Container) component, type));
            }
        }
        return found;
    }

    static <T extends Component> T find(Container container, Class<T> type) {
        // Gives the first match in depth-first order and throws IndexOutOfBoundsException when
        // there is none.
        return findAll(container, type).get(0);
    }

    static List<String> labels(Container container) {
        List<String> texts = new ArrayList<>();
        for (JLabel label : findAll(container, JLabel.class)) {
            texts.add(label.getText());
        }
        return texts;
    }

    static AbstractButton button(Container container, String text) {
        // The first button in depth-first order whose text matches exactly; an AssertionError
        // follows when none does.
        for (AbstractButton button : findAll(container, AbstractButton.class)) {
            if (text.equals(button.getText())) {
                return button;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** Clicks the button with this text, as a user's click reaches both kinds of listener */
    static void click(Container container, String text) throws Exception {
        onEdt(() -> {
            AbstractButton button = button(container, text);
            // doClick reaches the action listeners and the dispatched MOUSE_CLICKED reaches the
            // mouse listeners, both within one event-thread task.
            button.doClick();
            button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
                    0, 5, 5, 1, false));
            return true;
        });
    }

    static void press(Component component) {
        // Queued, not waited for, so the caller can go on while a dialog the press opens stays up.
        later(() -> component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_PRESSED,
                System.currentTimeMillis(), 0, 2, 2, 1, false)));
    }

    /**
     * Answers the next dialogs in turn: a password, a file path for a file chooser, else the button to press.
     * {@link #texts()} gives the labels each dialog showed.
     */
    static class Answers extends Thread {
        private final String[] answers;
        private final List<String> texts = new ArrayList<>();
        /**
         * Set on the answering thread and read by texts() on the test thread.
         */
        private volatile Throwable failure;

        Answers(String... answers) {
            this.answers = answers;
            // Starts polling at once, which is why it must be built before the action that opens
            // the dialogs.
            start();
        }

        @Override
        public void run() {
            try {
                // Answers are used in order, one for each dialog that appears.
                for (String answer : answers) {
                    JDialog dialog = null;
                    long end = System.currentTimeMillis() + 10000;
                    // Takes the last showing JDialog in Window.getWindows() order, and gives up
                    // after 10 seconds for this answer.
                    while (dialog == null) {
                        for (Window window : Window.getWindows()) {
                            if (window instanceof JDialog && window.isShowing()) {
                                dialog = (JDialog) window;
                            }
                        }
                        if (System.currentTimeMillis() > end) {
                            throw new AssertionError("no dialog for " + answer);
                        }
                        Thread.sleep(50);
                    }
                    JDialog shown = dialog;
                    // Runs on the event thread so the dialog's components are read and changed
                    // there.
                    SwingUtilities.invokeAndWait(() -> {
                        texts.addAll(labels(shown.getContentPane()));
                        List<JPasswordField> passwords = findAll(shown.getContentPane(), JPasswordField.class);
                        List<JFileChooser> choosers = findAll(shown.getContentPane(), JFileChooser.class);
                        // A file chooser takes the answer as a path and is approved; no button is
                        // pressed then.
                        if (!choosers.isEmpty()) {
                            choosers.get(0).setSelectedFile(new File(answer));
                            choosers.get(0).approveSelection();
                            return;
                        }
                        // With a password field the answer fills it and "OK" is pressed; otherwise
                        // the answer is the text of the button to press, so Answers(PASSWORD,
                        // "No") fills a password, then presses "No" in the next dialog.
                        if (!passwords.isEmpty()) {
                            passwords.get(0).setText(answer);
                        }
                        for (AbstractButton button : findAll(shown.getContentPane(), AbstractButton.class)) {
                            if (button.getText().equals(passwords.isEmpty() ? answer : "OK")) {
                                button.doClick();
                            }
                        }
                    });
                    // Waits until the dialog closes so the next answer is not given to the same
                    // dialog.
                    while (shown.isShowing()) {
                        Thread.sleep(20);
                    }
                }
            } catch (Throwable e) {
                // Any failure, a timeout included, is kept and thrown by texts().
                failure = e;
            }
        }

        /** Waits until every dialog was answered */
        List<String> texts() throws Exception {
            // join gives the test thread a view of the collected texts; a thread still alive after
            // 20 seconds means a dialog never came or never closed.
            join(20000);
            if (failure != null || isAlive()) {
                throw new AssertionError("dialogs not answered: " + texts, failure);
            }
            // Lets event-thread work queued so far finish, such as handlers running after the last
            // dialog closed, before the caller checks results.
            onEdt(() -> null);
            return texts;
        }
    }
}
