/*
 * Runs the library's jobs end to end through CurioFactory against one CurioServer on a
 * system-chosen loopback port and one CurioProxy. Both are started once for the class and shared
 * by every test. The server keeps sessions, running use cases, passwords and reset codes between
 * tests, so addresses keep growing and password changes last until the class ends. Error cases
 * check both the exception type and the exact server text, since receiveMessage picks the
 * exception from that text.
 */
package br.com.fenlevex.curio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.fenlevex.curio.exception.UCErrorException;
import br.com.fenlevex.curio.exception.UCImplNotFoundException;
import br.com.fenlevex.curio.exception.UCSessionNotFoundException;
import br.com.fenlevex.curio.exception.UCTransitionNotFoundException;
import br.com.fenlevex.curio.xml.Field;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.CurioProxy;
import stubs.CurioServer;

/**
 * The jobs of the library, run through CurioFactory against the server and proxy stand-ins.
 */
public class ServiceTest {

	private static final ByteArrayOutputStream serverOutput = new ByteArrayOutputStream();
	private static CurioServer server;
	private static CurioProxy proxy;
	private static Service service;

	@BeforeClass
	public static void startStandIns() throws IOException {
		// Port 0 lets the system pick a free port, which getPort reads back later. The server's
		// output goes into serverOutput so that the password test can find the reset code there.
		server = new CurioServer(0, "stubs/users.txt", "stubs/usecases.txt", new PrintStream(serverOutput, true)).start();
		proxy = new CurioProxy(0);
		service = CurioFactory.createCurioService("test", config(null));
	}

	@AfterClass
	public static void stopStandIns() throws IOException {
		proxy.close();
		server.close();
	}

	private static CurioConfig config(String piHttpProxy) {
		return new CurioConfig("127.0.0.1", String.valueOf(server.getPort()), "DEMO", piHttpProxy, "", "5000");
	}

	private static Field cliente(String piNome) {
		Field lCliente = new Field();
		lCliente.setName("CLIENTE");
		lCliente.addAttribute("tipo", "PF");
		lCliente.addField("NOME", piNome);
		return lCliente;
	}

	/**
	 * The stand-in answers an accepted signal with the fields that came in.
	 */
	private static void assertEcho(String piNome, CurioMessage piReply) {
		// CurioServer answers an accepted signal by copying every child of the request root into
		// the reply, so the CLIENTE built here must come back with identical XML.
		assertEquals(CurioMessage.AM_OK, piReply.getId());
		assertEquals(cliente(piNome).GetFieldXMLString(), piReply.getRootField().getFirstChildFieldByName("CLIENTE").GetFieldXMLString());
	}

	private static void assertRunning(UseCase piUseCase) throws Exception {
		assertEcho("Ana", piUseCase.sendRequest("CONSULTAR", cliente("Ana")));
	}

	@Test
	public void loginOpensASession() throws Exception {
		Session lSession = service.openSession("maria", "segredo");
		Session lRxSession = service.rxOpenSession("maria", "segredo").blockingFirst();

		assertTrue(lSession.getAddress() > 0);
		// The server hands out addresses by incrementing one counter that starts at 1000, so the
		// second session gets a larger address than the first.
		assertTrue(lRxSession.getAddress() > lSession.getAddress());
		assertRunning(lSession.openUseCase("CAD_CLIENTE", "Clientes"));
	}

	@Test
	public void anAnonymousSessionOpensUseCases() throws Exception {
		Session lSession = service.openSession();

		// Address 0 works because the server checks the session of a use-case request only when
		// its recipient is non-zero.
		assertEquals(Integer.valueOf(0), lSession.getAddress());
		assertRunning(lSession.openUseCase("CAD_CLIENTE", "Clientes"));
	}

	@Test
	public void useCasesOpenFromTheServiceAndFromASession() throws Exception {
		Session lSession = service.openSession("maria", "segredo");

		// Each overload with a third argument and each Rx form must give a running use case.
		// blockingFirst waits for the first value that the Rx call emits.
		assertRunning(service.openUseCase("CAD_CLIENTE", "Clientes"));
		assertRunning(service.openUseCase("CAD_CLIENTE", "Clientes", "42"));
		assertRunning(service.rxOpenUseCase("CAD_CLIENTE", "Clientes").blockingFirst());
		assertRunning(service.rxOpenUseCase("CAD_CLIENTE", "Clientes", "42").blockingFirst());
		assertRunning(lSession.openUseCase("CAD_CLIENTE", "Clientes", "42"));
		assertRunning(lSession.rxOpenUseCase("CAD_CLIENTE", "Clientes").blockingFirst());
		assertRunning(lSession.rxOpenUseCase("CAD_CLIENTE", "Clientes", "42").blockingFirst());
	}

