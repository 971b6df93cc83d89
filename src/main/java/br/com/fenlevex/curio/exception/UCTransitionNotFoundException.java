/*
 * InternalServerErrorException subtype taking only a message and adding no state.
 */
package br.com.fenlevex.curio.exception;

public class UCTransitionNotFoundException extends InternalServerErrorException {
	
	public UCTransitionNotFoundException(String msg) {
		
		super(msg);
		
	}
	
}
