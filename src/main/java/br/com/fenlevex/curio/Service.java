package br.com.fenlevex.curio;

import br.com.fenlevex.curio.exception.CurioException;

import io.reactivex.Observable;

import java.io.IOException;

/**
 * Logs in and opens use cases on the server named by its config. CurioFactory creates it.
 */
public interface Service {

	Session openSession();

	Session openSession(String piUsername, String piPassword) throws CurioException, IOException;

	Observable<Session> rxOpenSession(String piUsername, String piPassword);

	UseCase openUseCase(String piCode, String piName) throws CurioException, IOException;

	UseCase openUseCase(String piCode, String piName, String piObjectID) throws CurioException, IOException;

	Observable<UseCase> rxOpenUseCase(String piCode, String piName);

	Observable<UseCase> rxOpenUseCase(String piCode, String piName, String piObjectID);

	CurioConfig getConfig();

	String getName();

}
