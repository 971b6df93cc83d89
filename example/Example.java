/*
 * Runs one Curio job from the command line. It logs in, opens the CAD_CLIENTE use case, sends it a
 * SALVAR signal carrying a CLIENTE field, prints the XML of the reply and finishes the session.
 */
import br.com.fenlevex.curio.CurioConfig;
import br.com.fenlevex.curio.CurioFactory;
import br.com.fenlevex.curio.CurioMessage;
import br.com.fenlevex.curio.Service;
import br.com.fenlevex.curio.Session;
import br.com.fenlevex.curio.UseCase;
import br.com.fenlevex.curio.xml.Field;

/**
 * Logs in, opens a use case, sends it one signal and prints the reply.
 * Arguments: host port systemCode [httpProxyUrl].
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// With only three arguments the proxy URL is null, which is the same config ServiceTest
		// uses for its service without a proxy.
		CurioConfig lConfig = new CurioConfig(args[0], args[1], args[2], args.length > 3 ? args[3] : null);
		Service lService = CurioFactory.createCurioService("example", lConfig);

		Session lSession = lService.openSession("maria", "segredo");
		UseCase lUseCase = lSession.openUseCase("CAD_CLIENTE", "Cadastro de clientes");

		Field lCliente = new Field();
		lCliente.setName("CLIENTE");
		lCliente.addAttribute("tipo", "PF");
		lCliente.addField("NOME", "Maria da Silva");
		CurioMessage lReply = lUseCase.sendRequest("SALVAR", lCliente);
		System.out.print(lReply.getRootField().GetFieldXMLString());

		lSession.finish();
	}

}
