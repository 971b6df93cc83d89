/*
 * InternalServerErrorException subtype taking only a message and adding no state.
 */
package br.com.fenlevex.curio.exception;

public class UCImplNotFoundException extends InternalServerErrorException {
	
	public UCImplNotFoundException(String msg) {
		
		super(msg);
		
	}
	
}
