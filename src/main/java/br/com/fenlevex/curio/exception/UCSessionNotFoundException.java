/*
 * InternalServerErrorException subtype taking only a message and adding no state.
 */
package br.com.fenlevex.curio.exception;

public class UCSessionNotFoundException extends InternalServerErrorException {
	
	public UCSessionNotFoundException(String msg) {
		
		super(msg);
		
	}
	
}
