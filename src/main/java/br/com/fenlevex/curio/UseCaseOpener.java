/*
 * Opens use cases by code and name, optionally with an object ID, as Observables.
 */
package br.com.fenlevex.curio;

import io.reactivex.Observable;

public interface UseCaseOpener {

	Observable<UseCase> openUseCase(String piCode, String piName);
	Observable<UseCase> openUseCase(String piCode, String piName, String piObjectID);
	
}
