/*
 * Sends one CurioMessage to a Curio server and keeps the reply in response. The transport depends
 * on config: when an HTTP proxy URL is set, the message is POSTed to it with the server, port and
 * system code in the cxServer, cxPort and cxSystemCode headers, and the reply is read from the
 * HTTP body; otherwise it goes through the shared Connection's socket. post wraps this work in an
 * Observable, while send runs it directly. On failure, response is filled by inflateErrorResponse
 * if it is still null, a CurioException gets this request attached, and the exception is rethrown.
 */
package br.com.fenlevex.curio;

import br.com.fenlevex.curio.exception.CurioException;
import br.com.fenlevex.curio.utils.CurioUtils;

import io.reactivex.Observable;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

public class CurioRequest {

    private final CurioConfig config;
    private final CurioMessage message;
    private CurioMessage response;
    /**
     * Used only when config has no HTTP proxy; the proxy path ignores it.
     */
    private final Connection connection;

    public CurioRequest(CurioConfig config, Connection conn) {
        this.config = config;
        this.message = new CurioMessage();
        this.response = null;
        this.connection = conn;
    }

    /**
     * The message carries the signal name as a SignalName attribute and piUcAddress as its
     * recipient, with id 0.
     */
    public CurioRequest(CurioConfig piConfig, String piSignalName, int piUcAddress, Connection conn) {
        this.config = piConfig;
        this.message = new CurioMessage(piSignalName, piUcAddress);
        this.response = null;
        this.connection = conn;
    }

    /**
     * Here the signal is given as the message id, and the recipient is set afterwards.
     */
    public CurioRequest(CurioConfig piConfig, int piSignalId, int piUcAddress, Connection conn) {
        this.config = piConfig;
        this.message = new CurioMessage(piSignalId);
        this.message.setRecipient(piUcAddress);
        this.response = null;
        this.connection = conn;
    }

    /**
     * Builds a reply addressed back to the request's sender, copies the request's serial number
     * into it and puts the exception text in a MESSAGE field. Callers use it only while response
     * is null, so a response that was already read is kept.
     */
    public CurioMessage inflateErrorResponse(Exception except){
        CurioMessage resp = new CurioMessage();
        resp.setId(CurioMessage.IM_SYSTEMERROR);
        resp.setRecipient(message.getSender());
        resp.setSerialNumber(message.getSerialNumber());
        resp.getRootField().addField("MESSAGE").setData(except.getMessage());
        return resp;
    }

    public CurioMessage getMessage() {
        return message;
    }

    public CurioMessage getResponse() {
        return response;
    }

    /**
     * Valid only after post or send has set response; before that, response is null and this
     * throws NullPointerException.
     */
    public boolean HasServerError(){
        return this.response.getId() == CurioMessage.IM_SYSTEMERROR || this.response.getId() == CurioMessage.IM_ERROR;
    }

