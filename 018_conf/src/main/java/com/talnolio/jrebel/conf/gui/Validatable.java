package com.talnolio.jrebel.conf.gui;

/**
 * Component that can be validated (input can be verified).
 * 
 */
public interface Validatable {

	/**
	 * Validate the component input.
	 * 
	 * @return <code>true</code> if no validation errors detected. <code>false</code> otherwise.
	 */
	public boolean validateFields();

}