	@Test
	public void signalsGetTheFieldsSentBack() throws Exception {
		UseCase lUseCase = service.openSession("maria", "segredo").openUseCase("CAD_CLIENTE", "Clientes");

		assertEcho("Maria", lUseCase.sendRequest("SALVAR", cliente("Maria")));
		assertEcho("Rx", lUseCase.rxSendRequest("SALVAR", cliente("Rx")).blockingFirst());
		// With newRequest the caller adds the fields to the message root itself and then sends.
		// Afterwards getResponse holds the reply.
		CurioRequest lRequest = lUseCase.newRequest("SALVAR");
		lRequest.getMessage().getRootField().addField(cliente("Novo"));
		lRequest.send();
		assertEcho("Novo", lRequest.getResponse());
	}

	@Test
	public void abortAndCloseSyncEndTheUseCase() throws Exception {
		Session lSession = service.openSession("maria", "segredo");
		UseCase lAborted = lSession.openUseCase("CAD_CLIENTE", "Clientes");
		UseCase lClosed = service.openUseCase("CAD_CLIENTE", "Clientes");

		lAborted.abort();
		lClosed.closeSync();

		// Once a use case has ended, the server no longer knows its address. A signal to it
		// therefore gets the "Destinario ... nao encontrado" system error, which is raised as
		// UCSessionNotFoundException.
		assertSessionNotFound(lAborted);
		assertSessionNotFound(lClosed);
	}

