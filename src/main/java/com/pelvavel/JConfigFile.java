/*
 * Shows the server configuration text in an editable, syntax-coloured pane and sends edits back.
 * Refresh, or a login notice from JLoginPane, calls getConfigfile. That method fetches the text in
 * the background, stores it in configFile and writes it into the pane through setConfigfile. Every
 * insert, replace and remove in the pane passes through SyntaxHighlightFilter, which recolours the
 * changed lines. Save posts the pane text on a worker thread, and if the server answers true it
 * offers a restart on the event thread; cancel rewrites the pane from configFile.
 */
package com.pelvavel;

import com.google.gson.Gson;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Observable;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class JConfigFile extends JPanel implements LicserverGUITab {

	/**
	 * Holds the text last fetched or last sent by save; cancel restores the pane from it.
	 */
	private String configFile;

	/**
	 * initComponents must run first, because the filter is installed on the document of
	 * configFileArea, which it creates.
	 */
	public JConfigFile() {

		initComponents();
		
		StyledDocument styledDoc = configFileArea.getStyledDocument();
		// JTextPane's default document extends AbstractDocument, the type that accepts a
		// DocumentFilter, so this branch normally runs.
		if (styledDoc instanceof AbstractDocument) {
			AbstractDocument doc = (AbstractDocument) styledDoc;
			doc.setDocumentFilter(new SyntaxHighlightFilter());
		}
	}

	/**
	 * Colours the document line by line: lines whose trimmed text starts with "#" are dark green,
	 * known keys are bold blue, and everything else is plain black.
	 */
	public class SyntaxHighlightFilter extends DocumentFilter {

		private SimpleAttributeSet comment;
		private SimpleAttributeSet keyword;
		private SimpleAttributeSet normal;
		/**
		 * Exact keys; only the token's own length is coloured, even when the key runs on before
		 * '='.
		 */
		private String[] fullTokens = { "TCP_LISTEN_PORT", "HAL_SERVER1", "HAL_SERVER2", "HAL_SERVER3", "LOG_FILE",
				"LOG_FORMAT", "LOG_EXCLUDE", "MIN_USER_REMOVE_TIME", "LICENSE_FILE", "USAGE_DATABASE", "USAGE_LEVEL",
				"REMOTE_ACCESS_PASSWORD", "FAST_QUEUE", "LOGFILE_ROTATE_INTERVAL", "__START_LICENSE__",
				"__END_LICENSE__" };

		/**
		 * Key prefixes followed by a suffix; the colour runs up to '=' or a space so the suffix is
		 * included, e.g. "ALLOW_USER_1=bob" colours 12 characters.
		 */
		private String[] notFinishedTokens = { "ALLOW_IPADDR_", "DENY_IPADDR_", "ALLOW_HOST_", "DENY_HOST_",
				"ALLOW_USER_", "DENY_USER_", "ALLOW_BORROW_IPADDR_", "DENY_BORROW_IPADDR_", "ALLOW_BORROW_HOST_",
				"DENY_BORROW_HOST_", "ALLOW_BORROW_USER_", "DENY_BORROW_USER_", "LIMIT_USER_", "LIMIT_HOST_",
				"LIMIT_IPADDR_", "RESERVE_USER_", "RESERVE_HOST_", "RESERVE_IPADDR_", "BORROW_LIMIT_COUNT_",
				"BORROW_LIMIT_HOURS_" };

		public SyntaxHighlightFilter() {
			comment = new SimpleAttributeSet();
			comment.addAttribute(StyleConstants.CharacterConstants.Bold, false);
			comment.addAttribute(StyleConstants.CharacterConstants.Italic, false);
			comment.addAttribute(StyleConstants.CharacterConstants.Foreground, Color.green.darker());

			keyword = new SimpleAttributeSet();
			keyword.addAttribute(StyleConstants.CharacterConstants.Bold, true);
			keyword.addAttribute(StyleConstants.CharacterConstants.Italic, false);
			keyword.addAttribute(StyleConstants.CharacterConstants.Foreground, Color.blue);

			normal = new SimpleAttributeSet();
			normal.addAttribute(StyleConstants.CharacterConstants.Bold, false);
			normal.addAttribute(StyleConstants.CharacterConstants.Italic, false);
			normal.addAttribute(StyleConstants.CharacterConstants.Foreground, Color.black);
		}

		@Override
		public void insertString(DocumentFilter.FilterBypass fb, int offset, String text, AttributeSet attr)
				throws BadLocationException {
			// The caller's attributes are ignored; text goes in as normal, and only the inserted
			// fragment is then scanned, starting at its own offset.
			fb.insertString(offset, text, normal);
			setAttributes(fb, offset, text);
		}

		/**
		 * Rescans from the start of the line that holds offset to the end of the document, e.g.
		 * text "A\nLOG_FILE=x" with offset 5 gives start 2. With no earlier newline, lastIndexOf
		 * returns -1 and start becomes 0.
		 */
		public void replace_remove(DocumentFilter.FilterBypass fb, int offset, int length) throws BadLocationException {

			int start = fb.getDocument().getText(0, offset).lastIndexOf("\n");
			start++; // Skip past the newline
			// The length passed in is replaced here so the rescan covers everything after start.
			length = fb.getDocument().getLength() - start;
			((StyledDocument) fb.getDocument()).setCharacterAttributes(start, length, normal, true);
			// The reset above uses replace=true, so old keyword or comment colours are cleared
			// before the lines are coloured again.
			setAttributes(fb, start, fb.getDocument().getText(start, length));
		}

		@Override
		public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String text, AttributeSet attr)
				throws BadLocationException {

			fb.replace(offset, length, text, normal);

			// Rescanning whole lines catches a key that the edit completed or broke across the old
			// and new text.
			replace_remove(fb, offset, text.length());
		}

		@Override
		public void remove(DocumentFilter.FilterBypass fb, int offset, int length) throws BadLocationException {

			// After a removal, the line where it happened may now start with a key or with "#", so
			// that line and the ones after it are recoloured.
			fb.remove(offset, length);

			replace_remove(fb, offset, length);
		}

		/**
		 * Returns true and colours from start when the trimmed line begins with token; the caller
		 * stops trying further tokens of that list on true.
		 */
		private boolean getTokenAttributes(DocumentFilter.FilterBypass fb, String line, String token,
				boolean isFullToken, int start) {

			if (line.trim().startsWith(token)) {

				// The search stops at the end of the line, so an '=' on a later line is never
				// found. If no '=' lies after start, the distance to the next space is used
				// instead.
				int stop = -1;
				try {
					// searched up to the end of the line only
					stop = fb.getDocument().getText(0, start + line.length()).indexOf('=', start) > start
							? fb.getDocument().getText(0, start + line.length()).indexOf('=', start) - start
							: fb.getDocument().getText(0, start + line.length()).indexOf(' ', start) - start;
				} catch (BadLocationException e) {
					stop = -1;
				}
				// With neither '=' nor a space the difference is negative, so the token length is
				// used, e.g. a bare "LIMIT_USER_" colours 11 characters.
				if ((stop < 0) || (isFullToken)) {
					stop = token.length();
				}

				((StyledDocument) fb.getDocument()).setCharacterAttributes(start, stop, keyword, true);
				return true;
			}
			return false;
		}

		/**
		 * start tracks the document offset of each line, and every colour range is placed with it.
		 */
		private void setAttributes(DocumentFilter.FilterBypass fb, int offset, String text) {
			int start = offset;

			String lines[] = text.split("\n");

			for (String line : lines) {

				if (!line.trim().startsWith("#")) {

					for (String token : fullTokens) {
						if (getTokenAttributes(fb, line, token, true, start)) {
							break;
						}
					}

					for (String token : notFinishedTokens) {
						if (getTokenAttributes(fb, line, token, false, start)) {
							break;
						}
					}

				} else {
					((StyledDocument) fb.getDocument()).setCharacterAttributes(start, line.length(), comment, true);
				}
				// The +1 counts the "\n" that split removed; this only holds because line breaks
				// are single "\n" characters.
				start += line.length() + 1;
			}
		}
	}

	/**
	 * The request runs asynchronously; the reply is decoded as JsonFile, and "\r\n" becomes "\n"
	 * so offsets match the filter's split on "\n".
	 */
	public void getConfigfile() {
		JsonRequest.get(result -> {
			configFile = result.getContent().replaceAll("\r\n", "\n");
			setConfigfile();
		}, JsonFile.class, "GetConfigFile");
	}

	@Override
	public void refresh() {
		// When not logged in, login is started instead; update below fetches the file once
		// JLoginPane notifies.
		if (JLoginPane.getInstance().isLogIn()) {
			getConfigfile();
		} else {
			JLoginPane.getInstance().login(null);
		}
	}

	/**
	 * The buttons react through mouseClicked, which fires only when press and release happen at
	 * the same spot, not on keyboard activation. The layout puts the label and the three buttons
	 * on one baseline row, with the scroll pane stretching below.
	 */
	private void initComponents() {
		panel1 = new JPanel();
		scrollPane1 = new JScrollPane();
		configFileArea = new JTextPane();
		descriptionLabel = new JLabel();
		refreshButton = new JButton();
		cancelButton = new JButton();
		saveButton = new JButton();

		scrollPane1.setViewportView(configFileArea);

		descriptionLabel.setText(ApplicationResourcesBundle.getText("tab.configFile.desc"));

		refreshButton.setText(ApplicationResourcesBundle.getText("button.refresh"));
		refreshButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				refreshButtonMouseClicked(evt);
			}
		});

		cancelButton.setText(ApplicationResourcesBundle.getText("button.cancel"));
		cancelButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				cancelButtonMouseClicked(evt);
			}
		});

		saveButton.setText(ApplicationResourcesBundle.getText("button.save"));
		saveButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				saveButtonMouseClicked(evt);
			}
		});

		GroupLayout panel1Layout = new GroupLayout(panel1);
		panel1.setLayout(panel1Layout);
		panel1Layout.setHorizontalGroup(panel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(panel1Layout.createSequentialGroup().addGap(10, 10, 10)
						.addComponent(scrollPane1, GroupLayout.DEFAULT_SIZE, 869, Short.MAX_VALUE).addGap(10, 10, 10))
				.addGroup(GroupLayout.Alignment.TRAILING,
						panel1Layout.createSequentialGroup().addContainerGap().addComponent(descriptionLabel)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 274, Short.MAX_VALUE)
								.addComponent(saveButton, GroupLayout.PREFERRED_SIZE, 95, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(cancelButton, GroupLayout.PREFERRED_SIZE, 95, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(refreshButton, GroupLayout.PREFERRED_SIZE, 95, GroupLayout.PREFERRED_SIZE)
								.addContainerGap()));
		panel1Layout
				.setVerticalGroup(
						panel1Layout
								.createParallelGroup(
										GroupLayout.Alignment.LEADING).addGroup(
												panel1Layout.createSequentialGroup().addContainerGap()
														.addGroup(panel1Layout
																.createParallelGroup(GroupLayout.Alignment.BASELINE)
																.addComponent(descriptionLabel)
																.addComponent(refreshButton).addComponent(cancelButton)
																.addComponent(saveButton))
														.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
														.addComponent(scrollPane1, GroupLayout.DEFAULT_SIZE, 347,
																Short.MAX_VALUE)
														.addContainerGap()));

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(panel1,
				GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(panel1,
				GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
	}

	/**
	 * configFile is also set by save, so cancel after a save restores the text that was sent, not
	 * the server's copy.
	 */
	private void cancelButtonMouseClicked(MouseEvent evt) {
		setConfigfile(); // Overwrite changes
	}

	private void refreshButtonMouseClicked(MouseEvent evt) {
		refresh();
	}

	private void saveButtonMouseClicked(MouseEvent evt) {

		// The HTTP call runs off the event thread so the UI stays responsive; the pane text is
		// read from this worker thread.
		new Thread(new Runnable() {
			public void run() {
				final Gson gson = new Gson();
				configFile = configFileArea.getText().replaceAll("\r\n", "\n");
				// The text is sent JSON-encoded after "message=", and the reply is parsed as a
				// Boolean.
				final boolean result = gson.fromJson(
						HttpPage.get(
								LicserverClient.getCurrentServerAddress() + "?json=SetConfigFile",
								"message=" + gson.toJson(configFile)),
						Boolean.class);
				// The dialog is shown on the event thread, and a restart is offered only when the
				// server answered true.
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						if (result) {
							LicenseServerControl.showConfirmationDialog(new RestartServer());
						}
					}
				});
			}
		}).start();

	}

	private void setConfigfile() {
		// The new text passes through the filter installed in the constructor, which colours it.
		configFileArea.getStyledDocument().setParagraphAttributes(0, 0, new SimpleAttributeSet(), true);
		configFileArea.setText(configFile);
		// The caret moves to the top so the view opens at the start of the file.
		configFileArea.setCaretPosition(0);
		configFileArea.setEditable(true);
	}

	@Override
	public void update(Observable o, Object arg) {
		if (o instanceof JLoginPane) {
			getConfigfile();
		}
	}

	/**
	 * These fields are created in initComponents, which the constructor calls before anything uses
	 * them.
	 */
	private JPanel panel1;
	private JScrollPane scrollPane1;
	private JTextPane configFileArea;
	private JLabel descriptionLabel;
	private JButton refreshButton;
	private JButton cancelButton;
	private JButton saveButton;
}
