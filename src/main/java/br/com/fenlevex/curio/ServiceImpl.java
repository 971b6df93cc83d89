/*
 * Opens sessions and use cases on the Curio server. Each opening call builds a new Connection from
 * the config's server, port and timeout. It then posts one request to address 0 carrying the
 * system code and an optional channel, and parses the reply's UCID field as an integer. The
 * result, together with that same Connection, is wrapped in a SessionImpl or UseCaseImpl. The rx
 * variants build the Connection and request at call time but post only on subscription, converting
 * the reply in map. The no-argument openSession makes no network call.
 */
package br.com.fenlevex.curio;

import br.com.fenlevex.curio.exception.CurioException;
import br.com.fenlevex.curio.xml.Field;

import io.reactivex.Observable;

import java.io.IOException;

class ServiceImpl implements Service {
	private final String name;
	private final CurioConfig config;

	public ServiceImpl(String piName, CurioConfig piConfig) {
		name = piName;
		config = piConfig;
	}

	/**
	 * Abre sessão do curio para service existente.
	 * 
	 * @return Uma Session criada.
	 */
	@Override
	public Session openSession() {
		// Address 0 and no connection; the SessionImpl then creates a new Connection for each use
		// case it opens.
		return new SessionImpl(config, 0, "0", "MainUseCase", null);
	}

	/**
	 * Abre uma nova sessão com o Curio.
	 * 
	 * @param piUsername
	 *            Nome do usuário.
	 * @param piPassword
	 *            Senha do usuário.
	 * @return Uma sessão aberta.
	 * @throws CurioException
	 *             Caso o Curio reporte erros.
	 * @throws IOException
	 *             Caso ocorra problemas leitura e escrita no Curio.
	 */
	@Override
	public Session openSession(String piUsername, String piPassword)
			throws CurioException, IOException {
		// Timeout is kept as text in the config; a non-numeric value fails here with
		// NumberFormatException before anything is sent.
		Connection newConnection = new Connection(config.getServer(),
				config.getPort(), Integer.parseInt(config.getTimeout()));

		// Recipient 0, the same address the no-argument openSession gives its session.
		CurioRequestImpl request = new CurioRequestImpl(config,
				Connection.RM_OPEN_SESSION, 0, newConnection);
		Field lFieldIn = request.getMessage().getRootField();
		lFieldIn.addField("SYSTEM_CODE", config.getSystemCode());
		// AUDIT_CONTEXT is the JVM's user.name property, the local account, not the LOGIN sent
		// below.
		lFieldIn.addField("AUDIT_CONTEXT", System.getProperty("user.name"));
		lFieldIn.addField("LOGIN", piUsername);
		lFieldIn.addField("PASSWORD", piPassword);
		// CHANNEL is added only when configured and non-empty.
		if (config.getChannel() != null && !config.getChannel().isEmpty())
			lFieldIn.addField("CHANNEL", config.getChannel());

		// post throws on failure, so the UCID read below only runs on a reply that post returned.
		CurioMessage response = request.post();

		Field lFieldOut = response.getRootField();
		// The reply's UCID becomes the session address; non-numeric text makes parseInt throw
		// NumberFormatException.
		int address = Integer.parseInt(lFieldOut.getChildFieldByName("UCID")
				.getData());

		// The session keeps the Connection used to open it, so its later requests go over that
		// same Connection.
		return new SessionImpl(config, address, "0", "MainUseCase",
				newConnection);
	}

	@Override
	public Observable<Session> rxOpenSession(String piUsername, String piPassword) {
		// Connection and request are built now; subscribing twice posts this same message twice
		// over this one Connection.
		Connection newConnection = new Connection(config.getServer(),
				config.getPort(), Integer.parseInt(config.getTimeout()));

		CurioRequestImpl request = new CurioRequestImpl(config,
				Connection.RM_OPEN_SESSION, 0, newConnection);
		Field lFieldIn = request.getMessage().getRootField();
		lFieldIn.addField("SYSTEM_CODE", config.getSystemCode());
		lFieldIn.addField("AUDIT_CONTEXT", System.getProperty("user.name"));
		lFieldIn.addField("LOGIN", piUsername);
		lFieldIn.addField("PASSWORD", piPassword);
		if (config.getChannel() != null && !config.getChannel().isEmpty())
			lFieldIn.addField("CHANNEL", config.getChannel());

		return request
				.rxPost()
				.map(response -> {
					// Same conversion as the blocking version; a parse failure in map reaches the
					// subscriber as onError.
					Field lFieldOut = response.getRootField();
					int address = Integer.parseInt(lFieldOut.getChildFieldByName("UCID")
							.getData());
					return new SessionImpl(config, address, "0", "MainUseCase", newConnection);
				});
	}

