/*
 * Renders a table cell by reusing one text area, filled with the cell's text and given the table's
 * selection or normal colours, then handed back for the table to paint.
 */
package com.pelvavel;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellRenderer;

/**
 * Renders a table cell's text on several lines
 */
public class JTextAreaRenderer extends JTextArea implements TableCellRenderer {

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		// A null cell shows as empty text instead of failing on toString.
		setText(value == null ? "" : value.toString());
		setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
		return this;
	}
}