	private static void assertSessionNotFound(UseCase piUseCase) throws Exception {
		try {
			piUseCase.sendRequest("SALVAR", cliente("Fim"));
			fail();
		} catch (UCSessionNotFoundException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().startsWith("Destinario "));
		}
	}

	@Test
	public void finishEndsTheSessionAndClosesItsConnection() throws Exception {
		Session lSession = service.openSession("maria", "segredo");

		lSession.finish();

		assertTrue(((UseCaseImpl) lSession).getConnection().getSocket().isClosed());
		try {
			// An abort sent straight to the session address shows that finish already removed the
			// session on the server. The server removes an address only once and answers a second
			// removal with the not-found text.
			ConnectionManager.getInstance().getConnection("127.0.0.1", String.valueOf(server.getPort()))
					.sendRequest(new CurioMessage(Connection.RM_USE_CASE_ABORT), lSession.getAddress());
			fail();
		} catch (UCSessionNotFoundException ex) {
			assertEquals("Destinario " + lSession.getAddress() + " nao encontrado", ex.getMessage());
		}
	}

	@Test
	public void securityRequestsCheckAndChangePasswords() throws Exception {
		Connection lConnection = ConnectionManager.getInstance().getConnection("127.0.0.1", String.valueOf(server.getPort()));

		lConnection.validateUser("DEMO", "maria", "segredo");
		assertUCError(() -> lConnection.validateUser("DEMO", "maria", "errada"));

		lConnection.changePassword("DEMO", "joao", "joao123", "nova");
		lConnection.validateUser("DEMO", "joao", "nova");
		// After the change, joao123 is no longer joao's password, so a second change from it is
		// refused.
		assertUCError(() -> lConnection.changePassword("DEMO", "joao", "joao123", "outra"));

		assertUCError(() -> lConnection.resetPassword("DEMO", "ana", "outra@example.com"));
		lConnection.resetPassword("DEMO", "ana", "ana@example.com");
		// The server prints each reset code as six zero-padded digits after the login and e-mail,
		// and this pattern captures those digits.
		Matcher lCode = Pattern.compile("ana <ana@example.com>: (\\d+)").matcher(serverOutput.toString());
		assertTrue(lCode.find());
		// Prefixing x makes the code wrong, so this change fails. The server keeps the stored
		// code, which lets the correct attempt that follows succeed.
		assertUCError(() -> lConnection.changePasswordByCode("DEMO", "ana", "x" + lCode.group(1), "trocada"));
		lConnection.changePasswordByCode("DEMO", "ana", lCode.group(1), "trocada");
		lConnection.validateUser("DEMO", "ana", "trocada");
	}

	/**
	 * Lets the lambdas below throw checked exceptions, which Runnable can't.
	 */
	private interface Call {
		void run() throws Exception;
	}

	private static void assertUCError(Call piCall) throws Exception {
		try {
			piCall.run();
			// fail throws an AssertionError, which the UCErrorException catch doesn't take, so a
			// call that succeeds fails the test.
			fail();
		} catch (UCErrorException ex) {
			assertEquals(ex.getMessage(), ex.getErrorMessages().getFirstChildFieldByName("MESSAGE").getData());
		}
	}

	@Test
	public void aJobRunsThroughTheHttpProxy() throws Exception {
		Service lService = CurioFactory.createCurioService("proxy", config("http://127.0.0.1:" + proxy.getPort() + "/"));
		Session lSession = lService.openSession("maria", "segredo");
		UseCase lUseCase = lSession.openUseCase("CAD_CLIENTE", "Clientes");

		// CurioProxy relays each POST body to the server named in its headers and returns the
		// reply frame. Both the echo and the error for INCLUIR, a signal CAD_CLIENTE doesn't
		// accept, therefore arrive as they would without the proxy.
		assertEcho("Proxy", lUseCase.sendRequest("SALVAR", cliente("Proxy")));
		try {
			lUseCase.sendRequest("INCLUIR", cliente("Proxy"));
			fail();
		} catch (UCTransitionNotFoundException ex) {
			assertEquals("The current state of CAD_CLIENTE does not have a transition for INCLUIR", ex.getMessage());
		}
		lSession.finish();
	}

	@Test
	public void serverErrorsAreRaised() throws Exception {
		try {
			// A wrong password gets AM_ERROR with text that doesn't match the not-implemented
			// pattern. It is raised as UCErrorException, whose request holds the reply.
			service.openSession("maria", "errada");
			fail();
		} catch (UCErrorException ex) {
			assertEquals("Usuario ou senha invalidos", ex.getMessage());
			assertEquals(ex.getMessage(), ex.getRequest().getResponse().getRootField().getFirstChildFieldByName("MESSAGE").getData());
		}
		try {
			service.openUseCase("NAO_EXISTE", "Nada");
			fail();
		} catch (UCImplNotFoundException ex) {
			assertEquals("Caso de uso NAO_EXISTE nao implementado", ex.getMessage());
		}
		// PEDIDO opens, but SALVAR is not among the signals the use-case file lists for it, so the
		// signal fails as a missing transition.
		UseCase lUseCase = service.openUseCase("PEDIDO", "Pedidos");
		try {
			lUseCase.sendRequest("SALVAR", cliente("Maria"));
			fail();
		} catch (UCTransitionNotFoundException ex) {
			assertEquals("The current state of PEDIDO does not have a transition for SALVAR", ex.getMessage());
		}
	}

	@Test
	public void aProxyInFrontOfNoServerFailsTheRequest() throws Exception {
		int lClosedPort;
		// Binding port 0 and closing the socket at once gives a port that was just free and now
		// has no listener. The proxy then can't reach a server and answers 502.
		try (ServerSocket lSocket = new ServerSocket(0)) {
			lClosedPort = lSocket.getLocalPort();
		}
		CurioConfig lConfig = new CurioConfig("127.0.0.1", String.valueOf(lClosedPort), "DEMO", "http://127.0.0.1:" + proxy.getPort() + "/");
		CurioRequest lRequest = CurioFactory.createCurioService("proxy", lConfig).openSession().newRequest("SALVAR");
		try {
			lRequest.send();
			fail();
		} catch (IOException ex) {
			// The failed send still leaves a response: a system-error message whose MESSAGE text
			// equals the IOException's message.
			assertEquals(CurioMessage.IM_SYSTEMERROR, lRequest.getResponse().getId());
			assertEquals(ex.getMessage(), lRequest.getResponse().getRootField().getFirstChildFieldByName("MESSAGE").getData());
		}
	}

}
