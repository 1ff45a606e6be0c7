package com.pelvavel.validation;

import java.util.List;

/**
 * Checks the value of a field
 */
public abstract class AbstractComponentValidator {

	/** @return the messages that say what is wrong with the value, none when it is valid */
	public abstract List<String> validate(String fieldValue);
}
