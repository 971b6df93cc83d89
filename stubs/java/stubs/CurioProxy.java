package stubs;

import br.com.fenlevex.curio.Connection;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in of the HTTP proxy in front of the Curio server, for the example and the tests; it is
 * not the real proxy. It takes the POST that CurioRequestImpl sends, relays its body, one frame, to
 * the server named by the cxServer and cxPort headers, and answers with the reply frame. A server
 * that can't be reached is answered with 502 Bad Gateway.
 */
public class CurioProxy implements Closeable {

	private final HttpServer server;

	public CurioProxy(int piPort) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), piPort), 0);
		server.createContext("/", this::relay);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void relay(HttpExchange piExchange) throws IOException {
		ByteArrayOutputStream lReply = new ByteArrayOutputStream();
		int lStatus = 200;
		try (Socket lSocket = new Socket(piExchange.getRequestHeaders().getFirst("cxServer"),
				Integer.parseInt(piExchange.getRequestHeaders().getFirst("cxPort")))) {
			copy(piExchange.getRequestBody(), lSocket.getOutputStream(), Integer.MAX_VALUE);
			DataInputStream lIn = new DataInputStream(lSocket.getInputStream());
			byte[] lHeader = new byte[Connection.MESSAGEHEADERSIZE];
			lIn.readFully(lHeader);
			lReply.write(lHeader);
			int lSize = Integer.parseInt(new String(lHeader, 4, 10, StandardCharsets.ISO_8859_1).trim());
			copy(lIn, lReply, lSize - lHeader.length);
		} catch (IOException | RuntimeException ex) {
			lStatus = 502;
			lReply.reset();
			lReply.write(("Curio server not reached: " + ex).getBytes(StandardCharsets.UTF_8));
		}
		piExchange.sendResponseHeaders(lStatus, lReply.size());
		try (OutputStream lBody = piExchange.getResponseBody()) {
			lReply.writeTo(lBody);
		}
	}

	/**
	 * Copies piCount bytes, or up to the end of piIn.
	 */
	private static void copy(InputStream piIn, OutputStream piOut, int piCount) throws IOException {
		byte[] lBuffer = new byte[Connection.MAXSOCKETBUFFERSIZE];
		int lRead;
		while (piCount > 0 && (lRead = piIn.read(lBuffer, 0, Math.min(piCount, lBuffer.length))) > 0) {
			piOut.write(lBuffer, 0, lRead);
			piCount -= lRead;
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}

	/**
	 * Argument: the port to listen on.
	 */
	public static void main(String[] args) throws IOException {
		CurioProxy lProxy = new CurioProxy(Integer.parseInt(args[0]));
		System.out.println("Curio HTTP proxy stand-in listening on http://127.0.0.1:" + lProxy.getPort() + "/");
	}

}
