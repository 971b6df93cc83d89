package br.com.fenlevex.curio;

import br.com.fenlevex.curio.exception.CurioException;
import br.com.fenlevex.curio.xml.Field;

import io.reactivex.Observable;

import java.io.IOException;

/**
 * A use case is reached through its address on a Connection that it may share with its session and
 * sibling use cases.
 */
class UseCaseImpl implements UseCase {
	/** Configuração do Curio desta sessão */
	protected CurioConfig config;

	/** Endereço da sessão */
	protected Integer address;

	/** Código da sessão */
	protected String code;

	/** Nome da UC */
	protected String name;
	
	/** Conexao Curio */
	protected Connection connection;

	public UseCaseImpl(CurioConfig piConfig, Integer piAddress, String piCode,
			String piName, Connection connection) {
		this.address = piAddress;
		this.code = piCode;
		this.name = piName;
		this.config = piConfig;
		this.connection = connection;
	}

	/**
	 * Leaves address null. setAddress must be called before any request, because unboxing null for
	 * the int recipient throws NullPointerException.
	 */
	public UseCaseImpl(CurioConfig piConfig,String piCode, String piName,
			Connection connection) {
		this.code = piCode;
		this.name = piName;
		this.config = piConfig;
		this.connection = connection;
	}

	/**
	 * Envia o request no curio e aguarda o response da mensagem enviada.
	 * 
	 * @param piSignalName
	 *            Nome do sinal.
	 * @param piField
	 *            Dados do sinal em formato do Curio.
	 * @return Response da mensagem enviada.
	 * @throws CurioException
	 *             Caso o Curio reporte erro.
	 * @throws IOException
	 *             Caso ocorra problemas de E/S com o Curio.
	 */
	@Override
	public CurioMessage sendRequest(String piSignalName, Field piField)
			throws CurioException, IOException {
		CurioRequestImpl request = new CurioRequestImpl(config, piSignalName,
				address, connection);
		// piField becomes a child of the message's root field.
		request.getMessage().getRootField().addField(piField);
		return request.post();
	}

	/**
	 * Envia o request no curio e retorna um Observable da resposta.
	 *
	 * @param piSignalName
	 *            Nome do sinal.
	 * @param piField
	 *            Dados do sinal em formato do Curio.
	 * @return Um Observable da CurioMessage de resposta
	 */
	@Override
	public Observable<CurioMessage> rxSendRequest(String piSignalName, Field piField) {
		CurioRequest request = new CurioRequestImpl(config, piSignalName,
				address, connection);
		request.getMessage().getRootField().addField(piField);
		// The request is built now but only sent when subscribed.
		return request.rxPost();
	}

	/**
	 * Cria um novo request para esta UC sem necessidade de enviá-lo.
	 * 
	 * @param piSignalName
	 *            Nome do sinal.
	 * @return O request sem resposta.
	 */
	@Override
	public CurioRequestImpl newRequest(String piSignalName) {
		// The caller must still call post or send.
		return new CurioRequestImpl(config, piSignalName, address, connection);
	}

	/**
	 * Solicita o término de uma UseCase.
	 * 
	 * @throws Exception
	 *             - Se houver problemas de comunicação com o Curio. - Se houver
	 *             outro problema.
	 */
	@Override
	public void abort() throws Exception {
		CurioRequest request = new CurioRequestImpl(config,
				Connection.RM_USE_CASE_ABORT, address, connection);
		// Uses send, so the reply is discarded, but errors are still thrown.
		request.send();
	}

	/**
	 * Solicita ao Curio para fechar uma sessão.
	 * 
	 * @exception IOException
	 *                Quando há erro de escrita e/ou leitura da porta.
	 * @exception CurioException
	 *                Quando o Servidor reporta um erro.
	 */
	@Override
	public void closeSync() throws IOException, CurioException {
		// Goes straight to connection.sendMessage, bypassing CurioRequestImpl. There is no proxy
		// path and no error response, and a non-null connection is required.
		CurioMessage lMessage = new CurioMessage(Connection.RM_USE_CASE_ABORT);
		connection.sendMessage(lMessage, address);
	}

	/**
	 * Fecha uma conexão aberta com o Curio.
	 * 
	 * @throws IOException
	 *             Erro de leitura.
	 * 
	 * @see Connection#close
	 */
	@Override
	public void closeConnection() throws IOException {
		// The connection may be shared, so the session and other use cases on it lose it too.
		connection.close();
	}

	public CurioConfig getConfig() {
		return config;
	}

	public Integer getAddress() {
		return address;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public Connection getConnection() {
		return connection;
	}

	public void setConfig(CurioConfig config) {
		this.config = config;
	}

	public void setAddress(Integer address) {
		this.address = address;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}
}
