/*
 * Checks a CurioMessage's field tree through serialize and unserialize. It then checks a whole
 * frame that CurioUtils.sendMessage writes into memory and CurioUtils.receiveMessage reads back.
 * Finally it checks which exception receiveMessage raises for each kind of error reply. signal
 * builds the sample tree that the first test uses, and roundTrip is the in-memory frame path that
 * the last two tests share.
 */
package br.com.fenlevex.curio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import br.com.fenlevex.curio.exception.CurioException;
import br.com.fenlevex.curio.exception.InternalServerErrorException;
import br.com.fenlevex.curio.exception.UCErrorException;
import br.com.fenlevex.curio.exception.UCImplNotFoundException;
import br.com.fenlevex.curio.exception.UCSessionNotFoundException;
import br.com.fenlevex.curio.exception.UCTransitionNotFoundException;
import br.com.fenlevex.curio.utils.CurioUtils;
import br.com.fenlevex.curio.xml.Field;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class CurioMessageTest {

	private static CurioMessage signal() {
		Field lCliente = new Field();
		lCliente.setName("CLIENTE");
		lCliente.addAttribute("tipo", "PF");
		lCliente.addField("NOME", "Maria da Silva");
		lCliente.addField("ENDERECO").addField("CIDADE", "Recife");
		// An empty APELIDO next to a null NASCIMENTO checks that the serialized form keeps "" and
		// null apart, because the first test expects "" and null back.
		lCliente.addField("APELIDO", "");
		lCliente.addField("NASCIMENTO", null);
		return new CurioMessage("SALVAR", lCliente);
	}

	private static CurioMessage roundTrip(CurioMessage piMessage) throws Exception {
		ByteArrayOutputStream lOut = new ByteArrayOutputStream();
		CurioUtils.sendMessage(lOut, piMessage);
		return CurioUtils.receiveMessage(new ByteArrayInputStream(lOut.toByteArray()));
	}

	@Test
	public void serializeThenUnserializeKeepsTheFieldTree() throws Exception {
		byte[] lBytes = signal().serialize();
		CurioMessage lCopy = new CurioMessage();
		// Starting at 0 with the array length as the end index covers the whole body, just as
		// receiveMessage passes its byte count.
		lCopy.unserialize(lBytes, 0, lBytes.length);

		Field lRoot = lCopy.getRootField();
		assertEquals("SYSMSG", lRoot.getName());
		assertEquals("SALVAR", lRoot.getAttributeData("SignalName"));
		Field lCliente = lRoot.getFirstChildFieldByName("CLIENTE");
		assertEquals("PF", lCliente.getAttributeData("tipo"));
		assertEquals("Maria da Silva", lCliente.getFirstChildFieldByName("NOME").getData());
		assertEquals("Recife", lCliente.getFirstChildFieldByName("ENDERECO").getFirstChildFieldByName("CIDADE").getData());
		assertEquals("", lCliente.getFirstChildFieldByName("APELIDO").getData());
		assertNull(lCliente.getFirstChildFieldByName("NASCIMENTO").getData());
		// Comparing the whole XML text catches any field or attribute that was lost, added or
		// reordered.
		assertEquals(signal().getRootField().GetFieldXMLString(), lRoot.GetFieldXMLString());
	}

	@Test
	public void aFrameWrittenBySendMessageIsReadBackByReceiveMessage() throws Exception {
		CurioMessage lMessage = signal();
		lMessage.setId(CurioMessage.AM_OK);
		lMessage.setRecipient(1234);
		lMessage.setSender(77);
		// a body larger than the 2048-byte buffer is read in chunks
		lMessage.getRootField().addField("OBS", new String(new char[3000]).replace('\0', 'x'));

		CurioMessage lCopy = roundTrip(lMessage);

		// Id, recipient and sender travel only in the header, zero-padded to 5, 10 and 10 digits,
		// so these checks cover the header parsing. For example, 1234 goes out as 0000001234.
		assertEquals(CurioMessage.AM_OK, lCopy.getId());
		assertEquals(1234, lCopy.getRecipient());
		assertEquals(77, lCopy.getSender());
		assertEquals(lMessage.getRootField().GetFieldXMLString(), lCopy.getRootField().GetFieldXMLString());
	}

	@Test
	public void errorRepliesAreRaisedByTheirText() throws Exception {
		// Within one id, only the text picks the exception. "Senha invalida" doesn't match the
		// "Caso de uso ... implementado" pattern, so it falls back to UCErrorException. "Falha
		// geral" matches neither system-error pattern, so it falls back to
		// InternalServerErrorException.
		assertRaises(Connection.AM_ERROR, "Senha invalida", UCErrorException.class);
		assertRaises(Connection.AM_ERROR, "Caso de uso CAD_X nao implementado", UCImplNotFoundException.class);
		assertRaises(Connection.AM_SYSTEMERROR, "Destinario 42 nao encontrado", UCSessionNotFoundException.class);
		assertRaises(Connection.AM_SYSTEMERROR, "The current state of CAD does not have a transition for X", UCTransitionNotFoundException.class);
		assertRaises(Connection.AM_SYSTEMERROR, "Falha geral", InternalServerErrorException.class);
	}

	private static void assertRaises(int piId, String piText, Class<? extends CurioException> piExpected) throws Exception {
		CurioMessage lReply = new CurioMessage(piId);
		lReply.getRootField().addField("MESSAGE", piText);
		try {
			roundTrip(lReply);
			// fail throws an AssertionError, which is not a CurioException, so it escapes the
			// catch and fails the test when no exception was raised.
			fail(piText);
		} catch (CurioException ex) {
			assertEquals(piExpected, ex.getClass());
			assertEquals(piText, ex.getMessage());
		}
	}

}
