/*
 * Wraps one outgoing CurioMessage with the reply it gets and sends it by one of two routes. When
 * the config has a non-empty HTTP proxy, the message is the body of an HTTP or HTTPS POST whose
 * headers carry server, port and system code. Otherwise it goes through the Connection given at
 * construction. post and send take the same steps and keep the outcome in the response field, so
 * after a failure getResponse returns the system-error message built by inflateErrorResponse;
 * rxPost defers post until subscription.
 */
package br.com.fenlevex.curio;

import br.com.fenlevex.curio.exception.CurioException;
import br.com.fenlevex.curio.utils.CurioUtils;

import io.reactivex.Observable;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

class CurioRequestImpl implements CurioRequest {
	private final CurioConfig config;
	private final CurioMessage message;
	/**
	 * Reply of the last post or send: null at the start of each, then the server reply or an error
	 * message built from the exception.
	 */
	private CurioMessage response;
	private final Connection connection;

	public CurioRequestImpl(CurioConfig config, Connection conn) {
		this.config = config;
		this.message = new CurioMessage();
		this.response = null;
		this.connection = conn;
	}

	/**
	 * Addresses the message by signal name and passes the recipient address straight into the
	 * CurioMessage constructor.
	 */
	public CurioRequestImpl(CurioConfig piConfig, String piSignalName,
			int piUcAddress, Connection conn) {
		this.config = piConfig;
		this.message = new CurioMessage(piSignalName, piUcAddress);
		this.response = null;
		this.connection = conn;
	}

	/**
	 * Numeric signal id; the recipient is set after construction instead of being passed in.
	 */
	public CurioRequestImpl(CurioConfig piConfig, int piSignalId,
			int piUcAddress, Connection conn) {
		this.config = piConfig;
		this.message = new CurioMessage(piSignalId);
		message.setRecipient(piUcAddress);
		this.response = null;
		this.connection = conn;
	}

	@Override
	public CurioMessage inflateErrorResponse(Exception except) {
		// Builds a reply-shaped message with the request's serial number, addressed back to the
		// request's sender, carrying the exception text under MESSAGE.
		CurioMessage resp = new CurioMessage();
		resp.setSerialNumber(message.getSerialNumber());
		// The id shares its field with the serial number, so it is set last.
		resp.setId(CurioMessage.IM_SYSTEMERROR);
		resp.setRecipient(message.getSender());
		resp.getRootField().addField("MESSAGE").setData(except.getMessage());
		return resp;
	}

	@Override
	public CurioMessage getMessage() {
		return message;
	}

	@Override
	public CurioMessage getResponse() {
		return response;
	}

	/**
	 * Compares the reply id with both error ids, so it needs a response set by an earlier post or
	 * send.
	 */
	public boolean hasServerError() {
		return (response.getId() == CurioMessage.IM_SYSTEMERROR || response
				.getId() == CurioMessage.IM_ERROR);
	}

	@Override
	public CurioMessage post() throws IOException, CurioException {
		// Each post starts with no response, so a failure is not hidden by an earlier reply.
		response = null;
		// A null or empty proxy selects the direct Connection route in the else branch.
		if (config.getHttpProxy() != null && !config.getHttpProxy().isEmpty()) {
			try {
				HttpURLConnection httpConn = getHttpURLConnection();
				try {
					CurioUtils.sendMessage(httpConn.getOutputStream(), message);
					// Status 400 or above becomes an IOException with the status text, so an error
					// page is never parsed as a message.
					if (httpConn.getResponseCode() >= 400)
						throw new IOException(httpConn.getResponseMessage());

					response = CurioUtils.receiveMessage(httpConn
							.getInputStream());

				} catch (Exception ex) {
					// An error response is built only when there is none, so getResponse is never
					// null after a failure.
					if (response == null)
						response = inflateErrorResponse(ex);
					// Tags a CurioException with this request before it propagates.
					if (ex instanceof CurioException) {
						((CurioException) ex).setRequest(this);
					}
					throw ex;
				} finally {
				    // Runs whether the exchange succeeded or not, after any error response has
				    // already been stored.
				    httpConn.disconnect();
				}
			} catch (Exception ex) {
				// Catches failures from getHttpURLConnection, which runs before the inner try;
				// rethrows from the inner catch arrive with response already set and pass through
				// unchanged.
				if (response == null)
					response = inflateErrorResponse(ex);
				throw ex;
			}
		} else {
			try {
				try {
					response = connection.sendRequest(message,
							message.getRecipient());
				} catch (Exception ex) {
					// A failed exchange calls setStatus(false) on the Connection before the error
					// response is built.
					connection.setStatus(false);
					if (response == null)
						response = inflateErrorResponse(ex);
					if (ex instanceof CurioException) {
						((CurioException) ex).setRequest(this);
					}
					throw ex;
				}
			} catch (Exception ex) {
				// Receives what the inner catch rethrows; response is normally set by then, so the
				// exception is passed on as is.
				if (response == null)
					response = inflateErrorResponse(ex);
				throw ex;
			}
		}
		return response;
	}

	private HttpURLConnection getHttpURLConnection() throws IOException {
		HttpURLConnection httpConn;
		if (config.getHttpProxy().contains("https://"))
			httpConn = (HttpsURLConnection) new URL(config.getHttpProxy())
					.openConnection();
		else
			httpConn = (HttpURLConnection) new URL(config.getHttpProxy())
					.openConnection();

		httpConn.setRequestMethod("POST");
		httpConn.setDoOutput(true);
		// Target server, port and system code travel as HTTP headers, not inside the message body.
		httpConn.setRequestProperty("cxServer", config.getServer());
		httpConn.setRequestProperty("cxPort", config.getPort());
		httpConn.setRequestProperty("cxSystemCode", config.getSystemCode());
		// Connecting here lets the caller open the output stream straight away.
		httpConn.connect();
		return httpConn;
	}

	@Override
	public Observable<CurioMessage> rxPost() {
		// fromCallable runs post on each subscription and emits its reply once; exceptions thrown
		// by post reach onError.
		return Observable.fromCallable(this::post);
	}

	@Override
	public void send() throws IOException, CurioException {
		// As in post, a failure is not hidden by the reply of an earlier send.
		response = null;
		// Same two routes and error handling as post; the reply stays in response instead of being
		// returned.
		if (config.getHttpProxy() != null && !config.getHttpProxy().isEmpty()) {
			try {
				HttpURLConnection httpConn = getHttpURLConnection();
				try {
					CurioUtils.sendMessage(httpConn.getOutputStream(), message);

					if (httpConn.getResponseCode() >= 400)
						throw new IOException(httpConn.getResponseMessage());

					response = CurioUtils.receiveMessage(httpConn
							.getInputStream());
				} catch (Exception ex) {
					if (response == null)
						response = inflateErrorResponse(ex);
					if (ex instanceof CurioException) {
						((CurioException) ex).setRequest(this);
					}
					throw ex;
				} finally {
				    httpConn.disconnect();
				}
			} catch (Exception ex) {
				if (response == null)
					response = inflateErrorResponse(ex);
				throw ex;
			}
		} else {
			try {
				try {
					response = connection.sendRequest(message,
							message.getRecipient());
				} catch (Exception ex) {
					connection.setStatus(false);
					if (response == null)
						response = inflateErrorResponse(ex);
					if (ex instanceof CurioException) {
						((CurioException) ex).setRequest(this);
					}
					throw ex;
				}
			} catch (Exception ex) {
				if (response == null)
					response = inflateErrorResponse(ex);
				throw ex;
			}
		}
	}

}
