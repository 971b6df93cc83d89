/*
 * Declares post and send, which may throw IOException or CurioException, an RxJava Observable form
 * rxPost, and inflateErrorResponse, which builds a CurioMessage from an exception.
 */
package br.com.fenlevex.curio;

import br.com.fenlevex.curio.exception.CurioException;

import io.reactivex.Observable;

import java.io.IOException;

/**
 * One outgoing message and, once sent, its response.
 */
public interface CurioRequest {

	CurioMessage inflateErrorResponse(Exception except);

	CurioMessage getMessage();

	CurioMessage getResponse();

	CurioMessage post() throws IOException, CurioException;

	Observable<CurioMessage> rxPost();

	void send() throws IOException, CurioException;

}
