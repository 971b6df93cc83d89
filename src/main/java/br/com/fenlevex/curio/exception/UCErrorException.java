/*
 * CurioException that also holds a Field of error messages, given at construction and replaceable
 * through the setter; the getter returns whatever was last stored, possibly null.
 */
package br.com.fenlevex.curio.exception;

import br.com.fenlevex.curio.xml.Field;

public class UCErrorException extends CurioException {
	
	private static final long serialVersionUID = -851877161317156667L;

	private Field errorMessages;
	
	public UCErrorException(String msg, Field errorMessages) {
		super(msg);
		this.errorMessages = errorMessages;
	}

	public Field getErrorMessages() {
		return errorMessages;
	}

	public void setErrorMessages(Field errorMessages) {
		this.errorMessages = errorMessages;
	}
	
}
