/*
 * Builds a settings panel for the server's TCP listen port, remote access password and minimum
 * user removal time, and moves those values to and from the server as JSON requests. refresh loads
 * the three keys into the fields. Validators registered with one shared ValidationManager mark bad
 * input beside each field, and Save runs them before handing a SaveConfiguration task to the login
 * pane. The removal-time checkbox and text field share one encoding: the value -1 means removal is
 * off, any other value is shown in the field, and 120 is both the default and the lowest value
 * accepted. The panel also reloads itself whenever an UpdateScheduler notifies it.
 */
package com.pelvavel;

import com.google.gson.Gson;
import com.jgoodies.validation.util.ValidationUtils;
import com.pelvavel.validation.AbstractComponentValidator;
import com.pelvavel.validation.ValidationManager;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

/**
 * A preference panel
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class JMiscTab extends JPanel implements LicserverGUITab {

    // The three ...ValidLabel fields are not constructed here but returned by
    // validationManager.addField, which ties each one to the text field it reports on; the
    // password field has no such indicator label.
    private JLabel removalTimeValidLabel;
    private JLabel descriptionLabel;
    private JLabel passwordConfirmLabel;
    private JLabel passwordConfirmValidLabel;
    private JLabel passwordLabel;
    private JLabel tcpLabel;
    private JLabel tcpValidLabel;
    private JLabel removalTimeLabel;
    private JPanel configPanel;
    private JButton cancelButton;
    private JButton saveButton;
    private JCheckBox enableRemovingCheckBox;
    private JTextField removalTimeTextField;
    private JTextField tcpTextField;
    private JPasswordField passwordConfirmTextField;
    private JPasswordField passwordTextField;

    /** A form validator */
    private ValidationManager validationManager;

    /**
     * Initialize a panel
     */
    public JMiscTab() {
        // The manager must exist before initComponents runs, because initComponents registers the
        // validated fields with it through addField.
        validationManager = new ValidationManager();
        initComponents();
    }

    /**
     * The method updates panel content with the data loaded from the server.
     */
    @Override
    public void refresh() {
        // The lambda is the callback that JsonRequest.get hands the ReadSettings reply to, parsed
        // as ConfigSettings; the trailing string names the three keys requested.
        JsonRequest.get(result -> {
                // A reply without the port key leaves whatever text the port field already held.
                if(result.isKeyPresent("TCP_LISTEN_PORT")) {
                    tcpTextField.setText(result.getSingleResult("TCP_LISTEN_PORT"));
                }

                // 120 is the default removal time, -1 means removing is disabled
                String removalTime = String.valueOf(120);
                if(result.isKeyPresent("MIN_USER_REMOVE_TIME")) {
                    removalTime = result.getSingleResult("MIN_USER_REMOVE_TIME");
                }
                // The check is a string comparison with "-1". Example: a reply of -1 unticks the
                // box and empties the field, a reply of 300 ticks it and shows 300, and a reply
                // without the key shows the default 120.
                if(String.valueOf(-1).equals(removalTime)) {
                    enableRemovingCheckBox.setSelected(false);
                    removalTimeTextField.setText("");
                } else {
                    enableRemovingCheckBox.setSelected(true);
                    removalTimeTextField.setText(removalTime);
                }
                // setSelected fires an item event only when the state actually changes, so this
                // direct call makes sure the field access and the 120 fallback are applied even
                // when the box already had the loaded state.
                changeRemovalTimeFieldsAccess(enableRemovingCheckBox.isSelected());
                // Re-runs the registered validators so the indicator labels match the freshly
                // loaded values; the boolean result is not needed here.
                validationManager.isValid();
        }, ConfigSettings.class, "ReadSettings",
                "message=[\"TCP_LISTEN_PORT\", \"REMOTE_ACCESS_PASSWORD\", \"MIN_USER_REMOVE_TIME\"]");
    }

    // Observer callback: only notifications from an UpdateScheduler reload the panel, and any
    // other Observable is ignored.
    @Override
    public void update(Observable observable, Object value) {
        if (observable instanceof UpdateScheduler) {
            refresh();
        }
    }

    /**
     * Returns validator for TCP field.
     *
     * @return validator
     */
    private AbstractComponentValidator getTcpFieldValidator() {
        // Checks only that the value is non-empty and then that it consists of digits, reporting
        // at most one message; an empty list means the value is accepted.
        return new AbstractComponentValidator() {
            @Override
            public List<String> validate(String fieldValue) {
                List<String> messages = new ArrayList<String>();
                if (!ValidationUtils.hasMinimumLength(fieldValue, 1)) {
                    messages.add(ApplicationResourcesBundle.getText("tab.misc.validation.port"));
                } else if (!ValidationUtils.isNumeric(fieldValue)) {
                    messages.add(ApplicationResourcesBundle.getText("tab.misc.validation.port.numeric"));
                }
                return messages;
            }
        };
    }

    /**
     * Returns validator for retype password field.
     *
     * @return validator
     */
    private AbstractComponentValidator getPasswordRetypeFieldValidator() {
        return new AbstractComponentValidator() {
            @Override
            public List<String> validate(String fieldValue) {
                List<String> messages = new ArrayList<String>();
                // Compares the confirmation with the main password field's current text, so two
                // empty fields count as a match and produce no message.
                if (!passwordTextField.getText().equals(fieldValue)) {
                    messages.add(ApplicationResourcesBundle.getText("tab.misc.validation.retypePassword"));
                }
                return messages;
            }
        };
    }

    /**
     * Returns validator for user floating licenses removal time field.
     *
     * @return validator
     */
    private AbstractComponentValidator getRemovalTimeFieldValidator() {
        return new AbstractComponentValidator() {
            @Override
            public List<String> validate(String fieldValue) {
                List<String> messages = new ArrayList<String>();
                // When removal is switched off the field is not checked at all, so any leftover
                // text counts as valid.
                if (enableRemovingCheckBox.isSelected()) {
                    if (!ValidationUtils.hasMinimumLength(fieldValue, 1)) {
                        messages.add(ApplicationResourcesBundle.getText("tab.misc.validation.removalTime"));
                    } else if (!ValidationUtils.isNumeric(fieldValue) || new BigInteger(fieldValue).bitLength() > 31) { // or past an int
                        messages.add(ApplicationResourcesBundle.getText("tab.misc.validation.removalTime.numeric"));
                    } else if (Integer.valueOf(fieldValue) < 120) {
                        messages.add(ApplicationResourcesBundle.getText("tab.misc.validation.removalTime.toLow"));
                    }
                }
                return messages;
            }
        };
    }

    // Creates the components, registers the three validated fields, wires the listeners and builds
    // two GroupLayouts: one for configPanel with the form rows, and one for the panel itself with
    // the description and buttons above configPanel.
    private void initComponents() {
        descriptionLabel = new JLabel();
        saveButton = new JButton();
        cancelButton = new JButton();
        configPanel = new JPanel();
        tcpLabel = new JLabel();
        passwordLabel = new JLabel();
        passwordConfirmLabel = new JLabel();
        removalTimeLabel = new JLabel();
        tcpTextField = new JTextField();
        removalTimeTextField = new JTextField();
        passwordTextField = new JPasswordField();
        passwordConfirmTextField = new JPasswordField();
        // Each addField call returns the label that shows that field's validation state; these
        // labels are then placed in the layout's right-hand column.
        tcpValidLabel = validationManager.addField(tcpTextField, getTcpFieldValidator());
        passwordConfirmValidLabel = validationManager.addField(passwordConfirmTextField, getPasswordRetypeFieldValidator());
        // The removal-time validator reads enableRemovingCheckBox, so the checkbox is created
        // before that validator is registered.
        enableRemovingCheckBox = new JCheckBox();
        removalTimeValidLabel = validationManager.addField(removalTimeTextField, getRemovalTimeFieldValidator());

        descriptionLabel.setText(ApplicationResourcesBundle.getText("tab.misc.desc"));

        saveButton.setText(ApplicationResourcesBundle.getText("button.save"));
        // Clicks go to saveButtonMouseClicked, which validates the form before anything is sent.
        saveButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                saveButtonMouseClicked(evt);
            }
        });

        // This button shows the refresh text and, through cancelButtonMouseClicked, reloads the
        // values from the server, dropping any unsaved edits.
        cancelButton.setText(ApplicationResourcesBundle.getText("button.refresh"));
        cancelButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                cancelButtonMouseClicked(evt);
            }
        });

        configPanel.setBorder(BorderFactory.createTitledBorder(ApplicationResourcesBundle.getText("tab.config.configPanel")));

        tcpLabel.setText(ApplicationResourcesBundle.getText("tab.misc.label.port"));

        passwordLabel.setText(ApplicationResourcesBundle.getText("tab.misc.label.password"));

        passwordConfirmLabel.setText(ApplicationResourcesBundle.getText("tab.misc.label.retypePassword"));

        removalTimeLabel.setText(ApplicationResourcesBundle.getText("tab.misc.label.removalTime"));

        tcpTextField.setToolTipText(ApplicationResourcesBundle.getText("tab.misc.tooltip.port"));

        removalTimeTextField.setToolTipText(ApplicationResourcesBundle.getText("tab.misc.tooltip.removalTime"));

        passwordTextField.setToolTipText(ApplicationResourcesBundle.getText("tab.misc.tooltip.password"));

        enableRemovingCheckBox.setText(ApplicationResourcesBundle.getText("tab.misc.label.enableRemoving"));
        // Ticking or unticking the box enables or disables the whole removal-time row and, on
        // enabling, refills an empty field with 120.
        enableRemovingCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt) {
                enableRemovingCheckBoxItemStateChanged(evt);
            }
        });

        GroupLayout configPanelLayout = new GroupLayout(configPanel);
        configPanel.setLayout(configPanelLayout);
        // Horizontally: the checkbox on its own, then a non-resizable column of label-and-field
        // rows with 220-wide fields, then a column holding the three validation labels at 300
        // wide, and a fixed 203 gap on the right.
        configPanelLayout.setHorizontalGroup(
                configPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(configPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(configPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(enableRemovingCheckBox, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
                                        .addGroup(configPanelLayout.createSequentialGroup()
                                                .addGroup(configPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                                        .addGroup(GroupLayout.Alignment.LEADING, configPanelLayout.createSequentialGroup()
                                                                .addComponent(passwordConfirmLabel, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
                                                                .addComponent(passwordConfirmTextField, GroupLayout.PREFERRED_SIZE, 220, GroupLayout.PREFERRED_SIZE))
                                                        .addGroup(configPanelLayout.createSequentialGroup()
                                                                .addGap(0)
                                                                .addComponent(removalTimeLabel, GroupLayout.PREFERRED_SIZE, 250, GroupLayout.PREFERRED_SIZE)
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(removalTimeTextField, GroupLayout.PREFERRED_SIZE, 220, GroupLayout.PREFERRED_SIZE))
                                                        .addGroup(configPanelLayout.createSequentialGroup()
                                                                .addGroup(configPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                        .addComponent(passwordLabel, GroupLayout.PREFERRED_SIZE, 185, GroupLayout.PREFERRED_SIZE)
                                                                        .addComponent(tcpLabel))
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                .addGroup(configPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                        .addComponent(tcpTextField, GroupLayout.PREFERRED_SIZE, 220, GroupLayout.PREFERRED_SIZE)
                                                                        .addComponent(passwordTextField, GroupLayout.PREFERRED_SIZE, 220, GroupLayout.PREFERRED_SIZE))))
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addGroup(configPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(passwordConfirmValidLabel, GroupLayout.PREFERRED_SIZE, 300, GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(tcpValidLabel, GroupLayout.PREFERRED_SIZE, 300, GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(removalTimeValidLabel, GroupLayout.PREFERRED_SIZE, 300, GroupLayout.PREFERRED_SIZE))))
                                .addGap(203, 203, 203))
        );
        // Vertically the rows run port, password, confirmation, checkbox, removal time. Each
        // validation label shares the row of its field, with fixed gaps of 6 before the password
        // row and 15 before the checkbox.
        configPanelLayout.setVerticalGroup(
                configPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(configPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(configPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(tcpValidLabel, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                                        .addGroup(configPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                .addComponent(tcpLabel)
                                                .addComponent(tcpTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                                .addGap(6, 6, 6)
                                .addGroup(configPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(passwordLabel)
                                        .addComponent(passwordTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(configPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(passwordConfirmValidLabel, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                                        .addGroup(configPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                .addComponent(passwordConfirmLabel, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
                                                .addComponent(passwordConfirmTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                                .addGap(15, 15, 15)
                                .addComponent(enableRemovingCheckBox)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(configPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                        .addComponent(removalTimeValidLabel, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                                        .addGroup(configPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                .addComponent(removalTimeLabel)
                                                .addComponent(removalTimeTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The top row puts the description on the left and pushes the two 120-wide buttons to the
        // right through a stretchable gap; configPanel fills the full width below it.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(configPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(descriptionLabel)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addComponent(saveButton, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(cancelButton, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)))
                                .addContainerGap())
        );
        // configPanel keeps its preferred height, and the trailing gap of at least 338 absorbs any
        // extra vertical space.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(cancelButton)
                                        .addComponent(saveButton)
                                        .addComponent(descriptionLabel, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(configPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(338, Short.MAX_VALUE))
        );

        // Gives the bordered panel an accessible name for assistive technologies.
        this.configPanel.getAccessibleContext().setAccessibleName(ApplicationResourcesBundle.getText("tab.label.config.configPanel"));
    }

    private void cancelButtonMouseClicked(MouseEvent evt) {
        refresh();
    }

    private void saveButtonMouseClicked(MouseEvent evt) {
        // Saving goes ahead only when the registered fields pass; otherwise an error dialog opens
        // over the form and nothing is sent.
        if (validationManager.isValid()) {
            // The task is handed to the login pane instead of running here; its run method checks
            // the login state again before sending.
            JLoginPane.getInstance().login(new SaveConfiguration());
        } else {
            JOptionPane.showMessageDialog(configPanel, ApplicationResourcesBundle.getText("validation.msg.error.fields"), ApplicationResourcesBundle.getText("validation.msg.error.fields.dialogTitle"), JOptionPane.ERROR_MESSAGE);
        }
    }

    private void enableRemovingCheckBoxItemStateChanged(ItemEvent evt) {
        changeRemovalTimeFieldsAccess(enableRemovingCheckBox.isSelected());
    }

    /**
     * Change fields access
     *
     * @param isEnabled defines whether the field should be enabled (<code>true</code>) or disabled (<code>false</code>)
     */
    private void changeRemovalTimeFieldsAccess(boolean isEnabled) {
        // The label, field and indicator are toggled together so the whole row appears enabled or
        // disabled as one.
        removalTimeTextField.setEnabled(isEnabled);
        removalTimeValidLabel.setEnabled(isEnabled);
        removalTimeLabel.setEnabled(isEnabled);
        if (isEnabled) {
            // A -1 load leaves the field empty, so re-enabling refills it with the 120 default
            // before validating. Example: an unticked box with an empty field, once ticked, shows
            // 120 and is valid.
            if (removalTimeTextField.getText().isEmpty()) {
                removalTimeTextField.setText(String.valueOf(120));
            }
            // Only the removal-time field is revalidated, since its validator is the only one that
            // reads the checkbox.
            validationManager.isValid(removalTimeTextField);
        }
    }

    // Runnable given to JLoginPane.login; it reads the form fields when it runs, not when it is
    // created, so it sends whatever they hold at that moment.
    class SaveConfiguration implements Runnable {
        @Override
        public void run() {
            // Nothing is sent unless the login pane reports a logged-in session.
            if(JLoginPane.getInstance().isLogIn()) {
                ConfigSettings settingsMap = new ConfigSettings();
                settingsMap.put("TCP_LISTEN_PORT", Arrays.asList(tcpTextField.getText()));
                // An empty password field leaves REMOTE_ACCESS_PASSWORD out of the map, so the
                // request carries no password key at all.
                if(!String.valueOf(passwordTextField.getPassword()).isEmpty()) {
                    settingsMap.put("REMOTE_ACCESS_PASSWORD", Arrays.asList(new String(passwordTextField.getPassword())));
                }
                // An unticked box is sent as -1, the same value that refresh turns back into an
                // unticked box with an empty field.
                settingsMap.put("MIN_USER_REMOVE_TIME",
                        Arrays.asList(enableRemovingCheckBox.isSelected() ? removalTimeTextField.getText() : String.valueOf(-1)));

                // The map is serialized with Gson into the message parameter. A true reply opens a
                // confirmation dialog for a RestartServer task; a false reply does nothing here.
                JsonRequest.get(result -> {
                        if(result) { /* SUCCESS */
                            LicenseServerControl.showConfirmationDialog(new RestartServer());
                        }
                }, Boolean.class, "SaveSettings", "message=" + new Gson().toJson(settingsMap));
            }
        }
    }
}