    /**
     * Observable.fromCallable defers the exchange until subscription and repeats it for each
     * subscriber. Failures reach the subscriber as onError after response has been filled.
     */
    public Observable<CurioMessage> post(){
        return Observable.fromCallable(new Callable<CurioMessage>() {
            @Override
            public CurioMessage call() throws Exception {
                // Unlike send, this also treats an empty proxy string as "no proxy" and uses the
                // socket path.
                if (config.getHttpProxy() != null && !config.getHttpProxy().isEmpty()) {
                    try {
                        HttpURLConnection httpConn;
                        if (config.getHttpProxy().contains("https://")) {
                            httpConn = (HttpsURLConnection) (new URL(config.getHttpProxy())).openConnection();
                        } else {
                            httpConn = (HttpURLConnection) (new URL(config.getHttpProxy())).openConnection();
                        }
                        httpConn.setRequestMethod("POST");
                        httpConn.setDoOutput(true);
                        // The target Curio endpoint travels in request headers, and the proxy URL
                        // is the only address contacted directly.
                        httpConn.setRequestProperty("cxServer", config.getServer());
                        httpConn.setRequestProperty("cxPort", config.getPort());
                        httpConn.setRequestProperty("cxSystemCode", config.getSystemCode());
                        httpConn.connect();

                        try {
                            CurioUtils.sendMessage(httpConn.getOutputStream(), message);
                            // Any 4xx or 5xx status becomes an IOException carrying the status
                            // line's reason text, which the catch below then handles like a
                            // transport error.
                            if (httpConn.getResponseCode() >= 400) {
                                throw new IOException(httpConn.getResponseMessage());
                            } else {
                                response = CurioUtils.receiveMessage(httpConn.getInputStream());
                                return response;
                            }
                        } catch (Exception ex) {
                            if (response == null) {
                                response = inflateErrorResponse(ex);
                            }
                            if (ex instanceof CurioException) {
                                ((CurioException) ex).setRequest(CurioRequest.this);
                            }
                            throw ex;
                        } finally {
                            // Also runs on success, after the return value has been computed.
                            httpConn.disconnect();
                        }
                    } catch (Exception ex) {
                        // Handles failures that happen before the inner try, such as a malformed
                        // proxy URL or a failed connect, while response is still null.
                        if (response == null) {
                            response = inflateErrorResponse(ex);
                        }
                        throw ex;
                    }
                } else {
                    try {
                        try {
                            // sendRequest connects the shared socket on first use and waits for
                            // one reply within the connection's timeout.
                            response = connection.sendRequest(message, message.getRecipient());
                            return response;
                        } catch (Exception ex) {
                            // Marks the shared connection as failed, so that
                            // ConnectionManager.getConnection(server, port) builds a new one next
                            // time instead of reusing this socket.
                            connection.setStatus(false);
                            if (response == null) {
                                response = inflateErrorResponse(ex);
                            }
                            if (ex instanceof CurioException) {
                                ((CurioException) ex).setRequest(CurioRequest.this);
                            }
                            throw ex;
                        }
                    } catch (Exception ex) {
                        if (response == null) {
                            response = inflateErrorResponse(ex);
                        }
                        throw ex;
                    }
                }
            }
        });
    }

    /**
     * Uses the same two transports as post but runs on the caller's thread and stores the reply in
     * response instead of returning it.
     */
    public void send() throws IOException, CurioException {
        // Relies on null alone to mean "no proxy", which CurioConfig's constructors ensure for
        // empty strings.
        if (config.getHttpProxy() != null) {
            try {
                HttpURLConnection httpConn;
                if (config.getHttpProxy().contains("https://")) {
                    httpConn = (HttpsURLConnection) (new URL(config.getHttpProxy())).openConnection();
                } else {
                    httpConn = (HttpURLConnection) (new URL(config.getHttpProxy())).openConnection();
                }
                httpConn.setRequestMethod("POST");
                httpConn.setDoOutput(true);
                httpConn.setRequestProperty("cxServer", config.getServer());
                httpConn.setRequestProperty("cxPort", config.getPort());
                httpConn.setRequestProperty("cxSystemCode", config.getSystemCode());
                httpConn.connect();

                try {
                    CurioUtils.sendMessage(httpConn.getOutputStream(), message);
                    if (httpConn.getResponseCode() >= 400) {
                        throw new IOException(httpConn.getResponseMessage());
                    } else {
                        response = CurioUtils.receiveMessage(httpConn.getInputStream());
                    }
                } catch (Exception ex) {
                    if (response == null) {
                        response = inflateErrorResponse(ex);
                    }
                    if (ex instanceof CurioException) {
                        ((CurioException) ex).setRequest(CurioRequest.this);
                    }
                    throw ex;
                } finally {
                    httpConn.disconnect();
                }
            } catch (Exception ex) {
                if (response == null) {
                    response = inflateErrorResponse(ex);
                }
                throw ex;
            }
        } else {
            try {
                try {
                    response = connection.sendRequest(message, message.getRecipient());
                } catch (Exception ex) {
                    connection.setStatus(false);
                    if (response == null) {
                        response = inflateErrorResponse(ex);
                    }
                    if (ex instanceof CurioException) {
                        ((CurioException) ex).setRequest(this);
                    }
                    throw ex;
                }
            } catch (Exception ex) {
                if (response == null) {
                    response = inflateErrorResponse(ex);
                }
                throw ex;
            }
        }
    }

}
