/*
 * Shows and edits a server's log-file settings: the file path, the log format, the rotation
 * interval and which event types to leave out of the log. refresh() asks for four keys with a
 * "ReadSettings" request and fills the controls in its callback. The enable checkbox switches the
 * whole settings panel on or off. Save checks the path field through the shared validationManager,
 * then hands a SaveConfiguration to the login pane. That runnable turns the controls back into a
 * ConfigSettings map, sends it as "SaveSettings" and, when the server answers true, offers a
 * restart through a confirmation dialog.
 */
package com.pelvavel;

import com.google.gson.Gson;
import com.pelvavel.validation.CommonValidators;
import com.pelvavel.validation.ValidationManager;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A tab of the server GUI; as an Observer it reloads its settings whenever the observed object
 * notifies it.
 */
public class JLogConfig extends javax.swing.JPanel implements LicserverGUITab {

    private javax.swing.JButton buttonSave;

    /**
     * Shows "Normal" or "Extended"; refresh() and SaveConfiguration convert between these labels
     * and the stored values through ConfigSettings.
     */
    private javax.swing.JComboBox comboBoxLogfileFormat;

    private javax.swing.JComboBox comboBoxRotateInterval;

    private javax.swing.JPanel configPanel;

    private javax.swing.JScrollPane controlScrollPane;

    private javax.swing.JLabel descriptionLabel;

    private javax.swing.JCheckBox enableCheckBox;

    private javax.swing.JLabel labelExclude;

    private javax.swing.JLabel labelLogfileFormat;

    private javax.swing.JLabel labelLogfilePath;

    private javax.swing.JLabel labelLogfileRotateInterval;

    /**
     * The event types to exclude; its selection is saved as one comma-joined string and restored
     * by splitting that string.
     */
    private javax.swing.JList listExclude;

    /**
     * Created by validationManager.addField rather than by a constructor, so it is tied to the
     * path field's validator.
     */
    private javax.swing.JLabel logfileValidationLabel;

    private javax.swing.JButton reloadButton;

    private javax.swing.JTextField textFieldLogfilePath;

    /**
     * Holds the empty-filename validator on the path field; both the checkbox handler and Save
     * consult it.
     */
    private ValidationManager validationManager = new ValidationManager();

    /**
     * The path taken from the last successful read; it is set only when the log-file key was
     * present.
     */
    String lastSavedFilename;

    /**
     * Only builds the components; the controls keep their defaults until refresh() runs through
     * update() or the reload button.
     */
    public JLogConfig() {
        this.initComponents();
    }

    /**
     * Both arguments are ignored; any notification simply triggers a full reload.
     */
    @Override
    public void update(Observable argObservable, Object arg) {
        refresh();
    }

    /**
     * Sends the four key names and fills the controls once the reply arrives.
     */
    @Override
    public void refresh() {

        // This list is serialized with Gson into the request's message parameter, so only these
        // keys come back.
        List<String> configKeys = Arrays.asList(ConfigSettings.LOG_FILE_PARAM, ConfigSettings.LOG_FORMAT_PARAM, ConfigSettings.LOG_EXCLUDE_PARAM,
                ConfigSettings.LOGFILE_ROTATE_INTERVAL_PARAM);

        // Runs with the reply; when a key is missing its control falls back to a default instead
        // of keeping its previous value.
        JsonRequest.get( (ConfigSettings result) -> {
            String value = null;
            // If the key is absent, or the translation gives null, value stays null and "Normal"
            // is chosen below.
            if (result.isKeyPresent(ConfigSettings.LOG_FORMAT_PARAM)) {
                value = ConfigSettings.translateSavedValueToUsageFormat(result.getSingleResult(ConfigSettings.LOG_FORMAT_PARAM).trim());
            }

            this.comboBoxLogfileFormat.setSelectedItem(value != null ? value : "Normal");
            // Reset so that a missing rotation key cannot reuse the format value just set.
            value = null;
            if (result.isKeyPresent(ConfigSettings.LOGFILE_ROTATE_INTERVAL_PARAM)) {
                value = ConfigSettings.translateSavedValueToRotationType(result.getSingleResult(ConfigSettings.LOGFILE_ROTATE_INTERVAL_PARAM).trim());
            }
            this.comboBoxRotateInterval.setSelectedItem(value != null ? value : "None");
            // Logging counts as enabled only when the log-file key exists; saving with the box
            // unchecked sends the no-key element for that key, which keeps the two sides
            // consistent.
            this.enableCheckBox.setSelected(result.isKeyPresent(ConfigSettings.LOG_FILE_PARAM));
            if (this.enableCheckBox.isSelected()) {
                this.lastSavedFilename = result.getSingleResult(ConfigSettings.LOG_FILE_PARAM);
                this.textFieldLogfilePath.setText(this.lastSavedFilename);
                // Clears earlier selections first, so a missing exclude key leaves the list empty
                // instead of showing stale choices.
                this.listExclude.setSelectedIndices(new int[0]);
                if (result.isKeyPresent(ConfigSettings.LOG_EXCLUDE_PARAM)) {

                    List<String> logfileExcludeEntries = result.get(ConfigSettings.LOG_EXCLUDE_PARAM);

                    LinkedList<Integer> selectedItems = new LinkedList();

                    // Only the first entry is read; it is split on commas and each trimmed name is
                    // matched against the list model, e.g. "CHECKIN, BORROW" selects indices 1 and
                    // 3, and names not in the model are skipped.
                    for (String excluded : logfileExcludeEntries.get(0).split(",")) {
                        for (int i = 0; i < this.listExclude.getModel().getSize(); i++) {
                            if (this.listExclude.getModel().getElementAt(i).toString().equals(excluded.trim())) {
                                selectedItems.add(i);
                            }
                        }
                    }
                    // Makes sure several indices can be selected together before they are applied.
                    this.listExclude.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
                    // ArrayUtils.toPrimitive turns the collected Integer objects into the int[]
                    // that setSelectedIndices needs.
                    this.listExclude.setSelectedIndices(ArrayUtils.toPrimitive(selectedItems.toArray(new Integer[0])));
                }
            }
            // Called directly because setSelected fires no item event when the state does not
            // change, so the panel's enabled state and the validation would otherwise stay out of
            // sync with the loaded value.
            enableCheckBoxItemStateChanged(null);
        }, ConfigSettings.class, "ReadSettings", "message=" + new Gson().toJson(configKeys));
    }

