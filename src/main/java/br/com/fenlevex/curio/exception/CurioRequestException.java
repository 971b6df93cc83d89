/*
 * Checked exception carrying a CurioRequest and the exception it wraps, reusing that exception's
 * message as its own.
 */
package br.com.fenlevex.curio.exception;

import br.com.fenlevex.curio.CurioRequest;

public class CurioRequestException extends Exception {

    CurioRequest request;
    Exception exception;


    public CurioRequestException(CurioRequest request, Exception exception) {
        // A null exception throws NullPointerException here, before either field is set.
        super(exception.getMessage());
        this.request = request;
        this.exception=exception;
    }

    public CurioRequest getRequest(){
        return this.request;
    }

    public Exception getException(){
        return this.exception;
    }

}
