package br.com.fenlevex.curio.utils;

import br.com.fenlevex.curio.Connection;
import br.com.fenlevex.curio.CurioMessage;
import br.com.fenlevex.curio.exception.CurioException;
import br.com.fenlevex.curio.exception.InternalServerErrorException;
import br.com.fenlevex.curio.exception.UCErrorException;
import br.com.fenlevex.curio.exception.UCImplNotFoundException;
import br.com.fenlevex.curio.exception.UCSessionNotFoundException;
import br.com.fenlevex.curio.exception.UCTransitionNotFoundException;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes and reads the frames of the Curio protocol on any stream: the socket of a Connection or
 * the body of an HTTP proxy request.
 */
public final class CurioUtils {

    /**
     * Writes one request frame: the 49-byte "@!R" header, then the serialized message.
     */
    public static void sendMessage(OutputStream piOutput, CurioMessage piMessage) throws IOException {
        byte[] lMessageBody = piMessage.serialize();
        // The size field counts the header too. A 100-byte body gives 149.
        int lSize = Connection.MESSAGEHEADERSIZE + lMessageBody.length;
        // Fixed-width fields at offsets 4-14 (size), 14-24 (zero), 24-29 (id), 29-39 (recipient)
        // and 39-49 (sender). receiveMessage parses replies with the same offsets. ISO-8859-1 keeps
        // one byte per character, so the header is 49 bytes only while each value fits its width.
        byte[] lHeader = String.format("@!R %1$010d%2$010d%3$05d%4$010d%5$010d", lSize, 0, piMessage.getId(), piMessage.getRecipient(), piMessage.getSender()).getBytes(StandardCharsets.ISO_8859_1);
        piOutput.write(lHeader);
        piOutput.write(lMessageBody);
    }

    /**
     * Reads one frame. An error reply from the server is raised as an exception instead of being
     * returned.
     */
    public static CurioMessage receiveMessage(InputStream piInput) throws IOException, CurioException {
        return receiveMessage(piInput, new byte[Connection.MESSAGEHEADERSIZE], new byte[Connection.MAXSOCKETBUFFERSIZE]);
    }

    /**
     * Reads one frame through the given buffers, which are left holding its header and, for bodies
     * that fit, its body.
     */
    public static CurioMessage receiveMessage(InputStream piInput, byte[] piHeaderBuffer, byte[] piBodyBuffer) throws IOException, CurioException {
        int lTotalReceivedbytes = 0, lReceivedbytes;

        // A single read may return fewer bytes than asked, so reading repeats until all 49 header
        // bytes are in.
        do {
            lReceivedbytes = piInput.read(piHeaderBuffer, lTotalReceivedbytes, Connection.MESSAGEHEADERSIZE - lTotalReceivedbytes);
            lTotalReceivedbytes += lReceivedbytes;
        } while (lTotalReceivedbytes < Connection.MESSAGEHEADERSIZE);
        String lMessageHeader = new String(piHeaderBuffer, 0, Connection.MESSAGEHEADERSIZE, StandardCharsets.ISO_8859_1);
        CurioMessage lMessage = new CurioMessage();
        lMessage.setId(Integer.parseInt(lMessageHeader.substring(24, 29).trim()));
        lMessage.setRecipient(Integer.parseInt(lMessageHeader.substring(29, 39).trim()));
        lMessage.setSender(Integer.parseInt(lMessageHeader.substring(39, 49).trim()));
        // Removes the header from the advertised size. A size field of 149 leaves a 100-byte body,
        // and 49 or less means no body.
        int lMessageSize = Integer.parseInt(lMessageHeader.substring(4, 14).trim()) - Connection.MESSAGEHEADERSIZE;
        if (lMessageSize > 0) {
            byte[] lMessageBodyBuffer;
            lTotalReceivedbytes = 0;
            // Bodies larger than the body buffer are read in chunks through it and collected.
            // Smaller ones are read straight into the buffer.
            if (lMessageSize > piBodyBuffer.length) {
                ByteArrayOutputStream lBody = new ByteArrayOutputStream(piBodyBuffer.length);
                do {
                    lReceivedbytes = piInput.read(piBodyBuffer, 0, Math.min(lMessageSize - lTotalReceivedbytes, piBodyBuffer.length));
                    if (lReceivedbytes < 0) {
                        throw new EOFException();
                    }
                    lBody.write(piBodyBuffer, 0, lReceivedbytes);
                    lTotalReceivedbytes += lReceivedbytes;
                } while (lTotalReceivedbytes < lMessageSize);
                lMessageBodyBuffer = lBody.toByteArray();
            } else {
                lMessageBodyBuffer = piBodyBuffer;
                do {
                    lReceivedbytes = piInput.read(lMessageBodyBuffer, lTotalReceivedbytes, Math.min(lMessageSize - lTotalReceivedbytes, lMessageBodyBuffer.length));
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
        if (lMessage.getId() == Connection.AM_ERROR) {
            String lErrorStr = lMessage.getRootField().getFirstChildFieldByName("MESSAGE").toString();
            if (lErrorStr.matches(".*Caso de uso.*implementado.*")) {
                throw new UCImplNotFoundException(lErrorStr);
            }
            throw new UCErrorException(lErrorStr, lMessage.getRootField());
        } else if (lMessage.getId() == Connection.AM_SYSTEMERROR) {
            String lErrorStr = lMessage.getRootField().getFirstChildFieldByName("MESSAGE").toString();
            if (lErrorStr.matches(".*Destinario.*")) {
                throw new UCSessionNotFoundException(lErrorStr);
            } else if (lErrorStr.matches(".*The current state.*does not have.*")) {
                throw new UCTransitionNotFoundException(lErrorStr);
            } else {
                throw new InternalServerErrorException(lErrorStr);
            }
        }

        return lMessage;
    }

    private CurioUtils() {
    }
}
