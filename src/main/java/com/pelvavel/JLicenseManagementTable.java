/*
 * Shows license activation keys in a Swing table whose action column lets the user reactivate or
 * remove each key. updateTable fetches "GetActivationKeys" through JsonRequest and merges the
 * result with local entries whose activation errored. It then rebuilds the model, reinstalls the
 * action renderer and editor, and notifies observers if no key is left. Clicks in the editor start
 * background threads that call removeActivationKey or reactivateKey and then stop editing. The
 * activationKeys list is shared state: each model update replaces it, and the editor maps a row
 * index straight into it.
 */
package com.pelvavel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.MouseInputAdapter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import com.pelvavel.LicenseManagementUtils.ActivationKey;

@SuppressWarnings("serial")
public class JLicenseManagementTable extends JTableExt {
    /**
     * Holds the rows currently shown, in model order; updateModel(Class, Object[]) replaces it, so
     * code that held the old list does not see later refreshes.
     */
    private List<ActivationKey>              activationKeys       = new ArrayList<>();

    /**
     * Observers registered through addObserver are told when a refresh returns an empty key list.
     */
    private ActivationKeysStatus             activationKeysStatus = new ActivationKeysStatus();

    public JLicenseManagementTable() {
        // Hand cursor over the action column
        addMouseMotionListener( new MouseInputAdapter() {
            public void mouseMoved( MouseEvent e ) {
                // The action column is found by comparing the column header with the localized
                // title, so renaming that resource changes which column gets the hand cursor.
                String colName = getColumnName( columnAtPoint( e.getPoint() ) );
                setCursor( new Cursor( colName.equals( ApplicationResourcesBundle.getText( "tab.licenseManagementTable.column.action" )) ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR ) );
            }
        } );
    }

