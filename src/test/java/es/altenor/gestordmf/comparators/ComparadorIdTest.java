/*
 * Checks that ComparadorId orders Documento entries by their id compared as text, ignoring
 * offsets.
 */
package es.altenor.gestordmf.comparators;

import static org.junit.jupiter.api.Assertions.assertEquals;

import es.altenor.gestordmf.estructuras.Documento;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

public class ComparadorIdTest {

	@Test
	void ordenaPorIdComoTexto() {
		List<Documento> documentos = new ArrayList<Documento>(Arrays.asList(
				new Documento("9", 0, 1), new Documento("b", 1, 1), new Documento("10", 2, 1), new Documento("a", 3, 1)));
		Collections.sort(documentos, new ComparadorId());
		List<String> ids = new ArrayList<String>();
		for (Documento documento : documentos) {
			ids.add(documento.getId());
		}
		// Character order puts "10" before "9" because '1' precedes '9', and digits come before
		// lowercase letters; the input offsets 0 to 3 play no part.
		assertEquals(Arrays.asList("10", "9", "a", "b"), ids);
	}
}
