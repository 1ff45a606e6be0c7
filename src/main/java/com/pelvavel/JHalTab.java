/*
 * Shows and edits up to three server addresses stored under the keys HAL_SERVER1 to HAL_SERVER3,
 * each written as port@host, and probes each of those servers for a live status. refresh reads the
 * keys through a ReadSettings JSON request and fills the text fields. A shared ValidationManager
 * checks every field with checkServerString. Saving runs SaveConfiguration behind a login and
 * sends a SaveSettings request. checkServersStates reads the field texts on the calling thread,
 * calls each server over HTTP in a SwingWorker, and colours the matching row of stateFields, whose
 * rows 0 to 2 line up with the three fields.
 */
package com.pelvavel;

import com.google.gson.Gson;
import com.jgoodies.validation.util.ValidationUtils;
import com.pelvavel.validation.AbstractComponentValidator;
import com.pelvavel.validation.ValidationManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

/**
 * Tab panel that is reloaded through refresh, either by its own button or when an UpdateScheduler
 * notifies it through update.
 */
public class JHalTab extends JPanel implements LicserverGUITab {

    private JButton cancelButton;
    private JPanel configPanel;
    private JLabel descriptionLabel1;
    private JLabel descriptionLabel2;
    private JCheckBox enableCheckBox;
    private JButton saveButton;
    private JLabel server1Label;
    private JTextField server1StateField;
    private JLabel server1StateLabel;
    private JTextField server1TextField;
    private JLabel server1ValidationLabel;
    private JLabel server2Label;
    private JTextField server2StateField;
    private JLabel server2StateLabel;
    private JTextField server2TextField;
    private JLabel server2ValidationLabel;
    private JLabel server3Label;
    private JTextField server3StateField;
    private JLabel server3StateLabel;
    private JTextField server3TextField;
    private JLabel server3ValidationLabel;
    private JLabel stateLabel;
    private JLabel syntaxLabel;
    
    /**
     * One manager serves all three address fields, each registered with its own validator instance
     * in initComponents. The save handler and the enable handler ask it for isValid.
     */
    private ValidationManager validationManager = new ValidationManager<>();

    /**
     * Rows 0, 1 and 2 pair each address field with its state field and state label. The same index
     * is used for the addresses and results arrays in checkServersStates.
     */
    private ServerData[] stateFields = new ServerData[3];
    
    /**
     * The components must exist before the ServerData rows can wrap them, so initComponents runs
     * first.
     */
    public JHalTab() {
        initComponents();
        stateFields[0] = new ServerData(server1TextField, server1StateField, server1StateLabel);
        stateFields[1] = new ServerData(server2TextField, server2StateField, server2StateLabel);
        stateFields[2] = new ServerData(server3TextField, server3StateField, server3StateLabel);
        
        // Runs last because its callback can reach checkServersStates and
        // enableCheckBoxStateChangedAction, and both of them walk stateFields.
        refresh();
    }

    @Override
    public final void refresh() {
        // Asks the server for the three keys. The lambda receives the answer as ConfigSettings and
        // writes it into the components.
        JsonRequest.get(configSettings -> {
            // Presence of HAL_SERVER1 alone decides whether the feature counts as enabled.
            // HAL_SERVER2 and HAL_SERVER3 are read only in that case.
            enableCheckBox.setSelected(configSettings.isKeyPresent("HAL_SERVER1"));
            // When the first key is absent, the three text fields keep whatever text they already
            // held.
            if (enableCheckBox.isSelected() == true) {
                server1TextField.setText(configSettings.getSingleResult("HAL_SERVER1"));

                // A missing optional key clears its field, so a value from an earlier load or an
                // unsaved edit does not stay on screen.
                if (configSettings.isKeyPresent("HAL_SERVER2")) {
                    server2TextField.setText(configSettings.getSingleResult("HAL_SERVER2"));
                } else {
                    server2TextField.setText("");
                }
                if (configSettings.isKeyPresent("HAL_SERVER3")) {
                    server3TextField.setText(configSettings.getSingleResult("HAL_SERVER3"));
                } else {
                    server3TextField.setText("");
                }
                
                // Probes the servers only when enabled, after all three fields hold the freshly
                // loaded texts that checkServersStates reads.
                checkServersStates();
            }
            // Called explicitly because setSelected fires an ItemEvent only when the selection
            // really changes. A reload that leaves the box as it was would otherwise skip updating
            // the enabled state of the panel.
            enableCheckBoxStateChangedAction();
        }, ConfigSettings.class, "ReadSettings", "message=[\"HAL_SERVER1\", \"HAL_SERVER2\", \"HAL_SERVER3\"]");
    }

