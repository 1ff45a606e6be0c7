/*
 * Provides a settings tab that reads, edits and saves the server's usage-database options
 * (USAGE_DATABASE, USAGE_LEVEL, USAGE_WRITE_INTERVAL) and downloads the database file. refresh
 * fetches the three keys with a ReadSettings request and fills the form. The enable check box then
 * switches the config panel, its children and the download button on or off. Saving validates the
 * fields only while enabled, then hands a SaveConfiguration runnable to JLoginPane; that runnable
 * sends a SaveSettings request, and a true reply leads to a restart confirmation.
 * lastSavedFilename carries the path read by refresh into the download dialog, which saves the
 * file fetched by GetPPUDatabase.
 */
package com.pelvavel;

import com.google.gson.Gson;
import com.jgoodies.validation.util.ValidationUtils;
import com.pelvavel.components.PayPerUseFileFilter;
import com.pelvavel.validation.AbstractComponentValidator;
import com.pelvavel.validation.CommonValidators;
import com.pelvavel.validation.ValidationManager;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

/**
 * Pay Per Use configuration tab
 */
public class JPayPerUse extends JPanel implements LicserverGUITab {
    private JLabel descLabel1;
    private JLabel usageDetailsLabel;
    private JLabel usageDatabaseLabel;
    private JLabel usageWriteIntervalLabel;
    private JLabel databaseValidationLabel;
    private JLabel writeIntervalValidationLabel;
    private JPanel configPanel;
    private JButton downloadButton;
    private JButton refreshButton;
    private JButton saveButton;
    private JComboBox detailsComboBox;
    private JCheckBox enableCheckBox;
    private JTextField databaseTextField;
    private JTextField writeIntervalTextField;
    private JFileChooser downloadFileChooser;
    /**
     * Database path from the last refresh that found USAGE_DATABASE; the download dialog
     * preselects it.
     */
    private String lastSavedFilename = "";
    /**
     * Holds the validators registered in initComponents; isValid gates saving, and addField
     * returns the label that the layout places beside each field.
     */
    private ValidationManager validationManager = new ValidationManager();

    /**
     * Builds the components only; the form stays empty until refresh runs.
     */
    public JPayPerUse() {
        super();
        initComponents();
    }

    @Override
    public void refresh() {
        // The callback receives the parsed ConfigSettings. A present USAGE_DATABASE key is what
        // marks the feature as enabled.
        JsonRequest.<ConfigSettings>get((ConfigSettings result) -> {
                enableCheckBox.setSelected(result.isKeyPresent("USAGE_DATABASE"));
                // When disabled, the text fields and combo keep their previous contents.
                if (enableCheckBox.isSelected()) {
                    databaseTextField.setText(result.getSingleResult("USAGE_DATABASE"));
                    lastSavedFilename = result.getSingleResult("USAGE_DATABASE");
                    // The stored level is translated to one of the combo's display names;
                    // setSelectedItem leaves the selection unchanged if the name is not in the
                    // model.
                    detailsComboBox.setSelectedItem(result.isKeyPresent("USAGE_LEVEL") ?
                            ConfigSettings.translateSavedValueToUsageFormat(result.getSingleResult("USAGE_LEVEL")) :
                            "Normal"                                        // Default value is "Normal"
                    );
                    writeIntervalTextField.setText(result.isKeyPresent("USAGE_WRITE_INTERVAL") ?
                            result.getSingleResult("USAGE_WRITE_INTERVAL") :
                            String.valueOf(1000)                            // Default value is 1000
                    );
                }
                // Called explicitly because setSelected fires the item listener only when the
                // state actually changes; without it, an unchanged check box on first load would
                // leave the controls' enabled state out of step with it.
                enableCheckBoxStateChangedAction();
            },
            ConfigSettings.class,
            "ReadSettings",
            "message=[\"USAGE_DATABASE\", \"USAGE_LEVEL\", \"USAGE_WRITE_INTERVAL\"]"
        );
    }

    @Override
    public void update(Observable o, Object arg) {
        // Any notification reloads the settings from the server; arg is ignored.
        refresh();
    }

