/*
 * Declares blocking and Observable ways to send a signal with one field to a use case, build an
 * unsent request, abort it, close it synchronously and close its connection.
 */
package br.com.fenlevex.curio;

import br.com.fenlevex.curio.exception.CurioException;
import br.com.fenlevex.curio.xml.Field;

import io.reactivex.Observable;

import java.io.IOException;

/**
 * One use case running on the server, reached through its address.
 */
public interface UseCase {

	CurioMessage sendRequest(String piSignalName, Field piField) throws CurioException, IOException;

	Observable<CurioMessage> rxSendRequest(String piSignalName, Field piField);

	CurioRequest newRequest(String piSignalName);

	void abort() throws Exception;

	void closeSync() throws IOException, CurioException;

	void closeConnection() throws IOException;

}