    public void addObserver( Observer argObserver ) {
        activationKeysStatus.addObserver( argObserver );
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized void updateTable() {
        // The callback receives the server's keys as an ActivationKey[] and rebuilds the whole
        // local list from them.
        JsonRequest.get( result -> {
            List<ActivationKey> activationKeyList = new ArrayList<>(  );
            for ( ActivationKey ak : result ) {
                // A key with no activation time shows its status text in the time column.
                if ( ak.activationTime.isEmpty() ) {
                    ak.activationTime = ak.activationStatus;
                }
                // Keep the local entry of a key whose activation failed
                if ( activationKeys != null ) {
                    for ( ActivationKey activationKey : activationKeys ) {
                        // For example, if the server reports key K with a time starting "Not" and
                        // the local entry for K has a status starting "Error", the local entry is
                        // kept with the server's time, so the error stays visible after the
                        // refresh.
                        if ( ak.activationKey.equals( activationKey.activationKey )
                            && ak.activationTime.startsWith( "Not" )
                            && activationKey.activationStatus.startsWith( "Error" ) ) {
                            activationKey.activationTime = ak.activationTime;
                            activationKeyList.add( activationKey );
                            break;
                        }
                    }
                }
                // Skips the server entry when the local entry for the same key was just added;
                // only the last element is compared, so this catches the entry added in this same
                // pass.
                if ( activationKeyList.isEmpty() || !activationKeyList.get( activationKeyList.size() - 1 ).activationKey
                    .equals( ak.activationKey ) ) {
                    activationKeyList.add( ak );
                }
            }
            // The list is assigned before updateModel, which then replaces it with its own copy of
            // the same array.
            activationKeys = activationKeyList;
            ActivationKey[] keysTable = activationKeys.toArray( new ActivationKey[0] );
            updateModel( keysTable );
            // Called after the model update, so observers see a table that already matches the
            // server list.
            activationKeysStatus.update( keysTable );
        }, ActivationKey[].class, "GetActivationKeys" );
    }

    /**
     * Add a new activation key into the activation keys table
     * 
     * @param argActivationKey the activation key to add
     */
    void addKey( ActivationKey argActivationKey ) {
        // Update the status of the activation key if it already exists
        for ( ActivationKey activationKey : activationKeys ) {
            // Keys match by string; only the status of the first match is copied, and the table
            // model is not refreshed here.
            if ( activationKey.activationKey.equals( argActivationKey.activationKey ) ) {
                activationKey.activationStatus = argActivationKey.activationStatus;
                return;
            }
        }

        // Add a new activation key
        activationKeys.add( argActivationKey );
    }

    /**
     * Remove an activation key
     * 
     * @param argActivationKeyName the activation key to remove
     */
    public final void removeActivationKey( String argActivationKeyName ) {
        // Sends activationTime=-1 for the key and expects a Boolean reply.
        JsonRequest.get( result -> {
            if ( result ) {
                // The activation key was removed on the server: if it exists, remove
                // it locally
                Iterator<ActivationKey> it = activationKeys.iterator();
                while ( it.hasNext() ) {
                    if ( it.next().activationKey.equals( argActivationKeyName ) ) {
                        // Removes every local entry with this key string, not just the first.
                        it.remove();
                    }
                }
                // Rebuilds the model from the trimmed list, which also reinstalls the action
                // renderer and editor.
                updateModel( activationKeys.toArray( new ActivationKey[0] ) );
            }
            else {
                // In this branch the reply was false, so the appended value reads "false.".
                JOptionPane.showMessageDialog( null,
                    ApplicationResourcesBundle.getText( "tab.licenseManagementTable.dialog.removeKey.unable" )
                                    + result + ".",
                    "Error", JOptionPane.ERROR_MESSAGE );
            }
        }, Boolean.class, "SetActivationKey&activationKey=" + argActivationKeyName + "&activationTime=-1" );
    }

    /**
     * Reactivation of the activation key
     * 
     * @param argActivationKeyName the activation key to reactivate
     */
    public final void reactivateKey( String argActivationKeyName ) {
        // Call the activation key activation
        for ( ActivationKey activationKey : activationKeys ) {
            // Only the first entry with this key string is activated.
            if ( activationKey.activationKey.equals( argActivationKeyName ) ) {
                // If the activation has succeeded, offer to restart the server
                if ( LicenseManagementUtils.activateKey( activationKey ) ) {
                    // Offers a server restart only after activateKey reports success.
                    LicenseServerControl.showConfirmationDialog( new RestartServer() );
                }
                break;
            }
        }

        // Update the table model
        updateTable();
    }

    public synchronized void updateModel() {
        super.updateModel( ActivationKey[].class, activationKeys.toArray() );
    }

    @Override
    public synchronized void updateModel( Class argClass, Object[] items ) {
        super.updateModel( argClass, items );
        // Copies into a new ArrayList because Arrays.asList has a fixed size, and addKey and the
        // remove iterator both change the list's size.
        activationKeys = new ArrayList<>( Arrays.asList( (ActivationKey[]) items ) );
    }

    /**
     * Private overload used after each fetch or removal; it installs new action renderer and
     * editor instances once the model is updated.
     */
    private synchronized void updateModel( ActivationKey[] activationKeys ) {
        updateModel( ActivationKey.class, activationKeys );
        // Apply the cell/edit button cell renderer/editor
        for ( int i = 0; i < getColumnCount(); i++ ) {
            if ( getColumnName( i ).equals( ApplicationResourcesBundle.getText( "tab.licenseManagementTable.column.action" )) ) {
                getColumnModel().getColumn( i ).setCellRenderer( new JActionsButtonCellRenderer() );
                getColumnModel().getColumn( i ).setCellEditor( new JActionsCellEditor() );
            }
        }
    }

    @Override
    protected AbstractTableModel createModel( Class argClass, Object[] argObjectArray ) {
        // Supplies the subclassed model so only the action column accepts edits.
        return new JLicenseManagementTableModel( argClass, argObjectArray );
    }

    /**
     * Table model.
     * 
     *
     */
    @SuppressWarnings("serial")
    class JLicenseManagementTableModel extends JTableExtModel {
        public JLicenseManagementTableModel( Class argClass, Object[] argObjectArray ) {
            super( argClass, argObjectArray );
        }

        @Override
        public boolean isCellEditable( int rowIndex, int colIndex ) {
            // Making only the action column editable is what lets JTable route clicks there to
            // JActionsCellEditor.
            return getColumnName( colIndex ).equals( ApplicationResourcesBundle.getText( "tab.licenseManagementTable.column.action" ) );
        }
    }

    /**
     * License keys state.
     * 
     *
     */
    class ActivationKeysStatus extends Observable {
        /**
         * Set the state from the license keys list.
         * 
         * @param activationKeys the current activation keys
         */
        public void update( ActivationKey[] activationKeys ) {
            // Notify the observers when no activation key is left
            if ( activationKeys.length == 0 ) {
                // Observable.notifyObservers does nothing unless setChanged is called first.
                setChanged();
                notifyObservers();
            }
        }
    }

    /**
     * Basic cell with white background color.
     * 
     *
     */
    @SuppressWarnings("serial")
    class WhiteLabel extends JLabel {
        WhiteLabel() {
            // Background colour is only painted when the label is opaque.
            setOpaque( true );
            setBackground( Color.white );
        }
    }

    /**
     * Action button (for cell renderer and editor).
     * 
     *
     */
    class JActionsButtonCell extends AbstractCellEditor {
        /**
         * The labels are created here, and JActionsCellEditor attaches their mouse listeners.
         */
        protected JLabel removeLabel;
        protected JLabel activateLabel;

        /**
         * One panel per renderer or editor instance is returned for every row.
         */
        protected JPanel actionPanel = new JPanel();

        public JActionsButtonCell() {
            actionPanel.setLayout( new GridBagLayout() );
            actionPanel.setBackground( Color.white );

            // Activate label
            activateLabel = addLabel( actionPanel, "activate", 0, 0, GridBagConstraints.EAST );

            // Remove label
            removeLabel = addLabel( actionPanel, "remove", 1, 0, GridBagConstraints.WEST );
        }

        // (AbstractCellEditor) The cell holds no value
        @Override
        public Object getCellEditorValue() {
            return null;
        }

        private JLabel addLabel( JPanel argPanel, String argLabelName, int argX, int argY, int argAnchor ) {
            // The icon file and tooltip key both come from the label name, for example "activate"
            // loads activate.png and the tooltip key ending ".activate".
            JLabel jlabel = new JLabel( new ImageIcon( ImageLoader.load( getClass(), argLabelName + ".png" ) ) );
            jlabel.setOpaque( true );
            jlabel.setBackground( Color.white );
            jlabel.setToolTipText( ApplicationResourcesBundle.getText( "tab.licenseManagement.table.action.tooltip." + argLabelName ) );

            GridBagConstraints c = new GridBagConstraints();
            // Gives a 2-pixel margin on every side of each icon.
            c.insets = new Insets( 2, 2, 2, 2 );
            c.gridx = argX;
            c.gridy = argY;
            c.anchor = argAnchor;
            argPanel.add( jlabel, c );

            return jlabel;
        }
    }

    /**
     * Action button cellule renderer.
     * 
     *
     */
    class JActionsButtonCellRenderer extends JActionsButtonCell implements TableCellRenderer {
        // (TableCellRenderer)
        @Override
        public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                        int row, int column ) {
            // Value, row and selection are ignored, so every row shows the same white panel.
            return actionPanel;
        }
    }

