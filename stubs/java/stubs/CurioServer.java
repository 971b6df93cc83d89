package stubs;

import br.com.fenlevex.curio.Connection;
import br.com.fenlevex.curio.CurioMessage;
import br.com.fenlevex.curio.utils.CurioUtils;
import br.com.fenlevex.curio.xml.Field;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in of the Curio use-case server, for the example and the tests; it is not the real server.
 * It listens on loopback, reads the frames that Connection writes, and answers each "@!R" frame
 * with a reply computed from the request, the users file and the use-case file. "@!M" frames are
 * applied and get no reply. Password reset codes are printed on its output in place of an e-mail.
 */
public class CurioServer implements Closeable {

	/** login to { password, e-mail } */
	private final Map<String, String[]> users = new ConcurrentHashMap<>();
	/** use case id to the signal names it accepts */
	private final Map<String, Set<String>> useCases = new ConcurrentHashMap<>();
	private final Set<Integer> sessions = ConcurrentHashMap.newKeySet();
	/** address of a running use case to its use case id */
	private final Map<Integer, String> running = new ConcurrentHashMap<>();
	private final Map<String, String> resetCodes = new ConcurrentHashMap<>();
	private final AtomicInteger lastAddress = new AtomicInteger(1000);
	private final SecureRandom random = new SecureRandom();
	private final PrintStream out;
	private final ServerSocket serverSocket;

	public CurioServer(int piPort, String piUsersFile, String piUseCasesFile, PrintStream piOut) throws IOException {
		for (String[] lLine : read(piUsersFile)) {
			users.put(lLine[0], new String[] { lLine[1], lLine[2] });
		}
		for (String[] lLine : read(piUseCasesFile)) {
			useCases.put(lLine[0], new HashSet<>(Arrays.asList(lLine[1].split(","))));
		}
		out = piOut;
		serverSocket = new ServerSocket(piPort, 50, InetAddress.getLoopbackAddress());
	}

