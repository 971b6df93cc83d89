package br.com.fenlevex.curio;

import br.com.fenlevex.curio.exception.CurioException;

import io.reactivex.Observable;

import java.io.IOException;

/**
 * The root use case of a login. Use cases opened from it are addressed to its address.
 */
public interface Session extends UseCase {

	UseCase openUseCase(String piCode, String piName) throws CurioException, IOException;

	UseCase openUseCase(String piCode, String piName, String piObjectID) throws CurioException, IOException;

	Observable<UseCase> rxOpenUseCase(String piCode, String piName);

	Observable<UseCase> rxOpenUseCase(String piCode, String piName, String piObjectID);

	Integer getAddress();

	void finish() throws Exception;

}
