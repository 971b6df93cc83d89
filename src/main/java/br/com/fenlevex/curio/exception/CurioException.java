/*
 * Checked exception with a message; setRequest attaches a request that getRequest returns, which
 * is null until one is set.
 */
package br.com.fenlevex.curio.exception;

import br.com.fenlevex.curio.CurioRequest;

public class CurioException extends Exception {

	private CurioRequest request;
	
	public CurioException(String msg) {
		
		super(msg);
		
	}

	public void setRequest(CurioRequest req) {
		
		request = req;
		
	}
	
	public CurioRequest getRequest() {
		
		return request;
		
	}
	
}
