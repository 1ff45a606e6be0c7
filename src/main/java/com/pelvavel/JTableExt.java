/*
 * Base JTable for tables whose rows are objects of one class, with one column per public field and
 * a TableFilterHeader for per-column filtering. Subclasses implement updateTable and feed data
 * through updateModel, which builds a JTableExtModel on the first call and afterwards only swaps
 * the row array. The model reads cell values and column types by reflection, and derives column
 * titles from field names unless getCustomColumnName supplies one. setCellRenderer keeps a
 * column's filter choices drawn like its cells, and setTextAreaColumnModel sizes rows to fit
 * multi-line text.
 */
package com.pelvavel;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

import net.coderazzi.filters.gui.AutoChoices;
import net.coderazzi.filters.gui.ChoiceRenderer;
import net.coderazzi.filters.gui.FilterSettings;
import net.coderazzi.filters.gui.IFilterEditor;
import net.coderazzi.filters.gui.TableFilterHeader;
import net.coderazzi.filters.gui.editor.FilterEditor;

/**
 * Extended table class, automatically creates and updates model
 * and adds a filter header to the table
 */
public abstract class JTableExt extends JTable {
    
    public JTableExt() {
        // This is a static setting, so it affects every filter header created afterwards; it must
        // be set before this table's header is constructed for it to apply here.
        FilterSettings.autoChoices = AutoChoices.ENABLED;
        filterHeader = new TableFilterHeader(this);
        setColumnSelectionAllowed(true);
        setRowSelectionAllowed(false);
        setCellSelectionEnabled(true);
    }
    
    abstract public void updateTable();
    
    void setCellRenderer(int column, TableCellRenderer renderer) {
        getColumnModel().getColumn(column).setCellRenderer(renderer);
        // Renders the filter editor's choices with the same cell renderer
        class CustomChoiceRenderer implements ChoiceRenderer {
            private TableCellRenderer renderer;
            private JTable table;
            public CustomChoiceRenderer(JTable table, TableCellRenderer renderer) {
                this.renderer = renderer;
                this.table = table;
            }
            @Override
            public Component getRendererComponent(IFilterEditor editor, Object value, boolean isSelected) {
                // Draws each choice as if it were the cell at row 0, column 0, passing isSelected
                // as the focus flag as well.
                return renderer.getTableCellRendererComponent(
                        table, value, isSelected, isSelected, 0, 0
                );
            }
        }
        ((FilterEditor) filterHeader.getFilterEditor(column)).setRenderer(
                new CustomChoiceRenderer(this, renderer)
        );
    }
    
    /**
     * Only String columns change. Row height is 15 pixels per line plus 3: "a\nb\nc" has three
     * lines and gets 48. Heights cover only the rows present at call time.
     */
    public void setTextAreaColumnModel(int column) {
        if (getColumnClass(column) != String.class) {
            return;
        }
        setCellRenderer(column, new JTextAreaRenderer());
        for (int row = 0; row < getRowCount(); row++) {
            int lines = 1;
            String content = String.valueOf(getValueAt(row, column));
            for (int i = 0; i < content.length(); i++) {
                if (content.charAt(i) == '\n') {
                    lines++;
                }
            }
            setRowHeight(row, lines*15+3);
        }
    }
    
    protected TableFilterHeader filterHeader;
    
    /**
     * A column count of zero marks the initial empty model, so the first call builds the model
     * from argClass. Later calls ignore argClass and assume the model is a JTableExtModel. The
     * filter header is disabled around setModel.
     */
    public synchronized void updateModel(Class argClass, Object[] argItems) {
        if (getModel().getColumnCount() > 0) {
            ((JTableExtModel) getModel()).updateValues(argItems);
        } else {
            filterHeader.setEnabled(false);
            setModel(createModel(argClass, argItems));
            filterHeader.setEnabled(true);
        }
    }
    
    /**
     * Subclasses override this to name a column; an empty result makes getColumnName build the
     * title from the field name.
     */
    protected String getCustomColumnName(String baseColumnName) {
        return new String();
    }
    

    protected AbstractTableModel createModel(Class argClass, Object[] argItems) {
        return new JTableExtModel(argClass, argItems);
    }
    

    class JTableExtModel extends AbstractTableModel {
        
        private Class cls;
        private Object[] items;
        
        public JTableExtModel(Class argClass, Object[] argItems) {
            cls = argClass;
            items = argItems;
        }
        
        public void updateValues(Object[] argItems) {
            items = argItems;
            fireTableDataChanged();
        }
        
        @Override
        public final String getColumnName(int col) {
            String name;
            // Otherwise the name is split before capitals and each part is capitalized:
            // activationStatus becomes "Activation Status".
            if (! (name = getCustomColumnName(cls.getFields()[col].getName())).isEmpty()) {
                return name;
            }
            
            for (String str : cls.getFields()[col].getName().split("(?=[A-Z])")) {
                name += str.substring(0, 1).toUpperCase() + str.substring(1) + " ";
            }
            return name.trim();
        }
        
        @Override
        public Class getColumnClass(int col) {
            return cls.getFields()[col].getType();
        }
        
        @Override
        public int getColumnCount() {
            // Columns follow the order of cls.getFields(), which covers public fields including
            // inherited ones.
            return cls.getFields().length;
        }
        
        @Override
        public int getRowCount() {
            return items == null ? 0 : items.length;
        }
        
        @Override
        public Object getValueAt(int row, int col) {
            // Null items or reflection failures yield a placeholder Object instead of an
            // exception.
            if (items == null || items[row] == null) {
                return new Object();
            } else {
                try {
                    return cls.getFields()[col].get(items[row]);
                } catch (IllegalArgumentException | IllegalAccessException ex) {
                    return new Object();
                }
            }
        } 
    }
    
}