	private static List<String[]> read(String piFile) throws IOException {
		List<String[]> lLines = new ArrayList<>();
		for (String lLine : Files.readAllLines(Paths.get(piFile), StandardCharsets.UTF_8)) {
			if (!lLine.trim().isEmpty() && !lLine.startsWith("#")) {
				lLines.add(lLine.trim().split(";"));
			}
		}
		return lLines;
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/**
	 * Accepts connections on a background thread.
	 */
	public CurioServer start() {
		Thread lThread = new Thread(this::accept, "curio-server");
		lThread.setDaemon(true);
		lThread.start();
		return this;
	}

	private void accept() {
		while (!serverSocket.isClosed()) {
			try {
				Socket lSocket = serverSocket.accept();
				Thread lThread = new Thread(() -> serve(lSocket), "curio-server-" + lSocket.getPort());
				lThread.setDaemon(true);
				lThread.start();
			} catch (IOException ex) {
				return;
			}
		}
	}

	/**
	 * Serves the frames of one socket, in order, until the client closes it.
	 */
	private void serve(Socket piSocket) {
		byte[] lHeader = new byte[Connection.MESSAGEHEADERSIZE];
		byte[] lBody = new byte[Connection.MAXSOCKETBUFFERSIZE];
		try (Socket lSocket = piSocket) {
			InputStream lIn = lSocket.getInputStream();
			while (true) {
				CurioMessage lRequest = CurioUtils.receiveMessage(lIn, lHeader, lBody);
				CurioMessage lReply = answer(lRequest);
				if (lHeader[2] == 'R') {
					lReply.setRecipient(lRequest.getSender());
					CurioUtils.sendMessage(lSocket.getOutputStream(), lReply);
				}
			}
		} catch (Exception ex) {
			// the client closed the socket
		}
	}

	private CurioMessage answer(CurioMessage piRequest) {
		Field lIn = piRequest.getRootField();
		int lId = piRequest.getId();
		int lTo = piRequest.getRecipient();
		String lLogin = lIn.hasField("LOGIN") ? data(lIn, "LOGIN") : data(lIn, "REFERENCE_CODE");
		String[] lUser = lLogin == null ? null : users.get(lLogin);
		if (lId == 0 && lIn.hasAttribute("SignalName")) {
			return signal(lTo, lIn);
		} else if (lId == Connection.RM_OPEN_SESSION || lId == Connection.RM_VALIDATE_USER) {
			if (lUser == null || !lUser[0].equals(data(lIn, "PASSWORD"))) {
				return reply(Connection.AM_ERROR, "Usuario ou senha invalidos");
			}
			if (lId == Connection.RM_VALIDATE_USER) {
				return reply(CurioMessage.AM_VALID_USER, null);
			}
			CurioMessage lReply = reply(CurioMessage.AM_SESSION_OPENED, null);
			int lAddress = lastAddress.incrementAndGet();
			sessions.add(lAddress);
			lReply.getRootField().addField("UCID", String.valueOf(lAddress));
			return lReply;
		} else if (lId == Connection.RM_EXE_USECASE || lId == Connection.RM_EXE_USECASE_WITH_PARAM) {
			if (lTo != 0 && !sessions.contains(lTo)) {
				return notFound(lTo);
			}
			String lCode = data(lIn, "USECASEID");
			if (lCode == null || !useCases.containsKey(lCode)) {
				return reply(Connection.AM_ERROR, "Caso de uso " + lCode + " nao implementado");
			}
			CurioMessage lReply = reply(CurioMessage.AM_USECASE_RUNNING, null);
			int lAddress = lastAddress.incrementAndGet();
			running.put(lAddress, lCode);
			lReply.getRootField().addField("UCID", String.valueOf(lAddress));
			if (lIn.hasField("OBJECTID")) {
				lReply.getRootField().addField("OBJECTID", data(lIn, "OBJECTID"));
			}
			return lReply;
		} else if (lId == Connection.RM_USE_CASE_ABORT) {
			if (running.remove(lTo) == null && !sessions.remove(lTo)) {
				return notFound(lTo);
			}
			return reply(CurioMessage.AM_OK, null);
		} else if (lId == Connection.RM_CHANGE_USER_PASSWORD) {
			if (lUser == null || !lUser[0].equals(data(lIn, "PASSWORD"))) {
				return reply(Connection.AM_ERROR, "Senha atual invalida");
			}
			lUser[0] = data(lIn, "NEW_PASSWORD");
			return reply(CurioMessage.AM_USER_PASSWORD_CHANGED, null);
		} else if (lId == Connection.RM_RESET_PASSWORD) {
			if (lUser == null || !lUser[1].equalsIgnoreCase(data(lIn, "EMAIL"))) {
				return reply(Connection.AM_ERROR, "Usuario ou e-mail invalidos");
			}
			String lCode = String.format("%06d", random.nextInt(1000000));
			resetCodes.put(lLogin, lCode);
			out.println("Reset code for " + lLogin + " <" + lUser[1] + ">: " + lCode);
			return reply(CurioMessage.AM_OK, null);
		} else if (lId == Connection.RM_CHANGE_PASSWORD_BYCODE) {
			String lCode = lLogin == null ? null : resetCodes.get(lLogin);
			if (lUser == null || lCode == null || !lCode.equals(data(lIn, "PASSWORD_RESET_CODE"))) {
				return reply(Connection.AM_ERROR, "Codigo de troca de senha invalido");
			}
			resetCodes.remove(lLogin);
			lUser[0] = data(lIn, "NEW_PASSWORD");
			return reply(CurioMessage.AM_USER_PASSWORD_CHANGED, null);
		}
		return reply(Connection.AM_SYSTEMERROR, "Mensagem " + lId + " nao suportada");
	}

	/**
	 * A signal accepted by the use case at piTo is answered with the fields that came in.
	 */
	private CurioMessage signal(int piTo, Field piIn) {
		String lCode = running.get(piTo);
		if (lCode == null) {
			return notFound(piTo);
		}
		String lSignal = piIn.getAttributeData("SignalName");
		if (!useCases.get(lCode).contains(lSignal)) {
			return reply(Connection.AM_SYSTEMERROR, "The current state of " + lCode + " does not have a transition for " + lSignal);
		}
		CurioMessage lReply = reply(CurioMessage.AM_OK, null);
		for (Iterator<Field> lFields = piIn.getChildFields(); lFields.hasNext();) {
			lReply.getRootField().addField(lFields.next());
		}
		return lReply;
	}

	private static CurioMessage notFound(int piTo) {
		return reply(Connection.AM_SYSTEMERROR, "Destinario " + piTo + " nao encontrado");
	}

	private static CurioMessage reply(int piId, String piErrorMessage) {
		CurioMessage lReply = new CurioMessage(piId);
		if (piErrorMessage != null) {
			lReply.getRootField().addField("MESSAGE", piErrorMessage);
		}
		return lReply;
	}

	private static String data(Field piField, String piName) {
		Field lField = piField.getFirstChildFieldByName(piName);
		return lField == null ? null : lField.getData();
	}

	@Override
	public void close() throws IOException {
		serverSocket.close();
	}

	/**
	 * Arguments: port [users file] [use-case file]; the files default to those in stubs/.
	 */
	public static void main(String[] args) throws IOException {
		CurioServer lServer = new CurioServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/users.txt",
				args.length > 2 ? args[2] : "stubs/usecases.txt", System.out);
		System.out.println("Curio server stand-in listening on " + lServer.serverSocket.getInetAddress().getHostAddress() + ":" + lServer.getPort());
		lServer.accept();
	}

}