    /**
     * Action button cellule editor.
     * 
     *
     */
    class JActionsCellEditor extends JActionsButtonCell implements TableCellEditor {
        /**
         * Key of the row being edited, set when editing starts and before either label can be
         * clicked.
         */
        private String activationKey;

        public JActionsCellEditor() {
            super();

            // Activation of the activation key
            activateLabel.addMouseListener( new MouseAdapter() {
                @Override
                public void mousePressed( MouseEvent e ) {
                    // Runs on a new thread so the server call does not block the event thread;
                    // editing is stopped from that thread when the call returns.
                    new Thread( new ReactivateKey() ).start();
                }
            } );

            // Removal of the activation key
            removeLabel.addMouseListener( new MouseAdapter() {
                @Override
                public void mousePressed( MouseEvent e ) {
                    if ( JOptionPane.showConfirmDialog( null,
                                                        ApplicationResourcesBundle.getText( "tab.licenseManagementTable.dialog.removeKey" ),
                                                        ApplicationResourcesBundle.getText( "tab.licenseManagementTable.dialog.removeKey.confirm" ),
                                                        JOptionPane.YES_NO_OPTION,
                                                        JOptionPane.QUESTION_MESSAGE ) == JOptionPane.YES_OPTION ) {
                        // On Yes, editing stops only after the removal call returns.
                        new Thread( new RemoveActivationKey() ).start();
                    }
                    else {
                        // On No, editing stops right away so the cell renders normally again.
                        fireEditingStopped();
                    }
                }
            } );
        }

        class RemoveActivationKey implements Runnable {
            @Override
            public void run() {
                // Uses the key captured when editing began, not the row under the mouse now.
                removeActivationKey( activationKey );
                fireEditingStopped();
            }
        }

        class ReactivateKey implements Runnable {
            @Override
            public void run() {
                // reactivateKey also refreshes the table through updateTable before editing stops.
                reactivateKey( activationKey );
                fireEditingStopped();
            }
        }

        // (TableCellEditor)
        @Override
        public Component getTableCellEditorComponent( JTable table, Object value, boolean isSelected, int row,
                        int column ) {
            // The row index maps straight into activationKeys, which relies on the list being in
            // the same order as the model rows; both come from the same array in updateModel.
            activationKey = activationKeys.get( row ).activationKey;
            return actionPanel;
        }
    }
}