    /**
     * Creates the components first, registering the two validated fields so their validation
     * labels exist before the layouts reference them. Then it wires the listeners and builds two
     * GroupLayouts: the titled config panel in three columns (labels, inputs, validation labels),
     * and the outer panel holding the description, buttons, check box and config panel.
     */
    private void initComponents() {

        downloadFileChooser = new JFileChooser();
        configPanel = new JPanel();
        usageDatabaseLabel = new JLabel();
        usageDetailsLabel = new JLabel();
        usageWriteIntervalLabel = new JLabel();
        databaseTextField = new JTextField();
        // The database path must be a non-empty filename; the returned label shows the validator's
        // messages.
        databaseValidationLabel = validationManager.addField(
            databaseTextField, CommonValidators.getEmptyFilenameValidator()
        );
        detailsComboBox = new JComboBox();
        writeIntervalTextField = new JTextField();
        // The write interval uses the range validator from getWriteIntervalFieldValidator.
        writeIntervalValidationLabel = validationManager.addField(
            writeIntervalTextField, getWriteIntervalFieldValidator()
        );
        descLabel1 = new JLabel();
        enableCheckBox = new JCheckBox();
        downloadButton = new JButton();
        saveButton = new JButton();
        refreshButton = new JButton();

        //======== configPanel ========
        {
            configPanel.setBorder(BorderFactory.createTitledBorder(ApplicationResourcesBundle.getText("tab.config.configPanel")));

            //---- usageDatabaseLabel ----
            usageDatabaseLabel.setText(ApplicationResourcesBundle.getText("tab.payPerUse.label.usageDb"));

            //---- usageDetailsLabel ----
            usageDetailsLabel.setText(ApplicationResourcesBundle.getText("tab.payPerUse.label.usageDetails"));

            //---- usageWriteIntervalLabel ----
            usageWriteIntervalLabel.setText(ApplicationResourcesBundle.getText("tab.payPerUse.label.usageWriteInterval"));

            //---- detailsComboBox ----
            detailsComboBox.setModel(new DefaultComboBoxModel<>(new String[] {
                    "Normal",
                    "Extended"
            }));

            // The horizontal group sets labels, inputs and validation labels side by side; the
            // vertical group aligns each label with its input on the baseline.
            GroupLayout configPanelLayout = new GroupLayout(configPanel);
            configPanel.setLayout(configPanelLayout);
            configPanelLayout.setHorizontalGroup(
                configPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(configPanelLayout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(configPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                            .addComponent(usageDetailsLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(usageDatabaseLabel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(usageWriteIntervalLabel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(configPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                            .addComponent(writeIntervalTextField)
                            .addComponent(detailsComboBox, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(databaseTextField, GroupLayout.DEFAULT_SIZE, 165, Short.MAX_VALUE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(configPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                            .addComponent(writeIntervalValidationLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(databaseValidationLabel, GroupLayout.DEFAULT_SIZE, 189, Short.MAX_VALUE))
                        .addContainerGap(870, Short.MAX_VALUE))
            );
            configPanelLayout.setVerticalGroup(
                configPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(configPanelLayout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(configPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(configPanelLayout.createSequentialGroup()
                                .addGroup(configPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                    .addComponent(usageDatabaseLabel)
                                    .addComponent(databaseTextField, GroupLayout.DEFAULT_SIZE, 21, Short.MAX_VALUE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(configPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                    .addComponent(usageDetailsLabel)
                                    .addComponent(detailsComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED))
                            .addComponent(databaseValidationLabel, GroupLayout.PREFERRED_SIZE, 18, GroupLayout.PREFERRED_SIZE))
                        .addGroup(configPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(configPanelLayout.createSequentialGroup()
                                .addGap(5, 5, 5)
                                .addComponent(usageWriteIntervalLabel))
                            .addComponent(writeIntervalTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(writeIntervalValidationLabel, GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE))
                        .addContainerGap())
            );
        }

        //---- descLabel1 ----
        descLabel1.setText(ApplicationResourcesBundle.getText("tab.payPerUse.label.desc.1"));

        //---- enableCheckBox ----
        enableCheckBox.setText(ApplicationResourcesBundle.getText("tab.payPerUse.label.enable"));
        // Item events drive enabling, so a setSelected call in refresh that changes the state also
        // updates the controls.
        enableCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                enableCheckBoxItemStateChanged(e);
            }
        });
        enableCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                enableCheckBoxActionPerformed(e);
            }
        });

        //---- downloadButton ----
        downloadButton.setText(ApplicationResourcesBundle.getText("button.download"));
        downloadButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                downloadButtonActionPerformed(e);
            }
        });

        //---- saveButton ----
        saveButton.setText(ApplicationResourcesBundle.getText("button.save"));
        saveButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                saveButtonMouseClicked(e);
            }
        });

        //---- refreshButton ----
        refreshButton.setText(ApplicationResourcesBundle.getText("button.refresh"));
        refreshButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                refreshButtonMouseClicked(e);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                            .addComponent(descLabel1)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(downloadButton)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(saveButton, GroupLayout.PREFERRED_SIZE, 88, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(refreshButton))
                        .addGroup(layout.createSequentialGroup()
                            .addComponent(enableCheckBox, GroupLayout.PREFERRED_SIZE, 252, GroupLayout.PREFERRED_SIZE)
                            .addGap(0, 0, Short.MAX_VALUE))
                        .addComponent(configPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(descLabel1)
                        .addComponent(refreshButton)
                        .addComponent(saveButton)
                        .addComponent(downloadButton))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(enableCheckBox)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                    .addComponent(configPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addContainerGap(328, Short.MAX_VALUE))
        );
        configPanel.getAccessibleContext().setAccessibleName(ApplicationResourcesBundle.getText("tab.label.config.configPanel"));
    }

    /**
     * Validation is enforced only while the feature is enabled. When disabled, the save proceeds
     * regardless of field contents, since SaveConfiguration then sends no text from the fields.
     */
    private void saveButtonMouseClicked(MouseEvent e) {
        // Check validation
        if (enableCheckBox.isSelected() && !validationManager.isValid()) {
            JOptionPane.showMessageDialog(
                    configPanel,
                    ApplicationResourcesBundle.getText("validation.msg.error.fields"),
                    ApplicationResourcesBundle.getText("validation.msg.error.fields.dialogTitle"),
                    JOptionPane.ERROR_MESSAGE
            );
        }
        else {
            // The save work goes to JLoginPane as a Runnable; SaveConfiguration checks the login
            // state itself before sending anything.
            JLoginPane.getInstance().login(new SaveConfiguration());
        }
    }

    private void refreshButtonMouseClicked(MouseEvent e) {
        refresh();
    }

    /**
     * Fetches the database from the server first, then in the callback asks where to save it;
     * nothing is written if the dialog is cancelled.
     */
    private void downloadButtonActionPerformed(ActionEvent e) {

        JsonRequest.get(new JsonRequester<JsonFile>() {
                public void processResult(JsonFile result) {
                    try {
                        // A temporary frame parents the dialog so that it carries the application
                        // icon; the frame is disposed once the dialog returns.
                        JFrame saveFileFrame = new JFrame();
                        saveFileFrame.setIconImage(ImageLoader.load(getClass(), "xficon.png"));
                        // The filters are reset on every download so that repeated clicks do not
                        // stack PayPerUseFileFilter entries, and the all-files option is removed.
                        downloadFileChooser.setAcceptAllFileFilterUsed(false);
                        downloadFileChooser.resetChoosableFileFilters();
                        downloadFileChooser.addChoosableFileFilter(new PayPerUseFileFilter());
                        downloadFileChooser.setSelectedFile(new File(lastSavedFilename));
                        int returnVal = downloadFileChooser.showSaveDialog(saveFileFrame);
                        saveFileFrame.dispose();
                        if (returnVal == JFileChooser.APPROVE_OPTION) {
                            File databaseFile = downloadFileChooser.getSelectedFile();
                            // The server content is written to a temp file and moved onto the
                            // chosen path, replacing any existing file; deleteOnExit removes the
                            // temp file at JVM exit if the move throws and leaves it in place.
                            File tempFile = result.createTempFile();
                            tempFile.deleteOnExit();
                            Files.move(tempFile.toPath(), databaseFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                    catch (IOException ex) {
                        // A failure to create or move the file shows the chosen file in the
                        // localized save-error message.
                        JOptionPane.showMessageDialog(configPanel,
                                ApplicationResourcesBundle.getText("dialog.save.error", downloadFileChooser.getSelectedFile()),
                                "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            },
            JsonFile.class,
            "GetPPUDatabase"
        );
    }

    private void enableCheckBoxItemStateChanged(ItemEvent e) {
        enableCheckBoxStateChangedAction();
    }

    private void enableCheckBoxActionPerformed(ActionEvent e) {
    }

    /**
     * Shared by refresh and the item listener. JComponent.setEnabled does not cascade to children,
     * so the loop toggles each direct child of configPanel (labels, inputs and validation labels);
     * the download button follows the same state, while the save and refresh buttons stay usable.
     */
    private void enableCheckBoxStateChangedAction() {
        boolean isEnabled = enableCheckBox.isSelected();
        if (isEnabled) validationManager.isValid();
        configPanel.setEnabled(isEnabled);
        downloadButton.setEnabled(isEnabled);
        for (Component c : configPanel.getComponents()) {
            c.setEnabled(isEnabled);
        }
    }

    /**
     * Accepts only digit strings whose value lies between 1 and Integer.MAX_VALUE (2147483647). It
     * returns one message on failure and an empty list when the value is valid. The checks run in
     * order: empty, non-numeric, a digit-level range test before parsing, then a numeric range
     * test.
     */
    private AbstractComponentValidator getWriteIntervalFieldValidator() {
        return new AbstractComponentValidator() {
            public List<String> validate(String fieldValue) {
                List<String> messages = new ArrayList<>();

                // At most 10 digits here, so the value always fits into a long
                Long value = null;

                if (!ValidationUtils.hasMinimumLength(fieldValue, 1)) {
                    messages.add(ApplicationResourcesBundle.getText("tab.payPerUse.validation.writeInterval.empty"));
                }
                else if (!ValidationUtils.isNumeric(fieldValue)) {
                    messages.add(ApplicationResourcesBundle.getText("tab.payPerUse.validation.writeInterval.numeric"));
                }
                else if (!ValidationUtils.hasMaximumLength(fieldValue, 10) ||
                         (fieldValue.length() == 10 &&
                          fieldValue.charAt(0) > String.valueOf(Integer.MAX_VALUE).charAt(0)
                         ) ||
                         (fieldValue.length() == 10 &&
                          fieldValue.charAt(0) == String.valueOf(Integer.MAX_VALUE).charAt(0) &&
                          fieldValue.charAt(1) > String.valueOf(Integer.MAX_VALUE).charAt(1)
                         )
                ) {
                    // Reached for text longer than 10 digits, for 10 digits whose first digit
                    // exceeds 2, or for 10 digits whose first digit is 2 and whose second exceeds
                    // 1. For example, 12345678901, 3000000000 and 2200000000 all land here without
                    // being parsed.
                    messages.add(ApplicationResourcesBundle.getText(
                            "tab.payPerUse.validation.writeInterval.range",
                            1,
                            Integer.MAX_VALUE
                    ));
                }
                else if (((value = Long.valueOf(fieldValue)) < 1) || (value > Integer.MAX_VALUE)) {
                    // What remains has at most 10 digits and parses as a long. This branch catches
                    // 0, and 10-digit values such as 2150000000 that pass the digit test but
                    // exceed 2147483647; 0000000005 parses to 5 and is accepted.
                    messages.add(ApplicationResourcesBundle.getText(
                            "tab.payPerUse.validation.writeInterval.range",
                            1,
                            Integer.MAX_VALUE
                    ));
                }

                return messages;
            }
        };
    }

    /**
     * Reads the form only when run, so it saves whatever the fields hold at that moment.
     */
    class SaveConfiguration implements Runnable {
        public void run() {
            if (JLoginPane.getInstance().isLogIn()) {
                ConfigSettings settingsMap = new ConfigSettings();
                // When the box is unchecked, each of the three keys gets
                // ConfigSettings.getNoKeyElement() instead of a one-element list, so no field text
                // is sent.
                settingsMap.put("USAGE_DATABASE", enableCheckBox.isSelected() ?
                        Arrays.asList(databaseTextField.getText()) :
                        ConfigSettings.getNoKeyElement()
                );
                // The combo's display name ("Normal" or "Extended") is mapped to its stored form
                // through USAGE_FORMAT_TYPE_SAVED_PARAM_MAP; refresh applies
                // translateSavedValueToUsageFormat in the other direction.
                settingsMap.put("USAGE_LEVEL", enableCheckBox.isSelected() ?
                        Arrays.asList(ConfigSettings.USAGE_FORMAT_TYPE_SAVED_PARAM_MAP.get(detailsComboBox.getSelectedItem().toString())) :
                        ConfigSettings.getNoKeyElement()
                );
                settingsMap.put("USAGE_WRITE_INTERVAL", enableCheckBox.isSelected() ?
                        Arrays.asList(writeIntervalTextField.getText()) :
                        ConfigSettings.getNoKeyElement()
                );

                // The map is serialized with Gson into the message parameter. Only a true reply
                // offers the server restart, and the form is not reloaded afterwards.
                JsonRequest.get((Boolean result) -> {
                    if (result) {
                        LicenseServerControl.showConfirmationDialog(new RestartServer());
                    }
                },
                Boolean.class,
                "SaveSettings",
                "message=" + new Gson().toJson(settingsMap));
            }
        }
    }
}
