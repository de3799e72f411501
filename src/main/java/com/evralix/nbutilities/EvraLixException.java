/*
 * Checked exception with an optional cause; GetExtendedMessage returns the message alone, or the
 * message, a newline and the cause's toString when a cause was given.
 */
package com.evralix.nbutilities;

public class EvraLixException extends Exception {

	/**
	 * Kept apart from the superclass cause: super(message) leaves getCause() returning null, so
	 * only GetExtendedMessage reports it.
	 */
	private Throwable theCause;
	
	public EvraLixException(String message) {
		super(message);
		theCause = null;
	}
	public EvraLixException(String message, Throwable cause) {
		super(message);
		theCause = cause;
	}

	public String GetExtendedMessage() {
		
		String extendedMessage = "";
		
		if (theCause != null) {
			extendedMessage = getMessage() + "\n" + theCause;
		} else {
			extendedMessage = getMessage();
		}
		return extendedMessage;
		
	}
	
}
