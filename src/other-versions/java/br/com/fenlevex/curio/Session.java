/*
 * Opens further use cases addressed to this session's own address instead of 0. Both open methods
 * reuse the session's connection when it has one and otherwise build a new one from the config.
 * The request and each returned UseCase are each given the result of config.copy(), while the
 * connection object is passed on as is. The reply's UCID becomes the new use case's address.
 */
package br.com.fenlevex.curio;

import br.com.fenlevex.curio.xml.Field;

import io.reactivex.Observable;

public class Session extends UseCase implements UseCaseOpener {
    
	public Session(CurioConfig piConfig, Integer piAddress, String piCode, String piName, Connection connection) {
		
        super(piConfig, piAddress, piCode, piName, connection);
        
    }

	@Override
	public Observable<UseCase> openUseCase(String piCode, String piName) {
		
		// A session made by the no-argument Service.openSession has a null connection, so each
		// call here creates a fresh one, held only by the returned UseCase.
		Connection conn = connection != null ? connection : new Connection(config.getServer(), config.getPort(), Integer.parseInt(config.getTimeout()));
		
		CurioRequest request = new CurioRequest(config.copy(), Connection.RM_EXE_USECASE, address, conn);

		Field lFieldIn = request.getMessage().getRootField();
		lFieldIn.addField("SYSTEM_CODE", config.getSystemCode());
		lFieldIn.addField("USECASEID", piCode);
		lFieldIn.addField("GUIID", piCode);
		
		// Unlike Service, neither open method here adds CHANNEL.
		return request.post()
				.map(response -> {
					Field lFieldOut = response.getRootField();
					// A non-numeric UCID makes parseInt throw inside map, which the Observable
					// emits as an error.
					int ucid = Integer.parseInt(lFieldOut.getChildFieldByName("UCID").getData());
					return new UseCase(config.copy(), ucid, piCode, piName, conn);
				});
		
	}

	@Override
	public Observable<UseCase> openUseCase(String piCode, String piName, String piObjectID) {
		
		// Same connection choice as the two-argument form; use cases opened from a connected
		// session all share its one Connection.
		Connection conn = connection != null ? connection : new Connection(config.getServer(), config.getPort(), Integer.parseInt(config.getTimeout()));
		
		CurioRequest request = new CurioRequest(config.copy(), Connection.RM_EXE_USECASE_WITH_PARAM, address, conn);
		
		Field lFieldIn = request.getMessage().getRootField();
		lFieldIn.addField("SYSTEM_CODE", config.getSystemCode());
		lFieldIn.addField("USECASEID", piCode);
		lFieldIn.addField("GUIID", piCode);
		lFieldIn.addField("OBJECTID", piObjectID);
		
		return request.post()
				.map(response -> {
					Field lFieldOut = response.getRootField();
					int ucid = Integer.parseInt(lFieldOut.getChildFieldByName("UCID").getData());
					return new UseCase(config.copy(), ucid, piCode, piName, conn);
				});
		
	}
	
}
