/*
 * Shows the server's license users in a table and lets an operator remove one by clicking a cell
 * in the action column. updateTable fetches the list with a GetUsers request and stores it in
 * users. updateModel turns users into the table model and puts the remove renderer and editor on
 * the action column. Clicking the editor's label asks for confirmation and goes through the login
 * pane. removeUser then sends a RemoveUser request and, on a removed or not-found reply, drops
 * that user from users and rebuilds the model. The refresh, the removal callback and the editor
 * all share users, and the editor reads it by row index.
 */
package com.pelvavel;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.event.MouseInputAdapter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class JLicStatUsers extends JTableExt {

  /**
   * Replaced as a whole by each refresh or removal, never edited in place. The editor indexes it
   * with the table row.
   */
  private User[] users;

  public JLicStatUsers() {
    this.addMouseMotionListener(new MouseInputAdapter() {
      @Override
      public void mouseMoved(MouseEvent me) {
        // The column under the pointer is found by its localized header text, so the hand cursor
        // appears only over the action column.
        boolean isActionColumn
                = JLicStatUsers.this.getColumnName(JLicStatUsers.this.columnAtPoint(me.getPoint())).equals(ApplicationResourcesBundle.getText("tab.licstatUsers.column.action"));
        JLicStatUsers.this.setCursor(new Cursor(isActionColumn ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
      }
    });
  }

  public final void removeUser(long removedUserUid) {
    // The reply is a plain string. Both "User removed" and "User not found" drop the local entry,
    // because either way the user no longer exists on the server.
    JsonRequest.get(
            (result) -> {
              if (result.equals("User removed") || result.equals("User not found")) {
                // The enhanced for loop walks the array it started with, so reassigning users
                // inside the loop does not disturb the iteration.
                for (User user : users) {
                  if (user.uid == removedUserUid) {
                    List<User> list = new ArrayList<>(Arrays.asList(users));
                    list.remove(user);
                    users = list.toArray(new User[list.size()]);

                    updateModel(users);
                  }
                }
              }
              // A not-found reply still shows the error dialog after the local entry is removed,
              // with the server's text appended to the message.
              if (!result.equals("User removed")) {
                JOptionPane.showMessageDialog(
                        null, ApplicationResourcesBundle.getText("tab.licstatUsers.dialog.unableToRemove")
                        + result + ".", "Error",
                        JOptionPane.ERROR_MESSAGE);
              }
            },
            String.class,
            "RemoveUser&uid=" + Long.toString(removedUserUid));
  }

  @Override
  public synchronized void updateTable() {
    // The reply replaces users outright and rebuilds the model from it.
    JsonRequest.get(
            (User[] result) -> {
              users = result;
              updateModel(users);
            },
            User[].class,
            "GetUsers");
  }

  @Override
  protected String getCustomColumnName(String colName) {
    if (colName.equals(ApplicationResourcesBundle.getText("tab.licstatUsers.column.ip"))) {
      return ApplicationResourcesBundle.getText("tab.licstatUsers.column.ip");
    }
    return new String();
  }

  @Override
  protected AbstractTableModel createModel(Class argClass, Object[] objects) {
    return new JUsersTableModel(argClass, objects);
  }

  class JUsersTableModel extends JTableExtModel {

    public JUsersTableModel(Class argClass, Object[] objects) {
      super(argClass, objects);
    }

    @Override
    public boolean isCellEditable(int row, int col) {
      // Only the action column can be edited, which is what lets the remove editor receive clicks.
      return getColumnName(col).equals(ApplicationResourcesBundle.getText("tab.licstatUsers.column.action"));
    }
  }

  /**
   * Rebuilds the model from the given array. After every rebuild it installs a fresh remove
   * renderer and editor on each column whose header matches the action text.
   */
  private synchronized void updateModel(User[] users) {
    updateModel(User.class, users);
    for (int i = 0; i < getColumnCount(); ++i) {
      if (getColumnName(i).equals(ApplicationResourcesBundle.getText("tab.licstatUsers.column.action"))) {
        getColumnModel().getColumn(i).setCellRenderer(new JRemoveButtonCellRenderer());
        getColumnModel().getColumn(i).setCellEditor(new JRemoveButtonCellEditor());
      }
    }
  }

  class JRemoveButtonCellRenderer implements TableCellRenderer {

    /**
     * One label is shared by every cell this renderer paints, and each call recolours it before
     * returning it.
     */
    JLabel label = new JLabel(new ImageIcon(ImageLoader.load(getClass(), "remove.png")));

    public JRemoveButtonCellRenderer() {
      label.setOpaque(true);
    }

    @Override
    public Component getTableCellRendererComponent(JTable jtable, Object o, boolean isSelected, boolean hasFocus, int i, int j) {
      // Copies the table's selection or normal colours, so the opaque label matches the row it is
      // painted in.
      label.setBackground(isSelected ? jtable.getSelectionBackground() : jtable.getBackground());
      label.setForeground(isSelected ? jtable.getSelectionForeground() : jtable.getForeground());
      return label;
    }
  }

  class JRemoveButtonCellEditor extends AbstractCellEditor
          implements TableCellEditor {

    /**
     * Set to the value of the cell being edited and returned as-is by getCellEditorValue, so
     * editing never changes the cell's value.
     */
    private JLabel label = new JLabel(new ImageIcon(ImageLoader.load(getClass(), "remove-big.png")));
    private Boolean remove;
    /**
     * Captured when editing starts and read later by RemoveUser, after the confirmation and login
     * steps.
     */
    private long removedUserUid;

    public JRemoveButtonCellEditor() {
      label.setOpaque(true);
      label.addMouseListener(new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent me) {
          int result
                = JOptionPane.showConfirmDialog(null,
                        ApplicationResourcesBundle.getText("tab.licstatUsers.dialog.removeUser"),
                        ApplicationResourcesBundle.getText("tab.licstatUsers.dialog.removeUser.confirm"),
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE);

          // Yes hands the removal to the login pane as a callback. Any other answer ends the edit
          // at once, so the cell does not stay in editing mode.
          if (result == JOptionPane.YES_OPTION) {
            JLoginPane.getInstance().login(new RemoveUser());
          } else {
            fireEditingStopped();
          }
        }
      });
    }

    class RemoveUser implements Runnable {

      @Override
      public void run() {
        // The login pane may finish without a login. In that case nothing is sent, but editing is
        // still stopped.
        if (JLoginPane.getInstance().isLogIn()) {
          removeUser(removedUserUid);
        }
        fireEditingStopped();
      }
    }

    @Override
    public Object getCellEditorValue() {
      return remove;
    }

    @Override
    public Component getTableCellEditorComponent(JTable jtable, Object o, boolean isSelected, int row, int column) {
      remove = (Boolean) o;
      // The row index picks the user from users directly, so this uid is the one that removeUser
      // later sends.
      removedUserUid = users[row].uid;
      // Selects the row being edited and uses selection colours for the larger icon, so it is
      // clear which user the confirmation is about.
      jtable.getSelectionModel().setSelectionInterval(row, row);
      label.setBackground(jtable.getSelectionBackground());
      label.setForeground(jtable.getSelectionForeground());
      return label;
    }
  }

  class User {

    public String name;
    public String host;
    public String ipAddress;
    public String feature;
    public String usedLicenses;
    public String loginTime;
    public String checkoutTime;
    public String licenseState;
    public String borrowExpiration;
    /**
     * This field supplies the action column, whose header is compared with the localized action
     * text elsewhere in this class.
     */
    public Boolean action;
    /**
     * Identifies the user in the RemoveUser request and in the local removal. It is private, so it
     * does not appear as a column.
     */
    private long uid;
  }
}
