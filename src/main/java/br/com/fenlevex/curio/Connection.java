/*
 * Keeps one TCP socket to a Curio server at server:port and exchanges CurioMessage requests and
 * replies over it. The Socket is created unconnected; sendRequest connects it on first use, sets
 * the recipient, writes the message through CurioUtils and then reads one reply in getMessage into
 * two buffers kept for the connection's lifetime. The password and user-validation helpers each
 * build a message whose id is an RM_ constant, add named fields to its root Field and send it to
 * recipient 0. The status flag is shared with callers: CurioRequest clears it after a failed
 * exchange, and ConnectionManager then replaces the connection.
 */
package br.com.fenlevex.curio;

import br.com.fenlevex.curio.exception.CurioException;
import br.com.fenlevex.curio.utils.CurioUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 *
 * Esta classe tem como objetivo manter a conexão com o servidor Curio
 *
 */
public class Connection {

    /**
     * Default for both the connect timeout and the per-read socket timeout, in milliseconds (30000
     * ms = 30 s). It is public and non-final, so changing it affects connections created
     * afterwards through the two-argument constructor.
     */
    public static int __DEFAULT_TIMEOUT = 30000;
    public static String emSessionNotOpened = "Session is not opened.";
    public static String emSessionAlreadyOpened = "Session already opened.";
    public static String emUseCaseNotRunning = "Use case not running.";
    /**
     * Matches the header that sendMessage builds: "@!M " is 4 characters, followed by fields of
     * 10, 10, 5, 10 and 10 digits, so 4 + 45 = 49 bytes.
     */
    public static int MESSAGEHEADERSIZE = 49;
    /**
     * Size of the body buffer that is reused for every CurioUtils.receiveMessage call on this
     * connection.
     */
    public static int MAXSOCKETBUFFERSIZE = 2048;
    public static int RM_BASE = 100;
    public static int RM_USE_CASE_ABORT = 4;
    public static int RM_OPEN_SESSION = 5;
    public static int RM_VALIDATE_USER = 6;
    public static int RM_CHANGE_USER_PASSWORD = 8;
    public static int RM_RESET_PASSWORD = 9;
    public static int RM_CHANGE_PASSWORD_BYCODE = 10;
    public static int RM_EXE_USECASE = 11;
    public static int RM_EXE_USECASE_WITH_PARAM = 12;
    public static int AM_SYSTEMERROR = 1;
    public static int AM_ERROR = 2;

    private Socket socket;
    private byte[] _MessageHeaderBuffer = new byte[MESSAGEHEADERSIZE];
    private byte[] _MessageBodyBuffer = new byte[MAXSOCKETBUFFERSIZE];
    private String server;
    private String port;
    /**
     * Starts true in the constructor and is cleared by CurioRequest when a socket exchange throws.
     * getStatus unboxes it, so after setStatus(null) the next getStatus throws
     * NullPointerException.
     */
    private Boolean status;
    /**
     * timeout in ms
     */
    private int timeout;

    /**
     * Same "server:port" form that ConnectionManager uses as its map key.
     */
    public String getId() {
        return server + ':' + port;
    }

    public boolean getStatus() {
        return status;
    }

    public boolean setStatus(Boolean status) {
        return this.status = status;
    }

    protected Connection(String piServer, String piPort) {
        this(piServer, piPort, __DEFAULT_TIMEOUT);
    }

    /**
     * Only the Socket object is created here; no network connection is attempted until the first
     * sendRequest.
     */
    protected Connection(String piServer, String piPort, int piTimeout) {
        this.server = piServer;
        this.port = piPort;
        this.timeout = piTimeout;
        this.socket = new Socket();
        status = true;
    }

    public void close() throws IOException {
        socket.close();
    }

    /**
     * Connects lazily using the same timeout that getMessage applies to reads; the port is parsed
     * only when connecting, so a non-numeric port fails here with NumberFormatException. The
     * caller's message has its recipient overwritten before it is written, and the call blocks
     * until one reply is read from the same socket.
     */
    public CurioMessage sendRequest(CurioMessage piMessage, int piRecipient) throws IOException, CurioException {
        if (!socket.isConnected()) {
            socket.connect(new InetSocketAddress(this.server, Integer.parseInt(this.port)), getTimeout());
        }
        piMessage.setRecipient(piRecipient);
        CurioUtils.sendMessage(socket.getOutputStream(), piMessage);
        return getMessage();
    }

