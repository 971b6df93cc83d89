package br.com.fenlevex.curio;

import br.com.fenlevex.curio.exception.CurioException;
import br.com.fenlevex.curio.exception.InternalServerErrorException;
import br.com.fenlevex.curio.exception.UCErrorException;
import br.com.fenlevex.curio.exception.UCImplNotFoundException;
import br.com.fenlevex.curio.exception.UCSessionNotFoundException;
import br.com.fenlevex.curio.exception.UCTransitionNotFoundException;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 *
 * Esta classe tem como objetivo manter a conexão com o servidor Curio
 *
 */
public class Connection {

    /**
     * Used both as the connect timeout and as the read timeout for each response, in milliseconds
     * (30000 ms = 30 s).
     */
    public static int __DEFAULT_TIMEOUT = 30000;
    public static String emSessionNotOpened = "Session is not opened.";
    public static String emSessionAlreadyOpened = "Session already opened.";
    public static String emUseCaseNotRunning = "Use case not running.";
    /**
     * A header is "@!R " or "@!M " followed by five zero-padded numbers: 4 + 10 + 10 + 5 + 10 + 10
     * = 49 bytes.
     */
    public static int MESSAGEHEADERSIZE = 49;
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
    /**
     * Both receive buffers are reused by every call to getMessage, so one instance must not read
     * two responses at the same time.
     */
    private byte[] _MessageHeaderBuffer = new byte[MESSAGEHEADERSIZE];
    private byte[] _MessageBodyBuffer = new byte[MAXSOCKETBUFFERSIZE];
    private String server;
    private String port;
    private Boolean status;
    /**
     * timeout in ms
     */
    private int timeout;

    public String getId() {
        return server + ':' + port;
    }

    public boolean getStatus() {
        return status;
    }

    /**
     * Returns the value just stored. A false status makes ConnectionManager.getConnection(server,
     * port) hand out a new Connection for the same address.
     */
    public boolean setStatus(Boolean status) {
        return this.status = status;
    }

    protected Connection(String piServer, String piPort) {
        this(piServer, piPort, __DEFAULT_TIMEOUT);
    }

    /**
     * The socket is created unconnected here. It connects on the first sendRequest.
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
     * Writes one request and blocks until the matching response arrives. An error reply from the
     * server is raised as an exception instead of being returned.
     */
    public CurioMessage sendRequest(CurioMessage piMessage, int piRecipient) throws IOException, CurioException {
        // Connects lazily, with the configured timeout as the connect timeout.
        if (!socket.isConnected()) {
            socket.connect(new InetSocketAddress(this.server, Integer.parseInt(this.port)), getTimeout());
        }
        piMessage.setRecipient(piRecipient);
        byte[] lMessageBody = piMessage.serialize();
        // The size field counts the header too. A 100-byte body gives 149.
        int lSize = 49 + lMessageBody.length;
        // Fixed-width fields at offsets 4-14 (size), 14-24 (zero), 24-29 (id), 29-39 (recipient)
        // and 39-49 (sender). getMessage parses replies with the same offsets. ISO-8859-1 keeps
        // one byte per character, so the header is 49 bytes only while each value fits its width.
        byte[] lHeader = String.format("@!R %1$010d%2$010d%3$05d%4$010d%5$010d", lSize, 0, piMessage.getId(), piMessage.getRecipient(), piMessage.getSender()).getBytes(StandardCharsets.ISO_8859_1);
        socket.getOutputStream().write(lHeader);
        socket.getOutputStream().write(lMessageBody);
        return getMessage();
    }

    /**
     * Security requests are always addressed to recipient 0.
     */
    public CurioMessage sendSecurityRequest(CurioMessage piMessage) throws IOException, CurioException {
        return sendRequest(piMessage, 0);
    }