	/**
	 * Abre uma UC do curio.
	 * 
	 * @param piCode
	 *            Codigo da UC no Curio.
	 * @param piName
	 *            Nome somente para controle interno.
	 * @return Uma UseCase aberta.
	 * 
	 * @throws IOException
	 *             Problemas de comunicação com o Curio.
	 * @throws CurioException
	 *             Caso o Curio reporte algum erro.
	 */
	@Override
	public UseCase openUseCase(String piCode, String piName)
			throws CurioException, IOException {
		// Same flow as openSession but with RM_EXE_USECASE; piCode goes out as both USECASEID and
		// GUIID, and piName is never sent.
		Connection newConnection = new Connection(config.getServer(),
				config.getPort(), Integer.parseInt(config.getTimeout()));

		CurioRequestImpl request = new CurioRequestImpl(config,
				Connection.RM_EXE_USECASE, 0, newConnection);
		Field lFieldIn = request.getMessage().getRootField();
		lFieldIn.addField("SYSTEM_CODE", config.getSystemCode());
		lFieldIn.addField("USECASEID", piCode);
		lFieldIn.addField("GUIID", piCode);
		if (config.getChannel() != null && !config.getChannel().isEmpty())
			lFieldIn.addField("CHANNEL", config.getChannel());

		CurioMessage response = request.post();

		Field lFieldOut = response.getRootField();
		int ucid = Integer.parseInt(lFieldOut.getChildFieldByName("UCID")
				.getData());

		// The use case is addressed by the server's UCID and keeps the new Connection.
		return new UseCaseImpl(config, ucid, piCode, piName, newConnection);
	}

	/**
	 * Abre uma UC do curio.
	 * 
	 * @param piCode
	 *            Codigo da UC no Curio.
	 * @param piName
	 *            Nome somente para controle interno.
	 * @param piObjectID
	 *            ObjectId que será inserido na UC Aberta
	 * @return Uma UseCase aberta.
	 * @throws IOException
	 *             Problemas de comunicação com o Curio.
	 * @throws CurioException
	 *             Caso o Curio reporte algum erro.
	 */
	@Override
	public UseCase openUseCase(String piCode, String piName, String piObjectID) throws CurioException, IOException {
		Connection newConnection = new Connection(config.getServer(), config.getPort(),
				Integer.parseInt(config.getTimeout()));

		// Differs from the two-argument form only by this signal and the OBJECTID field.
		CurioRequestImpl request = new CurioRequestImpl(config,
				Connection.RM_EXE_USECASE_WITH_PARAM, 0, newConnection);
		Field lFieldIn = request.getMessage().getRootField();
		lFieldIn.addField("SYSTEM_CODE", config.getSystemCode());
		lFieldIn.addField("USECASEID", piCode);
		lFieldIn.addField("GUIID", piCode);
		lFieldIn.addField("OBJECTID", piObjectID);
		if (config.getChannel() != null && !config.getChannel().isEmpty())
			lFieldIn.addField("CHANNEL", config.getChannel());

		CurioMessage response = request.post();

		Field lFieldOut = response.getRootField();
		int ucid = Integer.parseInt(lFieldOut.getChildFieldByName("UCID")
				.getData());

		return new UseCaseImpl(config, ucid, piCode, piName, newConnection);
	}

	@Override
	public Observable<UseCase> rxOpenUseCase(String piCode, String piName) {
		Connection newConnection = new Connection(config.getServer(),
				config.getPort(), Integer.parseInt(config.getTimeout()));

		// Mirrors openUseCase(String, String) with the post deferred to subscription.
		CurioRequestImpl request = new CurioRequestImpl(config,
				Connection.RM_EXE_USECASE, 0, newConnection);
		Field lFieldIn = request.getMessage().getRootField();
		lFieldIn.addField("SYSTEM_CODE", config.getSystemCode());
		lFieldIn.addField("USECASEID", piCode);
		lFieldIn.addField("GUIID", piCode);
		if (config.getChannel() != null && !config.getChannel().isEmpty())
			lFieldIn.addField("CHANNEL", config.getChannel());

		return request
				.rxPost()
				.map(response -> {
					Field lFieldOut = response.getRootField();
					int ucid = Integer.parseInt(lFieldOut.getChildFieldByName("UCID")
							.getData());
					return new UseCaseImpl(config, ucid, piCode, piName,
							newConnection);
				});
	}

	@Override
	public Observable<UseCase> rxOpenUseCase(String piCode, String piName, String piObjectID) {
		Connection newConnection = new Connection(config.getServer(), config.getPort(),
				Integer.parseInt(config.getTimeout()));

		// Mirrors the three-argument openUseCase with the post deferred to subscription.
		CurioRequestImpl request = new CurioRequestImpl(config,
				Connection.RM_EXE_USECASE_WITH_PARAM, 0, newConnection);
		Field lFieldIn = request.getMessage().getRootField();
		lFieldIn.addField("SYSTEM_CODE", config.getSystemCode());
		lFieldIn.addField("USECASEID", piCode);
		lFieldIn.addField("GUIID", piCode);
		lFieldIn.addField("OBJECTID", piObjectID);
		if (config.getChannel() != null && !config.getChannel().isEmpty())
			lFieldIn.addField("CHANNEL", config.getChannel());

		return request
				.rxPost()
				.map(response -> {
					Field lFieldOut = response.getRootField();
					int ucid = Integer.parseInt(lFieldOut.getChildFieldByName("UCID")
							.getData());
					return new UseCaseImpl(config, ucid, piCode, piName,
							newConnection);
				});
	}

	@Override
	public CurioConfig getConfig() {
		return config;
	}

	@Override
	public String getName() {
		return name;
	}

}
