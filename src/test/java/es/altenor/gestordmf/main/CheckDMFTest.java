/*
 * Checks the integer codes that CheckDMF.chequear returns for a folder, a single DMF, a damaged
 * DMF, a missing path and null. The DMF is built through GestorDMF, with a plain text file beside
 * it in the folder.
 */
package es.altenor.gestordmf.main;

import static org.junit.jupiter.api.Assertions.assertEquals;

import es.altenor.gestordmf.enums.TipoEscritura;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class CheckDMFTest {

	@TempDir
	File dir;

	@Test
	void chequearDaElCodigoDeCadaCaso() throws Exception {
		GestorDMF gestor = GestorDMF.getGestorDMF();
		String ruta = gestor.crearDMFvacio(new File(dir, "datos.dmf").getPath());
		gestor.iniciarEscritura(ruta);
		gestor.escribirDMF(TipoEscritura.Crear, "a.xml", "<a>uno</a>");
		gestor.escribirDMF(TipoEscritura.Crear, "b.xml", "<b>dos</b>");
		gestor.finalizarActividad();
		Files.write(new File(dir, "nota.txt").toPath(), "texto plano\n".getBytes(StandardCharsets.UTF_8));
		// The plain text file in the folder does not turn the folder's result into an error code.
		assertEquals(0, CheckDMF.chequear(dir.getPath()));
		assertEquals(0, CheckDMF.chequear(ruta));

		// Un indice que apunta a otros bytes, con el CRC y la fecha todavia validos
		File indice = new File(dir, "datos.dmfidx");
		String texto = new String(Files.readAllBytes(indice.toPath()), StandardCharsets.UTF_8);
		Files.write(indice.toPath(), texto.replace("0000001e@", "00000020@").getBytes(StandardCharsets.UTF_8));
		assertEquals(1, CheckDMF.chequear(ruta));
		// Once one DMF in the folder is damaged, checking the folder gives the same code as
		// checking that file.
		assertEquals(1, CheckDMF.chequear(dir.getPath()));

		// The test expects 3 for a path that does not exist and 2 for null.
		assertEquals(3, CheckDMF.chequear(new File(dir, "no-existe").getPath()));
		assertEquals(2, CheckDMF.chequear(null));
	}
}
