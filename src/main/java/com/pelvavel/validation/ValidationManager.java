package com.pelvavel.validation;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Checks text fields as they change and shows their messages in a label beside each
 */
public class ValidationManager<T extends JTextComponent> {

	private final Map<T, AbstractComponentValidator> validators = new LinkedHashMap<>();
	private final Map<T, JLabel> labels = new LinkedHashMap<>();

	/** @return the label that shows the field's messages */
	public JLabel addField(T field, AbstractComponentValidator validator) {
		JLabel label = new JLabel();
		label.setForeground(Color.red);
		validators.put(field, validator);
		labels.put(field, label);
		field.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				isValid(field);
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				isValid(field);
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				isValid(field);
			}
		});
		return label;
	}

	/** Checks every field */
	public boolean isValid() {
		boolean valid = true;
		for (T field : validators.keySet()) {
			valid &= isValid(field);
		}
		return valid;
	}

	/** Checks one field and shows its messages */
	public boolean isValid(T field) {
		List<String> messages = validators.get(field).validate(field.getText());
		labels.get(field).setText(String.join(" ", messages));
		return messages.isEmpty();
	}
}
