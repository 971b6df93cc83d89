/*
 * CurioException subtype built from a message alone; the not-found exceptions extend it.
 */
package br.com.fenlevex.curio.exception;

public class InternalServerErrorException extends CurioException {

	public InternalServerErrorException(String msg) {
		
		super(msg);
		
	}
	
}
