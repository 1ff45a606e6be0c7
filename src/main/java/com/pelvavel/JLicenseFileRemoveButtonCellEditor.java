/*
 * Shows a remove icon in a license file cell. When a cell starts editing, its row's file name is
 * recorded, and a press on the icon confirms, logs in and then removes that file. Editing stops
 * whether the user confirms or declines.
 */
package com.pelvavel;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * The remove icon of a license file: asks, logs in, then removes the file
 */
public class JLicenseFileRemoveButtonCellEditor extends AbstractCellEditor implements TableCellEditor {

	private final JLabel label = new JLabel(new ImageIcon(ImageLoader.load(getClass(), "remove-big.png")));
	private Object value;
	private String removedFilename;

	public JLicenseFileRemoveButtonCellEditor(JLicenseFilesTable table) {
		label.setOpaque(true);
		label.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				if (JOptionPane.showConfirmDialog(null,
						ApplicationResourcesBundle.getText("tab.licenseFilesTable.dialog.remove"),
						ApplicationResourcesBundle.getText("tab.licenseFilesTable.dialog.remove.confirm"),
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
					// Takes the name as it stands at the press, so the callback removes the file
					// the user confirmed.
					String filename = removedFilename;
					JLoginPane.getInstance().login(() -> {
						fireEditingStopped();
						// The callback runs even when the login is cancelled or the password is
						// wrong, so it checks the login state before removing.
						if (JLoginPane.getInstance().isLogIn()) {
							table.removeLicenseFile(filename);
						}
					});
				} else {
					fireEditingStopped();
				}
			}
		});
	}

	@Override
	public Object getCellEditorValue() {
		return value;
	}

	@Override
	public Component getTableCellEditorComponent(JTable jtable, Object o, boolean isSelected, int row, int column) {
		value = o;
		// The row index picks the entry from getLicenseFiles(), so the table's row order must
		// match that array.
		removedFilename = ((JLicenseFilesTable) jtable).getLicenseFiles()[row].filename;
		jtable.getSelectionModel().setSelectionInterval(row, row);
		label.setBackground(jtable.getSelectionBackground());
		return label;
	}
}
