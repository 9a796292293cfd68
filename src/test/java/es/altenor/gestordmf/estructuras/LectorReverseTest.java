/*
 * Checks that LectorReverse returns a file's bytes line by line from the last line to the first,
 * each line keeping its newline, with -1 at the end, and that close releases the file.
 */
package es.altenor.gestordmf.estructuras;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class LectorReverseTest {

	@TempDir
	File dir;

	@Test
	void daLasLineasDeLaUltimaALaPrimera() throws Exception {
		File fichero = new File(dir, "lineas.txt");
		Files.write(fichero.toPath(), "uno\ndos\ntres\n".getBytes(StandardCharsets.UTF_8));
		LectorReverse lector = new LectorReverse(fichero, null);
		ByteArrayOutputStream leido = new ByteArrayOutputStream();
		int c;
		while ((c = lector.read()) != -1) {
			leido.write(c);
		}
		lector.close();
		assertEquals("tres\ndos\nuno\n", leido.toString("UTF-8"));
		// The test reaches accesorAleatorio because it shares the package; a closed channel shows
		// that close reached the underlying random access file.
		assertFalse(lector.accesorAleatorio.getChannel().isOpen());
	}
}