    private CurioMessage getMessage() throws IOException, CurioException {
        int lTotalReceivedbytes = 0, lReceivedbytes;

        // A single read may return fewer bytes than asked, so reading repeats until all 49 header
        // bytes are in. Each read waits at most the timeout before SocketTimeoutException.
        do {
            socket.setSoTimeout(getTimeout());
            lReceivedbytes = socket.getInputStream().read(_MessageHeaderBuffer, lTotalReceivedbytes, MESSAGEHEADERSIZE - lTotalReceivedbytes);
            lTotalReceivedbytes += lReceivedbytes;
        } while (lTotalReceivedbytes < MESSAGEHEADERSIZE);
        String lMessageHeader = new String(_MessageHeaderBuffer, StandardCharsets.ISO_8859_1);
        CurioMessage lMessage = new CurioMessage();
        lMessage.setId(Integer.parseInt(lMessageHeader.substring(24, 29).trim()));
        lMessage.setRecipient(Integer.parseInt(lMessageHeader.substring(29, 39).trim()));
        lMessage.setSender(Integer.parseInt(lMessageHeader.substring(39, 49).trim()));
        // Removes the header from the advertised size. A size field of 149 leaves a 100-byte body,
        // and 49 or less means no body.
        int lMessageSize = Integer.parseInt(lMessageHeader.substring(4, 14).trim()) - MESSAGEHEADERSIZE;
        if (lMessageSize > 0) {
            byte[] lMessageBodyBuffer;
            lTotalReceivedbytes = 0;
            // Bodies larger than the 2048-byte buffer are read in chunks through it and collected.
            // Smaller ones are read straight into the reused buffer.
            if (lMessageSize > _MessageBodyBuffer.length) {
                ByteArrayOutputStream lBody = new ByteArrayOutputStream(_MessageBodyBuffer.length);
                do {
                    lReceivedbytes = socket.getInputStream().read(_MessageBodyBuffer, 0, Math.min(lMessageSize - lTotalReceivedbytes, _MessageBodyBuffer.length));
                    if (lReceivedbytes < 0) {
                        throw new EOFException();
                    }
                    lBody.write(_MessageBodyBuffer, 0, lReceivedbytes);
                    lTotalReceivedbytes += lReceivedbytes;
                } while (lTotalReceivedbytes < lMessageSize);
                lMessageBodyBuffer = lBody.toByteArray();
            } else {
                lMessageBodyBuffer = _MessageBodyBuffer;
                do {
                    lReceivedbytes = socket.getInputStream().read(lMessageBodyBuffer, lTotalReceivedbytes, Math.min(lMessageSize - lTotalReceivedbytes, lMessageBodyBuffer.length));
                    if (lReceivedbytes < 0) {
                        throw new EOFException();
                    }
                    lTotalReceivedbytes += lReceivedbytes;
                } while (lTotalReceivedbytes < lMessageSize);
            }

            // The byte count is passed as the exclusive end index.
            lMessage.unserialize(lMessageBodyBuffer, 0, lTotalReceivedbytes);
        }

        // Error replies become exceptions, chosen by matching the server's message text. Changing
        // those texts on the server changes which exception is thrown.
        if (lMessage.getId() == AM_ERROR) {
            String lErrorStr = lMessage.getRootField().getFirstChildFieldByName("MESSAGE").toString();
            if (lErrorStr.matches(".*Caso de uso.*implementado.*")) {
                throw new UCImplNotFoundException(lMessage.getRootField().getFirstChildFieldByName("MESSAGE").toString());
            }
            throw new UCErrorException(lErrorStr, lMessage.getRootField());
        } else if (lMessage.getId() == AM_SYSTEMERROR) {
            String lErrorStr = lMessage.getRootField().getFirstChildFieldByName("MESSAGE").toString();
            if (lErrorStr.matches(".*Destinario.*")) {
                throw new UCSessionNotFoundException(lMessage.getRootField().getFirstChildFieldByName("MESSAGE").toString());
            } else if (lErrorStr.matches(".*The current state.*does not have.*")) {
                throw new UCTransitionNotFoundException(lMessage.getRootField().getFirstChildFieldByName("MESSAGE").toString());
            } else {
                throw new InternalServerErrorException(lErrorStr);
            }
        }

        return lMessage;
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
     * Uses the "@!M" marker, does not connect, and does not wait for a reply. The socket must
     * already be connected.
     */
    public void sendMessage(CurioMessage piMessage, int piRecipient) throws IOException, CurioException {
        piMessage.setRecipient(piRecipient);
        byte[] lMessageBody = piMessage.serialize();
        int lSize = 49 + lMessageBody.length;
        byte[] lHeader = String.format("@!M %1$010d%2$010d%3$05d%4$010d%5$010d", lSize, 0, piMessage.getId(), piMessage.getRecipient(), piMessage.getSender()).getBytes("ISO-8859-1");
        socket.getOutputStream().write(lHeader);
        socket.getOutputStream().write(lMessageBody);
    }

    public Socket getSocket() {
        return socket;
    }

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

    public Connection setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }



}
