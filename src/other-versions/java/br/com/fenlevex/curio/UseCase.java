/*
 * Holds a use case's config, address, code, name and connection, and turns signals into
 * CurioRequests aimed at that address over that connection. sendRequest posts a request carrying
 * the given field, while newRequest returns an unsent request for the caller to fill. abort and
 * closeSync both send RM_USE_CASE_ABORT: abort through CurioRequest.send and only when a
 * connection exists, closeSync directly on the connection. closeConnection closes a connection
 * that may also be held by a Session and its other use cases.
 */
package br.com.fenlevex.curio;

import br.com.fenlevex.curio.exception.CurioException;
import br.com.fenlevex.curio.xml.Field;

import io.reactivex.Observable;

import java.io.IOException;

public class UseCase {
	
	protected CurioConfig config;	
	protected Integer 		address;
	protected String 		code;
	protected String 		name;
	protected Connection 	connection;
	
	public UseCase(CurioConfig piConfig, Integer piAddress, String piCode, String piName, Connection connection) {
		address = piAddress;
		code = piCode;
		name = piName;
		config = piConfig;
		this.connection = connection;
	}

	/**
	 * Leaves address null until setAddress is called; requests built before then carry a null
	 * address.
	 */
	public UseCase(CurioConfig piConfig, String piCode, String piName, Connection connection) {
		code = piCode;
		name = piName;
		config = piConfig;
		this.connection = connection;
	}
	
	public Observable<CurioMessage> sendRequest(String piSignalName, Field piField) {
		
		CurioRequest request = new CurioRequest(config, piSignalName, address, connection);
		
		// The caller's field is added under the message root, beside whatever CurioRequest puts
		// there.
		request.getMessage().getRootField().addField(piField);
		
		return request.post();
		
	}
	
	public CurioRequest newRequest(String piSignalName) {
		
		return new CurioRequest(config, piSignalName, address, connection);
		
	}
	
	public void abort() throws Exception {
		
		// With no connection, abort sends nothing and returns normally.
		if (connection != null) {
			
			CurioRequest request = new CurioRequest(config, Connection.RM_USE_CASE_ABORT, address, connection);
			
			request.send();
		
		}
		
	}
	
	public void closeSync() throws IOException, CurioException {
		
		// Precondition: connection is non-null, since it is dereferenced with no check.
		CurioMessage lMessage = new CurioMessage(Connection.RM_USE_CASE_ABORT);
		
		connection.sendMessage(lMessage, address);
	
	}
	
	public void closeConnection() throws IOException {
		
		// Closing here also ends the connection for every UseCase sharing it, such as use cases
		// opened from the same Session.
		if (connection != null) {
			
			connection.close();

		}
		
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