    @Override
    public void update(Observable o, Object o1) {
        // Notifications from any other Observable are ignored.
        if (o instanceof UpdateScheduler) {
            refresh();
        }
    }

    /**
     * Returns a fresh validator whose error list comes entirely from checkServerString. An empty
     * list means the field is valid.
     */
    private AbstractComponentValidator getServerValidator() {
        return new AbstractComponentValidator() {

            @Override
            public List<String> validate(String fieldValue) {
                List<String> messages = new ArrayList<>();
                checkServerString(fieldValue, messages);
                return messages;
            }
        };
    }
    
    /**
     * Appends one message for each problem found and returns true only when none were added.
     * Example: "" has no separator and no host, so it yields two messages and returns false.
     * "6200@srv" yields none and returns true.
     */
    private boolean checkServerString(String fieldValue, List<String> messages) {
        // A missing "@" and a missing host are checked separately, so "srv" gets both the syntax
        // message and the no-server message.
        ServerAddress server = new ServerAddress(fieldValue);
        if (!server.hasSeparator()) {
            messages.add(ApplicationResourcesBundle.getText("tab.hal.validation.badServerSyntax"));
        }
        // With no host the port is not examined at all, and the port checks run only when a port
        // was given. A value such as "@srv" has a null port and passes.
        if (server.getHost() == null) {
            messages.add(ApplicationResourcesBundle.getText("tab.hal.validation.noServer"));
        } else if (server.getPort() != null) {
            // The length test runs first and short-circuits. "123456789012@h" is rejected on
            // length and never reaches Integer.valueOf, which would overflow. "70000@h" passes the
            // length test, then fails because 70000 > 65535.
            if (!ValidationUtils.isNumeric(server.getPort())) {
                messages.add(ApplicationResourcesBundle.getText("tab.hal.validation.port.numeric"));
            } else if (!ValidationUtils.hasMaximumLength(server.getPort(), 5) 
                    || Integer.valueOf(server.getPort()) > 65535) {
                messages.add(ApplicationResourcesBundle.getText("tab.hal.validation.port.range"));
            }
        }
        // The list may already hold entries from the caller, in which case the result is false
        // even if this value was fine. The callers shown always pass an empty list.
        return messages.isEmpty();
    }
    
    /**
     * Builds the widgets, registers the three address fields with validationManager, and lays out
     * the config panel and the outer panel with GroupLayout.
     */
    private void initComponents() {

        configPanel = new javax.swing.JPanel();

        syntaxLabel = new javax.swing.JLabel();

        server1Label = new javax.swing.JLabel();
        server2Label = new javax.swing.JLabel();
        server3Label = new javax.swing.JLabel();

        server1TextField = new javax.swing.JTextField();
        // addField returns the label that shows this field's validation messages. It is placed in
        // the right-hand column of the config panel next to the state label of the same row.
        server1ValidationLabel = validationManager.addField(server1TextField, getServerValidator());
        server2TextField = new javax.swing.JTextField();
        server2ValidationLabel = validationManager.addField(server2TextField, getServerValidator());
        server3TextField = new javax.swing.JTextField();
        server3ValidationLabel = validationManager.addField(server3TextField, getServerValidator());

        server1StateField = new javax.swing.JTextField();
        server2StateField = new javax.swing.JTextField();
        server3StateField = new javax.swing.JTextField();

        server1StateLabel = new javax.swing.JLabel();
        server2StateLabel = new javax.swing.JLabel();
        server3StateLabel = new javax.swing.JLabel();

        stateLabel = new javax.swing.JLabel();

        saveButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        descriptionLabel1 = new javax.swing.JLabel();
        descriptionLabel2 = new javax.swing.JLabel();
        enableCheckBox = new javax.swing.JCheckBox();

        configPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(ApplicationResourcesBundle.getText("tab.config.configPanel")));
        configPanel.setForeground(java.awt.Color.red);

