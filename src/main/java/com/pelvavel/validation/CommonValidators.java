/*
 * Supplies a validator that gives one message when the filename is empty and none otherwise.
 */
package com.pelvavel.validation;

import com.pelvavel.ApplicationResourcesBundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Validators shared by several tabs
 */
public class CommonValidators {

	public static AbstractComponentValidator getEmptyFilenameValidator() {
		return new AbstractComponentValidator() {
			@Override
			public List<String> validate(String fieldValue) {
				List<String> messages = new ArrayList<>();
				// Trimming first means a name made only of spaces counts as empty too.
				if (fieldValue.trim().isEmpty()) {
					messages.add(ApplicationResourcesBundle.getText("validation.msg.emptyFilename"));
				}
				return messages;
			}
		};
	}
}
