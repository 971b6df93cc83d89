/*
 * Opens server-side sessions and use cases for one named config, building a new Connection from
 * the config's server, port and timeout on every call. Each open method fills the root field of a
 * CurioRequest addressed to 0 and posts it. It then maps the reply's UCID child field to the
 * address of the returned Session or UseCase. That object keeps the same Connection for its later
 * requests, so the caller owns closing it through closeConnection.
 */
package br.com.fenlevex.curio;

import br.com.fenlevex.curio.xml.Field;

import io.reactivex.Observable;

public class Service implements UseCaseOpener {

	private final String name;	
	private final CurioConfig config;
	
	public Service(String piName, CurioConfig piConfig) {		
		name = piName;		
		config = piConfig;
	}
	
	/**
	 * No request is sent: the Session has address 0 and a null connection, so its abort and
	 * closeConnection do nothing.
	 */
	public Session openSession() {
		return new Session(config, 0, "0", "MainUseCase", null);		
	}

	public Observable<Session> openSession(String piUsername, String piPassword) {
		
		// The timeout is held as a string and parsed here; a non-numeric value throws
		// NumberFormatException before any request is built.
		Connection newConnection = new Connection(config.getServer(), config.getPort(), Integer.parseInt(config.getTimeout()));
		
		CurioRequest request = new CurioRequest(config, Connection.RM_OPEN_SESSION, 0, newConnection);
		Field lFieldIn = request.getMessage().getRootField();
		lFieldIn.addField("SYSTEM_CODE", config.getSystemCode());
		// AUDIT_CONTEXT is the JVM process's operating-system user name, not the login being sent.
		lFieldIn.addField("AUDIT_CONTEXT", System.getProperty("user.name"));
		lFieldIn.addField("LOGIN", piUsername);
		lFieldIn.addField("PASSWORD", piPassword);
		// CHANNEL is added only for a non-null, non-empty channel; null and empty both omit the
		// field.
		if (config.getChannel() != null && !config.getChannel().isEmpty()) {
			lFieldIn.addField("CHANNEL", config.getChannel());
		}
		return request.post()
				.map(response -> {
					Field lFieldOut = response.getRootField();
					// The UCID text must be a decimal integer; otherwise parseInt throws inside
					// map, and the Observable emits that error instead of a Session.
					int address = Integer.parseInt(lFieldOut.getChildFieldByName("UCID").getData());
					return new Session(config, address, "0", "MainUseCase", newConnection);
				});
	}

	@Override
	public Observable<UseCase> openUseCase(String piCode, String piName) {
		
		// Unlike openSession and the three-argument form, this form adds no CHANNEL field.
		Connection newConnection = new Connection(config.getServer(), config.getPort(), Integer.parseInt(config.getTimeout()));
		
		CurioRequest request = new CurioRequest(config, Connection.RM_EXE_USECASE, 0, newConnection);
		Field lFieldIn = request.getMessage().getRootField();
		lFieldIn.addField("SYSTEM_CODE", config.getSystemCode());
		lFieldIn.addField("USECASEID", piCode);
		// GUIID carries the same value as USECASEID.
		lFieldIn.addField("GUIID", piCode);
		return request.post()
				.map(response -> {
					Field lFieldOut = response.getRootField();
					int ucid = Integer.parseInt(lFieldOut.getChildFieldByName("UCID").getData());
					return new UseCase(config, ucid, piCode, piName, newConnection);
				});
	}	
	
	@Override
	public Observable<UseCase> openUseCase(String piCode, String piName, String piObjectID) {
		
		Connection newConnection = new Connection(config.getServer(), config.getPort(), Integer.parseInt(config.getTimeout()));
		
		CurioRequest request = new CurioRequest(config, Connection.RM_EXE_USECASE_WITH_PARAM, 0, newConnection);
		Field lFieldIn = request.getMessage().getRootField();
		lFieldIn.addField("SYSTEM_CODE", config.getSystemCode());
		lFieldIn.addField("USECASEID", piCode);
		lFieldIn.addField("GUIID", piCode);
		lFieldIn.addField("OBJECTID", piObjectID);
		if (config.getChannel() != null && !config.getChannel().isEmpty()) {
			lFieldIn.addField("CHANNEL", config.getChannel());
		}
		return request.post()
				.map(response -> {
					Field lFieldOut = response.getRootField();
					int ucid = Integer.parseInt(lFieldOut.getChildFieldByName("UCID").getData());
					return new UseCase(config, ucid, piCode, piName, newConnection);
				});
	}	

	public CurioConfig getConfig() {
		return config;
	}

	public String getName() {
		return name;
	}
	
}