    /**
     * Creates every control, wires the listeners and builds two GroupLayouts: one for the inner
     * settings panel and one for the whole tab.
     */
    private void initComponents() {

        this.enableCheckBox = new javax.swing.JCheckBox();
        this.configPanel = new javax.swing.JPanel();
        this.labelLogfilePath = new javax.swing.JLabel();
        this.labelLogfileFormat = new javax.swing.JLabel();
        this.labelLogfileRotateInterval = new javax.swing.JLabel();
        this.comboBoxRotateInterval = new javax.swing.JComboBox();
        this.comboBoxLogfileFormat = new javax.swing.JComboBox();
        this.textFieldLogfilePath = new javax.swing.JTextField();
        this.labelExclude = new javax.swing.JLabel();
        this.controlScrollPane = new javax.swing.JScrollPane();
        this.listExclude = new javax.swing.JList();
        // Registers the path field with the empty-filename validator; the label returned is placed
        // to the right of the field in the layout.
        this.logfileValidationLabel = this.validationManager.addField(this.textFieldLogfilePath, CommonValidators.getEmptyFilenameValidator());
        this.reloadButton = new javax.swing.JButton();
        this.buttonSave = new javax.swing.JButton();
        this.descriptionLabel = new javax.swing.JLabel();

        this.enableCheckBox.setText(ApplicationResourcesBundle.getText("tab.logConfig.label.enable"));
        // Fires for user clicks and for programmatic changes through setSelected, and turns the
        // panel on or off.
        this.enableCheckBox.addItemListener(new java.awt.event.ItemListener() {

            @Override
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                JLogConfig.this.enableCheckBoxItemStateChanged(evt);
            }
        });
        this.enableCheckBox.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                JLogConfig.this.enableCheckBoxActionPerformed(evt);
            }
        });

        this.configPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(ApplicationResourcesBundle.getText("tab.config.configPanel")));

        this.labelLogfilePath.setText(ApplicationResourcesBundle.getText("tab.logConfig.label.file"));

        this.labelLogfileFormat.setText(ApplicationResourcesBundle.getText("tab.logConfig.label.format"));

        this.labelLogfileRotateInterval.setText(ApplicationResourcesBundle.getText("tab.logConfig.label.interval"));

        // These display strings must match what ConfigSettings.translateSavedValueToRotationType
        // returns and the keys of USAGE_ROTATION_TYPE_SAVED_PARAM_MAP, or selection and saving
        // will not find them.
        this.comboBoxRotateInterval.setModel(new javax.swing.DefaultComboBoxModel(new String[]{"None", "Daily", "Weekly", "Monthly"}));

        // Must match the keys of USAGE_FORMAT_TYPE_SAVED_PARAM_MAP and the output of
        // translateSavedValueToUsageFormat.
        this.comboBoxLogfileFormat.setModel(new javax.swing.DefaultComboBoxModel(new String[]{"Normal", "Extended"}));

        this.labelExclude.setText(ApplicationResourcesBundle.getText("tab.logConfig.label.exclude"));

        // A fixed, read-only model; its toString values are the names refresh() compares against
        // and Save joins.
        this.listExclude.setModel(new javax.swing.AbstractListModel() {

            String[] strings = {"CHECKOUT", "CHECKIN", "STATUS", "BORROW", "BORROW_RETURN", "REMOVE_USER", "REMOTE_RESTART", "REMOTE_SHUTDOWN", "AUTOMATIC_DISCOVERY"};

            @Override
            public int getSize() {
                return this.strings.length;
            }

            @Override
            public Object getElementAt(int at) {
                return this.strings[at];
            }
        });
        this.controlScrollPane.setViewportView(this.listExclude);

        // Labels in one column, inputs in a second column of matching width, and the validation
        // label to their right.
        javax.swing.GroupLayout configPanelLayout = new javax.swing.GroupLayout(this.configPanel);
        this.configPanel.setLayout(configPanelLayout);
        configPanelLayout.setHorizontalGroup(
                configPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(configPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(configPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                                        .addGroup(configPanelLayout.createSequentialGroup()
                                                .addGroup(configPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addComponent(this.labelLogfileRotateInterval)
                                                        .addComponent(this.labelLogfileFormat)
                                                        .addComponent(this.labelLogfilePath))
                                                .addGap(26, 26, 26))
                                        .addGroup(configPanelLayout.createSequentialGroup()
                                                .addComponent(this.labelExclude)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED))
                                )
                                .addGroup(configPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                                        .addComponent(this.comboBoxLogfileFormat, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(this.comboBoxRotateInterval, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(this.controlScrollPane)
                                        .addComponent(this.textFieldLogfilePath, javax.swing.GroupLayout.PREFERRED_SIZE, 220, javax.swing.GroupLayout.PREFERRED_SIZE)
                                )
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(this.logfileValidationLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 259, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(420, Short.MAX_VALUE))
        );
        configPanelLayout.setVerticalGroup(
                configPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(configPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(configPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addGroup(configPanelLayout.createSequentialGroup()
                                                .addComponent(this.logfileValidationLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addGap(262, 262, 262))
                                        .addGroup(configPanelLayout.createSequentialGroup()
                                                .addGroup(configPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                        .addComponent(this.textFieldLogfilePath, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(this.labelLogfilePath))
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                .addGroup(configPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                        .addComponent(this.labelLogfileFormat)
                                                        .addComponent(this.comboBoxLogfileFormat, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                .addGroup(configPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                        .addComponent(this.labelLogfileRotateInterval)
                                                        .addComponent(this.comboBoxRotateInterval, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                .addGroup(configPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addComponent(this.controlScrollPane, javax.swing.GroupLayout.PREFERRED_SIZE, 193, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(this.labelExclude))
                                                .addContainerGap())
                                )
                        )
        );

        this.reloadButton.setText(ApplicationResourcesBundle.getText("button.refresh"));
        // Listens for mouse clicks, not action events, so a reload happens only when the button is
        // clicked with the mouse.
        this.reloadButton.addMouseListener(new java.awt.event.MouseAdapter() {

            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                JLogConfig.this.reloadButtonMouseClicked(evt);
            }
        });

        this.buttonSave.setText("Save");
        this.buttonSave.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                JLogConfig.this.buttonSaveActionPerformed(evt);
            }
        });

        this.descriptionLabel.setText(ApplicationResourcesBundle.getText("tab.logConfig.msg.desc"));

        // The tab layout: the description and the Save and Reload buttons on top, then the
        // checkbox, then the settings panel.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(this.enableCheckBox, javax.swing.GroupLayout.PREFERRED_SIZE, 106, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addGap(0, 1086, Short.MAX_VALUE))
                                        .addComponent(this.configPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(this.descriptionLabel)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addComponent(this.buttonSave, javax.swing.GroupLayout.PREFERRED_SIZE, 120, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(this.reloadButton, javax.swing.GroupLayout.PREFERRED_SIZE, 120, javax.swing.GroupLayout.PREFERRED_SIZE)))
                                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(this.reloadButton)
                                        .addComponent(this.buttonSave)
                                        .addComponent(this.descriptionLabel))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(this.enableCheckBox, javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(this.configPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(160, Short.MAX_VALUE))
        );

        this.configPanel.getAccessibleContext().setAccessibleName(ApplicationResourcesBundle.getText("tab.label.config.configPanel"));
    }

    /**
     * The event argument is never read, which is why refresh() can pass null.
     */
    private void enableCheckBoxItemStateChanged(java.awt.event.ItemEvent evt) {

        boolean isEnabled = this.enableCheckBox.isSelected();

        if (isEnabled) {
            // The result is ignored; the check runs only when logging is switched on, so a
            // disabled panel is not validated.
            this.validationManager.isValid();
        }
        this.configPanel.setEnabled(isEnabled);
        // Set separately because the list sits inside the scroll pane and is not a direct child of
        // configPanel, so the loop below would not reach it.
        this.listExclude.setEnabled(isEnabled);
        // getComponents returns only direct children, which here are the labels, combo boxes, path
        // field, scroll pane and validation label.
        for (java.awt.Component component : this.configPanel.getComponents()) {
            component.setEnabled(isEnabled);
        }
    }

    /**
     * Reloads from the server, discarding any unsaved edits in the controls.
     */
    private void reloadButtonMouseClicked(java.awt.event.MouseEvent evt) {
        refresh();
    }

    /**
     * Saving goes ahead when logging is off, since validation is then skipped, or when it is on
     * and valid; only on-and-invalid shows the error dialog.
     */
    private void buttonSaveActionPerformed(java.awt.event.ActionEvent evt) {
        if (!(this.enableCheckBox.isSelected() && !this.validationManager.isValid())) {
            // The login pane is given the save action to run; SaveConfiguration checks again that
            // a login exists before it sends anything.
            JLoginPane.getInstance().login(new SaveConfiguration());
        } else {
            JOptionPane.showMessageDialog(this.configPanel, ApplicationResourcesBundle.getText("validation.msg.error.fields"),
                    ApplicationResourcesBundle.getText("validation.msg.error.fields.dialogTitle"), JOptionPane.ERROR_MESSAGE);
        }
    }

    private void enableCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {

    }

    /**
     * An inner class so it can read the outer panel's controls when the login pane runs it.
     */
    class SaveConfiguration implements Runnable {

        @Override
        public void run() {
            // Without a login nothing is built or sent.
            if (JLoginPane.getInstance().isLogIn()) {
                ConfigSettings settingsMap = new ConfigSettings();

                // Looked up even when logging is off, because the rotation entry below compares it
                // before the checkbox decides the value.
                String rotateInterval = ConfigSettings.USAGE_ROTATION_TYPE_SAVED_PARAM_MAP.get(comboBoxRotateInterval.getSelectedItem().toString());

                // With logging off, each of the four keys gets the no-key element, which refresh()
                // later reads as disabled.
                settingsMap.put(ConfigSettings.LOG_FILE_PARAM,
                        enableCheckBox.isSelected() ? Arrays.asList(textFieldLogfilePath.getText()) : ConfigSettings.getNoKeyElement());
                settingsMap.put(ConfigSettings.LOG_FORMAT_PARAM,
                        enableCheckBox.isSelected()
                                ? Arrays.asList(ConfigSettings.USAGE_FORMAT_TYPE_SAVED_PARAM_MAP.get(comboBoxLogfileFormat.getSelectedItem().toString()))
                                : ConfigSettings.getNoKeyElement());
                // Selected names are joined with ',' with no spaces, e.g. CHECKOUT and STATUS
                // become "CHECKOUT,STATUS", the form refresh() splits; an empty selection sends
                // the no-key element.
                settingsMap.put(ConfigSettings.LOG_EXCLUDE_PARAM,
                        enableCheckBox.isSelected() && (listExclude.getSelectedValues().length > 0)
                                ? Arrays.asList(StringUtils.join(listExclude.getSelectedValues(), ','))
                                : ConfigSettings.getNoKeyElement());
                // The stored value for "None" is sent as an empty list, not as the no-key element,
                // so "no rotation" and "logging disabled" stay separate.
                settingsMap.put(ConfigSettings.LOGFILE_ROTATE_INTERVAL_PARAM,
                        enableCheckBox.isSelected()
                                ? (rotateInterval.equals(ConfigSettings.USAGE_ROTATION_TYPE_SAVED_PARAM_MAP.get("None")) ? Arrays.asList()
                                : Arrays.asList(rotateInterval))
                                : ConfigSettings.getNoKeyElement());

                // The reply is a Boolean; only true leads to the restart confirmation, and false
                // does nothing.
                JsonRequest.get((Boolean result) -> {
                    if (result) {
                        LicenseServerControl.showConfirmationDialog(new RestartServer());
                    }
                }, Boolean.class, "SaveSettings", "message=" + new Gson().toJson(settingsMap));
            }
        }
    }
}
