/*
 * Checks where ConectorDMF sends log messages. Before any connection is set, they are printed to
 * standard output; once a connection is given, later messages go to it.
 */
package es.altenor.gestordmf.conexiones;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

public class ConectorDMFTest {

	@Test
	void losLogsVanALaSalidaHastaQueSeDaUnaConexion() {
		// The real System.out is kept and restored in finally, so later tests get the console back
		// even if a call here throws.
		PrintStream salida = System.out;
		ByteArrayOutputStream consola = new ByteArrayOutputStream();
		final List<String> recibidos = new ArrayList<String>();
		try {
			System.setOut(new PrintStream(consola, true));
			ConectorDMF.sendLog("uno");
			ConectorDMF.sendLog(new Exception("causa"), "dos");
			ConectorDMF.iniciarConexion(new IConexionDMF() {
				public void sendLog(Exception excepcion, String mensaje) {
					recibidos.add(mensaje + ":" + excepcion.getMessage());
				}

				public void sendLog(String mensaje) {
					recibidos.add(mensaje);
				}
			});
			// A null connection does not replace the one already set, so "tres" and "cuatro" still
			// reach the list.
			ConectorDMF.iniciarConexion(null);
			ConectorDMF.sendLog("tres");
			ConectorDMF.sendLog(new Exception("causa"), "cuatro");
		} finally {
			System.setOut(salida);
		}
		String n = System.lineSeparator();
		// Without a connection, each line is prefixed with "ConectorSinConexion". The exception
		// variant appends the exception's message after a space.
		assertEquals("ConectorSinConexion uno" + n + "ConectorSinConexion dos causa" + n, consola.toString());
		assertEquals(Arrays.asList("tres", "cuatro:causa"), recibidos);
	}
}
