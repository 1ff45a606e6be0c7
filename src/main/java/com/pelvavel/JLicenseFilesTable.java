/*
 * Lists license files in a table whose action column holds a remove cell. updateTable makes two
 * requests: GetLicenseFilesList gives file names relative to a server path, and ReadSettings gives
 * the paths in the LICENSE_FILE setting. It prefixes the listed names with that path, puts the
 * setting entries first, and passes the combined array to updateModel. updateModel builds the
 * table model and puts the remove renderer and editor on the action column. Removal is queued on
 * the event thread, and rows can be dropped from the model by full file name.
 */
package com.pelvavel;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

public class JLicenseFilesTable extends JTableExt {
	/**
	 * Holds the rows currently shown. It is replaced as a whole by updateTable and
	 * removeLicenseFileFromModel.
	 */
	private LicenseFile[] licenseFiles;
	private String licenseFilesPath;

	public JLicenseFilesTable() {
		addMouseMotionListener(new MouseInputAdapter() {
			@Override
			public void mouseMoved(MouseEvent me) {
				boolean isActionColumn 
					= getColumnName(columnAtPoint(me.getPoint())).equals(ApplicationResourcesBundle.getText("tab.licenseFilesTable.column.action"));
				setCursor(new Cursor(isActionColumn ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
			}
		});	
	}

	public LicenseFile[] getLicenseFiles() {
		return licenseFiles;
	}

	/**
	 * Matches on the full name, so for listed files the server path prefix added in updateTable
	 * must be included. Every entry with that name is dropped.
	 */
	public void removeLicenseFileFromModel(String filename) {
		for (LicenseFile licenseFile : licenseFiles) {
			if (licenseFile.filename.equals(filename)) {
				List<LicenseFile> list = new ArrayList<>(Arrays.asList(licenseFiles));
				list.remove(licenseFile);
				licenseFiles = list.toArray(new LicenseFile[list.size()]);
				updateModel(licenseFiles);
			}
		}
	}

	public final void removeLicenseFile(String removedFilename) {
		// The removal task runs later on the event thread, so this returns before anything is
		// removed.
		SwingUtilities.invokeLater(new RemoveLicenseFileThread(this, removedFilename));
	}

	@Override
	public synchronized void updateTable() {
		JsonRequest.get(
				(LicenseFile[] result) -> {
                	// The path is fetched again on every refresh and put in front of each listed
                	// name. On any failure it falls back to an empty prefix, leaving names
                	// unchanged.
                	licenseFilesPath = getLicenseFilesPath();
                	for (LicenseFile licenseFile : result) {
                		licenseFile.filename = licenseFilesPath + licenseFile.filename;
                	}
            		licenseFiles = result;

                	Gson gson = new Gson();
                	String response = HttpPage.get(LicserverClient.getCurrentServerAddress()+"?json=ReadSettings", "message=[\"LICENSE_FILE\"]");
                	ConfigSettings settingsMap = gson.fromJson(response, ConfigSettings.class);
                	List<LicenseFile> list = new ArrayList<LicenseFile>();
                	// Each LICENSE_FILE path becomes a full-path row with action set to true,
                	// placed before the files from the list request.
                	if (settingsMap.isKeyPresent("LICENSE_FILE")) {
						for (String licensePath : settingsMap.get("LICENSE_FILE")) {
							LicenseFile licenseFile = new LicenseFile();
							licenseFile.filename = licensePath;
							licenseFile.action = true;
							list.add(licenseFile);
	                	}
					}
					list.addAll(Arrays.asList(licenseFiles));
	        		// With 2 listed files and 1 setting entry, the list holds 3 items and toArray
	        		// returns a new 3-element array with the setting entry first. With no setting
	        		// entries, the old array is filled and reused.
	        		licenseFiles = list.toArray(licenseFiles);
	            	updateModel(licenseFiles);
            	},
				LicenseFile[].class,
				"GetLicenseFilesList");
	}

	@Override
	protected AbstractTableModel createModel(Class argClass, Object[] objects) {
		return new JLicenseFilesTableModel(argClass, objects);
	}

	private class JLicenseFilesTableModel extends JTableExtModel {
		public JLicenseFilesTableModel(Class argClass, Object[] objects) {
			super(argClass, objects);
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			// Only the action column is editable, which routes clicks to the remove editor.
			return getColumnName(col).equals(ApplicationResourcesBundle.getText("tab.licenseFilesTable.column.action"));
		}
	}

	/**
	 * After every rebuild it installs a fresh renderer and editor on the action column. The editor
	 * is given this table so it can act on the rows.
	 */
	private synchronized void updateModel(LicenseFile[] licenseFiles) {
		updateModel(LicenseFile.class, licenseFiles);
		for (int i = 0; i < getColumnCount(); ++i) {
			if (getColumnName(i).equals(ApplicationResourcesBundle.getText("tab.licenseFilesTable.column.action"))) {
				getColumnModel().getColumn(i).setCellRenderer(new JRemoveButtonCellRenderer());
				getColumnModel().getColumn(i).setCellEditor(new JLicenseFileRemoveButtonCellEditor(this));
			}
		}
	}

	private class JRemoveButtonCellRenderer implements TableCellRenderer {

		/**
		 * One opaque label is shared by all action cells, and each call recolours it before it is
		 * painted.
		 */
		JLabel label = new JLabel(new ImageIcon(ImageLoader.load(getClass(), "remove.png")));

		public JRemoveButtonCellRenderer() {
			label.setOpaque(true);
		}

		@Override
		public Component getTableCellRendererComponent(JTable jtable, Object o, boolean isSelected, boolean hasFocus, int i, int j) {
			label.setBackground(isSelected ? jtable.getSelectionBackground() : jtable.getBackground());
			label.setForeground(isSelected ? jtable.getSelectionForeground() : jtable.getForeground());
			return label;
		}
	}

	/**
	 * Asks the server for the folder that the listed file names are relative to. A null result, a
	 * parse error or any other failure all give an empty prefix.
	 */
	private String getLicenseFilesPath(){
		String path=null;
		String content=null;
		try{
			Gson gson=new Gson();
			content=HttpPage.get(LicserverClient.getCurrentServerAddress()+"?json=GetLicenseFilesPath");
			path=gson.fromJson(content, String.class);
			return path==null?"":path;
		}
		catch(JsonParseException e){
			return path==null?"":path;
		}
		catch(Throwable t){
			return path==null?"":path;
		}
	}
}