        syntaxLabel.setText(ApplicationResourcesBundle.getText("tab.hal.label.serverSyntax"));

        server1Label.setText(ApplicationResourcesBundle.getText("tab.hal.label.server1"));
        server1Label.setToolTipText(ApplicationResourcesBundle.getText("tab.hal.tooltip.server1"));
        server2Label.setText(ApplicationResourcesBundle.getText("tab.hal.label.server2"));
        server2Label.setToolTipText(ApplicationResourcesBundle.getText("tab.hal.tooltip.server2"));
        server3Label.setText(ApplicationResourcesBundle.getText("tab.hal.label.server3"));
        server3Label.setToolTipText(ApplicationResourcesBundle.getText("tab.hal.tooltip.server3"));

        server1TextField.setToolTipText(ApplicationResourcesBundle.getText("tab.hal.tooltip.server1"));
        server2TextField.setToolTipText(ApplicationResourcesBundle.getText("tab.hal.tooltip.server2"));
        server3TextField.setToolTipText(ApplicationResourcesBundle.getText("tab.hal.tooltip.server3"));

        // The state indicators start red and read-only. Only ServerData later changes their colour
        // and the text of their labels.
        server1StateField.setBackground(java.awt.Color.red);
        server1StateField.setEditable(false);
        server1StateField.setToolTipText(ApplicationResourcesBundle.getText("tab.hal.tooltip.serverState"));
        server1StateField.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));

        server2StateField.setBackground(java.awt.Color.red);
        server2StateField.setEditable(false);
        server2StateField.setToolTipText(ApplicationResourcesBundle.getText("tab.hal.tooltip.serverState"));
        server2StateField.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));

        server3StateField.setBackground(java.awt.Color.red);
        server3StateField.setEditable(false);
        server3StateField.setToolTipText(ApplicationResourcesBundle.getText("tab.hal.tooltip.serverState"));
        server3StateField.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
        
        // Every row starts as unknown until a probe or a disable sets it.
        server1StateLabel.setText(ApplicationResourcesBundle.getText("tab.hal.label.server.stateUnknown"));
        server2StateLabel.setText(ApplicationResourcesBundle.getText("tab.hal.label.server.stateUnknown"));
        server3StateLabel.setText(ApplicationResourcesBundle.getText("tab.hal.label.server.stateUnknown"));

        stateLabel.setText(ApplicationResourcesBundle.getText("tab.hal.label.serverState"));
        stateLabel.setToolTipText(ApplicationResourcesBundle.getText("tab.hal.tooltip.serverState"));

        // Horizontally, the config panel has a column of labels, then the text fields, then the
        // state field, state label and validation label for each row. Vertically, the rows are
        // aligned on their baselines.
        javax.swing.GroupLayout configPanelLayout = new javax.swing.GroupLayout(configPanel);
        configPanel.setLayout(configPanelLayout);
        configPanelLayout.setHorizontalGroup(
            configPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(configPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(configPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(configPanelLayout.createSequentialGroup()
                        .addComponent(server3Label)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(server3TextField, javax.swing.GroupLayout.PREFERRED_SIZE, 220, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(configPanelLayout.createSequentialGroup()
                        .addGroup(configPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(server2Label)
                            .addComponent(server1Label))
                        .addGap(18, 18, 18)
                        .addGroup(configPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(server1TextField, javax.swing.GroupLayout.PREFERRED_SIZE, 220, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(server2TextField, javax.swing.GroupLayout.PREFERRED_SIZE, 220, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(syntaxLabel))))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(configPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(configPanelLayout.createSequentialGroup()
                        .addGroup(configPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(server1StateField, javax.swing.GroupLayout.PREFERRED_SIZE, 18, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(server2StateField, javax.swing.GroupLayout.PREFERRED_SIZE, 18, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(server3StateField, javax.swing.GroupLayout.PREFERRED_SIZE, 18, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(configPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(server1StateLabel)
                            .addComponent(server2StateLabel)
                            .addComponent(server3StateLabel))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(configPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(server1ValidationLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 400, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(server2ValidationLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 400, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(server3ValidationLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 400, javax.swing.GroupLayout.PREFERRED_SIZE)))
                    .addComponent(stateLabel))
                .addContainerGap(502, Short.MAX_VALUE))
        );
        configPanelLayout.setVerticalGroup(
            configPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, configPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(configPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(stateLabel)
                    .addComponent(syntaxLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(configPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addGroup(configPanelLayout.createSequentialGroup()
                        .addComponent(server1ValidationLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(server2ValidationLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(configPanelLayout.createSequentialGroup()    
                        .addGroup(configPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(server1Label)
                            .addComponent(server1TextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(server1StateField, javax.swing.GroupLayout.PREFERRED_SIZE, 17, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(server1StateLabel))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(configPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(server2TextField, javax.swing.GroupLayout.Alignment.TRAILING)
                            .addGroup(configPanelLayout.createSequentialGroup()
                                .addGap(3, 3, 3)
                                .addGroup(configPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                    .addComponent(server2Label)
                                    .addComponent(server2StateField, javax.swing.GroupLayout.PREFERRED_SIZE, 17, javax.swing.GroupLayout.PREFERRED_SIZE)
                                    .addComponent(server2StateLabel))))))
                .addGap(13, 13, 13)
                .addGroup(configPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addGroup(configPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(server3Label)
                        .addComponent(server3TextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(server3StateField, javax.swing.GroupLayout.PREFERRED_SIZE, 17, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(server3StateLabel))
                    .addComponent(server3ValidationLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        saveButton.setText(ApplicationResourcesBundle.getText("button.save"));
        saveButton.setComponentOrientation(java.awt.ComponentOrientation.RIGHT_TO_LEFT);
        // Save and refresh are wired to mouseClicked on a MouseAdapter, not to an ActionListener,
        // so they react to mouse clicks.
        saveButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                saveButtonMouseClicked(evt);
            }
        });

        // Despite its field name, this button carries the refresh text and reloads the stored
        // settings, which discards any unsaved edits.
        cancelButton.setText(ApplicationResourcesBundle.getText("button.refresh"));
        cancelButton.setComponentOrientation(java.awt.ComponentOrientation.RIGHT_TO_LEFT);
        cancelButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                cancelButtonMouseClicked(evt);
            }
        });

        descriptionLabel1.setText(ApplicationResourcesBundle.getText("tab.hal.desc"));
        descriptionLabel1.setComponentOrientation(java.awt.ComponentOrientation.LEFT_TO_RIGHT);
        descriptionLabel2.setText(ApplicationResourcesBundle.getText("tab.hal.desc2"));
        descriptionLabel2.setComponentOrientation(java.awt.ComponentOrientation.LEFT_TO_RIGHT);
        
        enableCheckBox.setText(ApplicationResourcesBundle.getText("tab.hal.label.enable"));
        // Every change of the checkbox, whether made by the user or by setSelected in refresh,
        // ends up in enableCheckBoxStateChangedAction.
        enableCheckBox.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                enableCheckBoxItemStateChanged(evt);
            }
        });

        // The outer layout stacks the description labels, the refresh and save buttons, the enable
        // checkbox and the config panel from top to bottom.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(configPanel, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addComponent(descriptionLabel1)
                        .addComponent(descriptionLabel2))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(cancelButton, javax.swing.GroupLayout.PREFERRED_SIZE, 120, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(saveButton, javax.swing.GroupLayout.PREFERRED_SIZE, 120, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addComponent(enableCheckBox, javax.swing.GroupLayout.PREFERRED_SIZE, 126, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 1213, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(descriptionLabel1, javax.swing.GroupLayout.PREFERRED_SIZE, 21, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(descriptionLabel2))
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(cancelButton)
                    .addComponent(saveButton))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(enableCheckBox)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(configPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(361, Short.MAX_VALUE))
        );

        configPanel.getAccessibleContext().setAccessibleName(ApplicationResourcesBundle.getText("tab.label.config.title"));
    }
    
    /**
     * Reloads from the server. The event itself is not used.
     */
    private void cancelButtonMouseClicked(final MouseEvent evt) {
        refresh();
    }

    /**
     * Blocks saving only when the feature is enabled and some field fails validation. With the box
     * cleared, invalid text does not matter because SaveConfiguration does not send the field
     * texts.
     */
    private void saveButtonMouseClicked(final MouseEvent evt) {
        if (enableCheckBox.isSelected() == true && !validationManager.isValid()) {
            // Validation failed
            JOptionPane.showMessageDialog(configPanel, 
                    ApplicationResourcesBundle.getText("validation.msg.error.fields"), 
                    ApplicationResourcesBundle.getText("validation.msg.error.fields.dialogTitle"), 
                    JOptionPane.ERROR_MESSAGE);
        } else {
            // The save runs through the login pane, and SaveConfiguration checks again that the
            // user is logged in before sending anything.
            JLoginPane.getInstance().login(new SaveConfiguration());
            // The probe starts as soon as login returns and reads the field texts as they are at
            // that moment, whether or not the save has finished.
            if (enableCheckBox.isSelected()) {
                checkServersStates();
            }
        }
    }

    private void enableCheckBoxItemStateChanged(ItemEvent evt) {
        enableCheckBoxStateChangedAction();
    }

    /**
     * Keeps the config panel, its children and the state rows in line with the checkbox.
     */
    private void enableCheckBoxStateChangedAction(){
        boolean isEnabled = enableCheckBox.isSelected();
        configPanel.setEnabled(isEnabled);
        // The boolean result is discarded here. The call is made only when the fields are active.
        if(isEnabled) {
            validationManager.isValid();     
        }
        // Disabling greys out every row and resets its label to unknown. Enabling leaves the rows
        // as they are until the next probe.
        for (ServerData stateField : stateFields) {
            if(!isEnabled) {
                stateField.setFieldUnactive();
            }
        }
        // Setting configPanel enabled does not pass on to its children in Swing, so each direct
        // child is switched as well.
        for(Component component:configPanel.getComponents()){
            component.setEnabled(isEnabled);
        }    
    }
    
    /**
     * Runs through JLoginPane.login and writes all three keys in a single SaveSettings request.
     */
    private class SaveConfiguration implements Runnable {
        @Override
        public void run() {
            // Nothing is sent unless a login session is present at the time this runs.
            if (JLoginPane.getInstance().isLogIn()) {
                final boolean isHalEnabled = enableCheckBox.isSelected();
                ConfigSettings settingsMap = new ConfigSettings();
                // Each value is sent as a list with one element, even when the field is empty.
                // When disabled, each key instead gets ConfigSettings.getNoKeyElement(), the same
                // for all three keys.
                settingsMap.put("HAL_SERVER1", 
                        isHalEnabled ? Arrays.asList(server1TextField.getText()) : ConfigSettings.getNoKeyElement());
                settingsMap.put("HAL_SERVER2",
                        isHalEnabled ? Arrays.asList(server2TextField.getText()) : ConfigSettings.getNoKeyElement());
                settingsMap.put("HAL_SERVER3", 
                        isHalEnabled ? Arrays.asList(server3TextField.getText()) : ConfigSettings.getNoKeyElement());
                // The map is serialised with Gson and sent as the message parameter. Only a true
                // answer triggers the confirmation dialog with RestartServer.
                JsonRequest.get(sync -> {
                    if (sync == true) {
                        LicenseServerControl.showConfirmationDialog(new RestartServer());
                    }
                }, Boolean.class, "SaveSettings", "message=" + new Gson().toJson(settingsMap));
            }
        }
    }

    /**
     * Probes all three servers in the background and colours each row green or red by its result.
     */
    private void checkServersStates() {
        // The texts are read before the worker starts, on the thread that calls this method.
        // doInBackground then only touches this plain array, not the Swing components.
        final String[] addresses = {
                                        stateFields[0].getAddress().getText(),
                                        stateFields[1].getAddress().getText(),
                                        stateFields[2].getAddress().getText()
                                   };
        // doInBackground makes the network calls off the event thread. done runs on the event
        // thread and updates the components.
        SwingWorker worker = new SwingWorker<boolean[], Void>() {
            @Override
            public boolean[] doInBackground() {
                // Entries left unset stay false, which counts as a server that is not running.
                boolean[] results = new boolean[stateFields.length];
                for(int i = 0; i < stateFields.length; i++) {
                    // An address that fails the syntax check is never contacted and is reported
                    // false. An empty second or third field therefore shows red.
                    if(!checkServerString(addresses[i], new ArrayList<String>())) {
                        results[i] = false;
                    } else {
                        // The address is parsed again here because checkServerString does not
                        // return its ServerAddress.
                        ServerAddress server = new ServerAddress(addresses[i]);
                        results[i] = server.checkStatus();
                    }
                }

                return results;
            }

            @Override
            public void done() {
                boolean[] results = null;
                // get returns the array built by doInBackground. If it throws InterruptedException
                // or ExecutionException, the exception is swallowed and every row keeps its
                // previous colour and label.
                try {
                    results = get();
                    for(int i = 0; i < stateFields.length; i++) {
                        // results[i] is true only when the server at row i answered with non-empty
                        // content.
                        if(results[i]) {
                            stateFields[i].markEnabled();
                        } else { 
                            stateFields[i].markDisabled();
                        }
                    }
                } catch (InterruptedException | ExecutionException ex) {}
            }
        };

        // Returns at once. The rows change later, when done runs.
        worker.execute();            
    }
    
    /**
     * Parses "port@host" into its two parts and can call the host's status URL.
     */
    private class ServerAddress {
       
        private String host;
        private String port;
        
        private boolean hasSeparator;
        
        /**
         * For null text or text of one character or less, no parsing happens. hasSeparator, host
         * and port all keep their defaults of false and null.
         */
        public ServerAddress(String server) {
            // The single-character value "@" is treated as having no separator.
            if (server != null && server.length() > 1) {
                this.hasSeparator = true;
                // The separator flag is preset to true and cleared only when no "@" is found.
                int sepIdx = server.indexOf("@");
                if (sepIdx < 0) {
                    hasSeparator = false;
                } else if (sepIdx != (server.length() - 1)) {
                    // The part before the first "@" becomes the port and the part after it becomes
                    // the host. Example: " 6200 @ srv " gives port "6200" and host "srv" after
                    // trim. With more than one "@" only the first two pieces are used.
                    String[] parts = server.split("@");
                    // A host that is blank after trimming is stored as null, so checkServerString
                    // reports no server for it.
                    this.host = parts[1].trim(); this.host = this.host.isEmpty() ? null : this.host;
                    // A blank port is stored as null, so "@srv" skips the port checks and
                    // checkStatus falls back to the default port.
                    this.port = parts[0].trim(); this.port = this.port.isEmpty() ? null : this.port;
                }
            }
        }

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public String getPort() {
            return port;
        }

        public void setPort(String port) {
            this.port = port;
        }
        
        public boolean hasSeparator() {
            return hasSeparator;
        }
        
        /**
         * Returns true only when a host is set, the request completes without IOException, and the
         * reply has content.
         */
        public boolean checkStatus() {
            if (host != null && !host.isEmpty()) {
                
                String address = "http://" + host;
                if (port == null || port.isEmpty()) {
                    port = "6200";
                } 
                address += ":" + port;
                String content = "";
                try {
                    content = HttpPage.getContent(address + "?json=GetServerStatus", null);
                } catch (IOException ex) {
                    return false;
                }

                // Only the presence of content is checked. What the reply says is not read.
                return content != null && !content.isEmpty();
            }
            return false;
        }
    }
    
    /**
     * One row of the tab: the address text field, its coloured state indicator and the label that
     * names the state.
     */
    private class ServerData {
       
        private JTextField address;
        private JTextField state;
        private JLabel label;
        
        public ServerData(JTextField address, JTextField state, JLabel label) {
            this.address = address;
            this.state = state;
            this.label = label;
        }
        
        public JTextField getAddress() {
            return address;
        }

        public JTextField getState() {
            return state;
        }

        public JLabel getLabel() {
            return label;
        }
        
        /**
         * Green with the enabled text marks a server that answered the probe.
         */
        public void markEnabled() {
            state.setBackground(Color.green);
            label.setText(ApplicationResourcesBundle.getText("tab.hal.label.server.stateEnabled"));
        }
        
        public void markDisabled() {
            state.setBackground(Color.red);
            label.setText(ApplicationResourcesBundle.getText("tab.hal.label.server.stateDisabled"));
        }
        
        /**
         * Light grey with the unknown text is used when the feature is switched off, so no probe
         * result is shown.
         */
        public void setFieldUnactive() {
            state.setBackground(Color.lightGray);
            label.setText(ApplicationResourcesBundle.getText("tab.hal.label.server.stateUnknown"));
        }
        
    }
}