    /**
     * The reply is returned here, but the password and validation helpers below discard it, so for
     * them only thrown exceptions reach the caller.
     */
    public CurioMessage sendSecurityRequest(CurioMessage piMessage) throws IOException, CurioException {
        return sendRequest(piMessage, 0);
    }

    /**
     * Each read of the response waits at most the timeout before SocketTimeoutException.
     */
    private CurioMessage getMessage() throws IOException, CurioException {
        // Applied on every call, so a setTimeout change takes effect for the next reply on an
        // already-open socket.
        socket.setSoTimeout(getTimeout());
        return CurioUtils.receiveMessage(socket.getInputStream(), _MessageHeaderBuffer, _MessageBodyBuffer);
    }

    public void changePassword(String piSystemCode, String piReferenceCode, String piPassword, String piNewPassword) throws IOException, CurioException {
        CurioMessage lMessage = new CurioMessage(RM_CHANGE_USER_PASSWORD);
        lMessage.getRootField().addField("SYSTEM_CODE", piSystemCode);
        lMessage.getRootField().addField("REFERENCE_CODE", piReferenceCode);
        lMessage.getRootField().addField("PASSWORD", piPassword);
        lMessage.getRootField().addField("NEW_PASSWORD", piNewPassword);
        this.sendSecurityRequest(lMessage);
    }

    public void resetPassword(String piSystemCode, String piReferenceCode, String piEMail) throws IOException, CurioException {
        CurioMessage lMessage = new CurioMessage(RM_RESET_PASSWORD);
        lMessage.getRootField().addField("SYSTEM_CODE", piSystemCode);
        lMessage.getRootField().addField("REFERENCE_CODE", piReferenceCode);
        lMessage.getRootField().addField("EMAIL", piEMail);
        this.sendSecurityRequest(lMessage);
    }

    public void changePasswordByCode(String piSystemCode, String piReferenceCode, String piPasswordResetCode, String piNewPassword) throws IOException, CurioException {
        CurioMessage lMessage = new CurioMessage(RM_CHANGE_PASSWORD_BYCODE);
        lMessage.getRootField().addField("SYSTEM_CODE", piSystemCode);
        lMessage.getRootField().addField("REFERENCE_CODE", piReferenceCode);
        lMessage.getRootField().addField("PASSWORD_RESET_CODE", piPasswordResetCode);
        lMessage.getRootField().addField("NEW_PASSWORD", piNewPassword);
        this.sendSecurityRequest(lMessage);
    }

    public void validateUser(String piSystemCode, String piUserName, String piPassword) throws IOException, CurioException {
        CurioMessage lMessage = new CurioMessage(RM_VALIDATE_USER);
        lMessage.getRootField().addField("SYSTEM_CODE", piSystemCode);
        lMessage.getRootField().addField("LOGIN", piUserName);
        lMessage.getRootField().addField("PASSWORD", piPassword);
        this.sendSecurityRequest(lMessage);
    }

    /**
     * Frames the message itself rather than through CurioUtils. It neither connects the socket nor
     * waits for a reply, so the socket must already be connected (by sendRequest or setSocket);
     * otherwise getOutputStream throws SocketException.
     */
    public void sendMessage(CurioMessage piMessage, int piRecipient) throws IOException, CurioException {
        piMessage.setRecipient(piRecipient);
        byte[] lMessageBody = piMessage.serialize();
        // The size includes the 49-byte header: for example, a 100-byte body gives 149, written as
        // "0000000149". The second header field is always written as 0.
        int lSize = MESSAGEHEADERSIZE + lMessageBody.length;
        // Each %0Nd pads to N digits, which keeps the header at 49 ISO-8859-1 bytes as long as
        // each value fits its width (the id up to 99999, the others up to ten digits).
        byte[] lHeader = String.format("@!M %1$010d%2$010d%3$05d%4$010d%5$010d", lSize, 0, piMessage.getId(), piMessage.getRecipient(), piMessage.getSender()).getBytes("ISO-8859-1");
        socket.getOutputStream().write(lHeader);
        socket.getOutputStream().write(lMessageBody);
    }

    public Socket getSocket() {
        return socket;
    }

    /**
     * If the new socket is not yet connected, the next sendRequest connects it to server:port.
     */
    public void setSocket(Socket piSocket) {
        this.socket = piSocket;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String piServer) {
        this.server = piServer;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String piPort) {
        this.port = piPort;
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * Returns this so calls can be chained.
     */
    public Connection setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }



}
