/*
 * Exercises GestorDMF end to end on files in a temporary folder. It covers empty DMFs in both
 * formats, Crear, Sustituir and Eliminar writes, reading back, integrity checks, and the external
 * .dmfidx index being reused or rebuilt. Each session follows the order iniciarLectura or
 * iniciarEscritura, then the operations, then finalizarActividad, wrapped by the crear, escribir
 * and leer helpers. Logs are captured through a ConectorDMF connection registered once.
 */
package es.altenor.gestordmf.main;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.altenor.gestordmf.conexiones.ConectorDMF;
import es.altenor.gestordmf.conexiones.IConexionDMF;
import es.altenor.gestordmf.enums.TipoEscritura;
import es.altenor.gestordmf.main.GestorDMF.VersionDMF;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class GestorDMFTest {

	/**
	 * The field is static so the connection built in the static conectar method can append to it.
	 * restaurar clears it, so log assertions see only the current test's messages.
	 */
	private static final List<String> logs = new ArrayList<String>();
	private final GestorDMF gestor = GestorDMF.getGestorDMF();

	@TempDir
	File dir;

	@BeforeAll
	static void conectar() {
		// Both overloads store only the message, so exception details never reach the list and
		// assertions compare plain strings.
		ConectorDMF.iniciarConexion(new IConexionDMF() {
			public void sendLog(Exception excepcion, String mensaje) {
				logs.add(mensaje);
			}

			public void sendLog(String mensaje) {
				logs.add(mensaje);
			}
		});
	}

	@AfterEach
	void restaurar() {
		// Ending any open activity first lets the next test start its own session even when this
		// one failed midway. The modes and charset are then reset to the values the other tests
		// assume.
		gestor.finalizarActividad();
		gestor.setModoSinBlancos(true);
		gestor.setModoDesarrollo(true);
		gestor.setCharset("UTF8");
		logs.clear();
	}

	/** Crea un DMF y le anyade los pares id, texto */
	private String crear(String nombre, VersionDMF version, String... pares) {
		String ruta = gestor.crearDMFvacio(new File(dir, nombre).getPath(), version);
		escribir(ruta, TipoEscritura.Crear, pares);
		return ruta;
	}

	private void escribir(String ruta, TipoEscritura tipo, String... pares) {
		// Asserting the open makes a non-DMF path fail here. With no pairs, the file is just
		// opened and closed, which the date check relies on.
		assertTrue(gestor.iniciarEscritura(ruta));
		for (int i = 0; i < pares.length; i += 2) {
			gestor.escribirDMF(tipo, pares[i], pares[i + 1]);
		}
		gestor.finalizarActividad();
	}

	/** Los documentos del DMF en el orden del fichero */
	private Map<String, String> leer(String ruta) {
		// The LinkedHashMap keeps file order, but Map.equals ignores order, so tests that care
		// about order compare key lists instead.
		Map<String, String> documentos = new LinkedHashMap<String, String>();
		assertTrue(gestor.iniciarLectura(ruta));
		for (String id : gestor.getDocumentosOrdenados()) {
			documentos.put(id, gestor.leerDocumento(id));
		}
		gestor.finalizarActividad();
		return documentos;
	}

	private static Map<String, String> mapa(String... pares) {
		Map<String, String> documentos = new LinkedHashMap<String, String>();
		for (int i = 0; i < pares.length; i += 2) {
			documentos.put(pares[i], pares[i + 1]);
		}
		return documentos;
	}

	/** Comprueba los documentos, el check y que un indice regenerado da lo mismo */
	private void comprobar(String ruta, String... pares) {
		assertEquals(mapa(pares), leer(ruta));
		assertTrue(GestorDMF.checkDMF(ruta));
		// Deleting the index forces the second read to rebuild it from the DMF body. Because the
		// delete is asserted, this helper only fits files with an external index.
		assertTrue(indice(ruta).delete());
		assertEquals(mapa(pares), leer(ruta));
	}

	private static String texto(String ruta) throws Exception {
		return new String(Files.readAllBytes(new File(ruta).toPath()), StandardCharsets.UTF_8);
	}

	private static File indice(String ruta) {
		// Only a trailing .dmf is swapped. For other names the path comes back unchanged and would
		// name the DMF itself, so the sinpunto case names its index directly.
		return new File(ruta.replaceAll("\\.dmf$", ".dmfidx"));
	}

	@Test
	void creaDMFvacioEnCadaVersionYEnUnaCarpeta() throws Exception {
		String actual = gestor.crearDMFvacio(new File(dir, "a.dmf").getPath());
		// The default format starts with a byte order mark and, when empty, holds only its header
		// line.
		assertEquals("\uFEFFDMF-01.02@00000030", texto(actual));
		String reverso = gestor.crearDMFvacio(new File(dir, "b.dmf").getPath(), VersionDMF.VERSION_INDICE_REVERSO);
		// The reverse format has no byte order mark and already carries an empty @Header@ section
		// with a count of 0.
		assertEquals("DMF-01.01@00000027\n@Header@\n@0", texto(reverso));
		// Given a folder, crearDMFvacio creates a new DMF inside it and returns that file's path.
		File temporal = new File(gestor.crearDMFvacio(dir.getPath()));
		assertEquals(dir, temporal.getParentFile());
		assertTrue(GestorDMF.isDMF(temporal.getPath()));
		// Sin punto en el nombre el indice lleva el nombre entero
		String sinPunto = crear("sinpunto", null, "a.xml", "<a/>");
		assertEquals(mapa("a.xml", "<a/>"), leer(sinPunto));
		assertTrue(new File(dir, "sinpunto.dmfidx").exists());
	}

	@Test
	void anyadeDocumentosYRechazaUnIdRepetido() throws Exception {
		// The trailing newline given for b.xml is dropped on Crear, so it reads back as
		// <b>dos</b>.
		String ruta = crear("a.dmf", null, "a.xml", "<a>uno</a>", "b.xml", "<b>dos</b>\n");
		assertTrue(gestor.iniciarEscritura(ruta));
		gestor.addBytesDocumento("c.bin", "tres".getBytes(StandardCharsets.UTF_8));
		gestor.escribirDMF(TipoEscritura.Crear, "a.xml", "<a>otro</a>");
		gestor.finalizarActividad();
		// A Crear for an id already present only logs this message and keeps the stored content.
		assertEquals(Arrays.asList("Operacion de escritura incorrecta: Crear a.xml"), logs);
		assertEquals(mapa("a.xml", "<a>uno</a>", "b.xml", "<b>dos</b>", "c.bin", "tres"), leer(ruta));
		// Each document is stored as form feed, id, form feed, newline, content and a closing
		// newline, in write order.
		assertEquals("\uFEFFDMF-01.02@99999999\n\fa.xml\f\n<a>uno</a>\n\fb.xml\f\n<b>dos</b>\n\fc.bin\f\ntres\n", texto(ruta));
	}

	@Test
	void leeDocumentosEIndice() {
		String ruta = crear("a.dmf", null, "b.xml", "<b/>", "a.xml", "<a>uno</a>");
		assertTrue(gestor.iniciarLectura(ruta));
		assertEquals(VersionDMF.VERSION_ACTUAL, gestor.getVersion());
		assertEquals(Arrays.asList("b.xml", "a.xml"), gestor.getDocumentosOrdenados());
		assertEquals(2, gestor.getDocumentos().size());
		assertArrayEquals("<a>uno</a>".getBytes(StandardCharsets.UTF_8), gestor.leerBytesDocumento("a.xml"));
		// Worked offset: 3 BOM bytes, 18 header characters and a newline make 22. The b.xml
		// separator adds 8 and its content plus newline 5, reaching 35. The a.xml separator adds 8
		// more, giving 43.
		assertEquals(43, gestor.getInfoDocumento("a.xml").getOffset());
		assertEquals(10, gestor.getInfoDocumento("a.xml").getSize());
		assertEquals("Informacion sobre el archivo: a.xml\nSize: 10 Offset: 43", gestor.getInfoDocumentoTexto("a.xml"));
		// An unknown id returns null without logging, since only one message is expected in total.
		assertNull(gestor.leerDocumento("no.xml"));
		gestor.finalizarActividad();
		// After finalizarActividad, reads return null and log the inactive-state message, and
		// getDocumentos returns null.
		assertNull(gestor.leerDocumento("a.xml"));
		assertNull(gestor.getDocumentos());
		assertEquals(Arrays.asList("Tratando de leer un documento en estado Inactivo"), logs);
	}

	@Test
	void sustituyeUnDocumentoPorOtroMasCortoYMasLargo() {
		String ruta = crear("a.dmf", null, "a.xml", "<a>uno</a>", "b.xml", "<b>dos</b>", "c.xml", "<c/>");
		// The shorter replacement and then the longer one cover both shrinking and growing a
		// document that has others after it.
		escribir(ruta, TipoEscritura.Sustituir, "a.xml", "<a/>");
		assertEquals(mapa("a.xml", "<a/>", "b.xml", "<b>dos</b>", "c.xml", "<c/>"), leer(ruta));
		escribir(ruta, TipoEscritura.Sustituir, "b.xml", "<b>un texto bastante mas largo</b>");
		assertEquals(mapa("a.xml", "<a/>", "b.xml", "<b>un texto bastante mas largo</b>", "c.xml", "<c/>"), leer(ruta));
		assertTrue(GestorDMF.checkDMF(ruta));
	}

	@Test
	void sustituirQuitaSoloElSaltoDeLineaFinal() {
		String ruta = crear("a.dmf", null, "n.xml", "<n/>", "m.xml", "<m>hola</m>\n");
		escribir(ruta, TipoEscritura.Sustituir, "n.xml", "<n>hola</n>\n");
		// Content written with Crear and content written with Sustituir both lose their final
		// newline.
		assertEquals(mapa("n.xml", "<n>hola</n>", "m.xml", "<m>hola</m>"), leer(ruta));
	}

	@Test
	void elIndiceRegeneradoCoincideConElEscrito() throws Exception {
		// Una linea que empieza por @ en el ultimo documento es contenido, no el indice
		String ruta = crear("a.dmf", null, "a.xml", "<a>uno</a>", "z.txt", "zeta\n@fin");
		File indice = indice(ruta);
		String escrito = texto(indice.getPath());
		assertTrue(indice.delete());
		assertEquals(mapa("a.xml", "<a>uno</a>", "z.txt", "zeta\n@fin"), leer(ruta));
		String regenerado = texto(indice.getPath());
		// Only the part from @Header@ onward is compared, so whatever the index holds before it
		// may differ between the written and rebuilt files.
		assertEquals(escrito.substring(escrito.indexOf("@Header@")), regenerado.substring(regenerado.indexOf("@Header@")));
		assertTrue(GestorDMF.checkDMF(ruta));
	}

	@Test
	void eliminaUnDocumentoIntermedioYElUltimo() {
		String ruta = crear("a.dmf", null, "a.xml", "<a/>", "b.xml", "<b/>", "c.xml", "<c/>");
		// Eliminar takes null content. Removing b.xml and then c.xml covers a gap in the middle
		// and the end of the file.
		escribir(ruta, TipoEscritura.Eliminar, "b.xml", null);
		assertEquals(mapa("a.xml", "<a/>", "c.xml", "<c/>"), leer(ruta));
		escribir(ruta, TipoEscritura.Eliminar, "c.xml", null);
		comprobar(ruta, "a.xml", "<a/>");
	}

	@Test
	void eliminaElPrimerDocumentoYElUnico() throws Exception {
		String ruta = crear("a.dmf", null, "a.xml", "<a/>", "bñb.xml", "<b/>", "c", "<c/>");
		// El id siguiente es mas largo y luego mas corto que el eliminado; la ñ ocupa dos bytes
		escribir(ruta, TipoEscritura.Eliminar, "a.xml", null);
		// With modoSinBlancos on, the remaining documents move up and leave no gap where a.xml
		// was.
		assertEquals("\uFEFFDMF-01.02@99999999\n\fbñb.xml\f\n<b/>\n\fc\f\n<c/>\n", texto(ruta));
		comprobar(ruta, "bñb.xml", "<b/>", "c", "<c/>");
		escribir(ruta, TipoEscritura.Eliminar, "bñb.xml", null);
		comprobar(ruta, "c", "<c/>");
		escribir(ruta, TipoEscritura.Eliminar, "c", null);
		// With every document removed, the empty DMF still reads, passes the check and rebuilds
		// its index.
		comprobar(ruta);
		escribir(ruta, TipoEscritura.Crear, "x", "<x/>");
		comprobar(ruta, "x", "<x/>");
		assertEquals("\uFEFFDMF-01.02@99999999\n\fx\f\n<x/>\n", texto(ruta));
		assertTrue(logs.isEmpty());
	}

	@Test
	void reutilizaElIndiceExternoMientrasCoincideYSiNoLoRegenera() throws Exception {
		String ruta = crear("a.dmf", null, "a.xml", "<a>uno</a>", "b.xml", "<b/>");
		File indice = indice(ruta);
		String original = texto(indice.getPath());
		// Each index line holds a hex offset, a hex size, then md5/ and the id. a.xml starts at 30
		// (0x1e), after the 22-byte header line and its 8-byte separator, and is 10 bytes (0x0a)
		// long.
		assertTrue(original.contains("@Header@\n@2\n0000001e@0000000a@md5/a.xml/\n"));
		// Un indice que no corresponde al contenido se usa mientras coincidan CRC y fecha
		Files.write(indice.toPath(), original.replace("0000001e@0000000a", "0000001e@00000003").getBytes(StandardCharsets.UTF_8));
		// The size edited to 3 is trusted, so only the first three bytes come back.
		assertEquals("<a>", leer(ruta).get("a.xml"));
		// Moving the DMF's modification time back 5 seconds stops the date matching, so the index
		// is rebuilt and the full content returns.
		assertTrue(new File(ruta).setLastModified(new File(ruta).lastModified() - 5000));
		assertEquals("<a>uno</a>", leer(ruta).get("a.xml"));
		assertTrue(indice.delete());
		assertEquals(Arrays.asList("a.xml", "b.xml"), new ArrayList<String>(leer(ruta).keySet()));
		// Reading with no index file present writes a new .dmfidx.
		assertTrue(indice.exists());
		// Abrir para escribir sin cambios no toca la fecha del DMF, aunque antes se escribiera otro
		long fecha = new File(ruta).lastModified();
		logs.clear();
		crear("b.dmf", null, "b.xml", "<b/>");
		escribir(ruta, TipoEscritura.Crear);
		assertEquals(fecha, new File(ruta).lastModified());
		assertTrue(logs.isEmpty());
	}

	@Test
	void trabajaConElIndiceDentroDelFichero() throws Exception {
		// The reverse format keeps its index inside the DMF, after the last document, so no
		// .dmfidx file is created.
		String ruta = crear("r.dmf", VersionDMF.VERSION_INDICE_REVERSO, "a.xml", "<a>uno</a>", "b.xml", "<b>dos</b>", "c.xml", "<c/>");
		assertTrue(gestor.iniciarEscritura(ruta));
		gestor.addBytesDocumento("d", "cuatro".getBytes(StandardCharsets.UTF_8));
		gestor.escribirDMF(TipoEscritura.Sustituir, "a.xml", "<a>uno, mas largo</a>");
		gestor.escribirDMF(TipoEscritura.Sustituir, "b.xml", "<b/>");
		gestor.escribirDMF(TipoEscritura.Eliminar, "c.xml", null);
		gestor.finalizarActividad();
		assertEquals(mapa("a.xml", "<a>uno, mas largo</a>", "b.xml", "<b/>", "d", "cuatro"), leer(ruta));
		assertTrue(GestorDMF.checkDMF(ruta));
		assertFalse(indice(ruta).exists());
		// Offsets trace as follows. The 19-byte header line plus the 8-byte separator gives 27
		// (0x1b), and a.xml is 21 bytes (0x15). 27 + 21 + 1 + 8 gives 57 (0x39) for b.xml, and 57
		// + 4 + 1 + 4 gives 66 (0x42) for d. c.xml leaves no gap.
		assertEquals("DMF-01.01@99999999\n\fa.xml\f\n<a>uno, mas largo</a>\n\fb.xml\f\n<b/>\n\fd\f\ncuatro\n@Header@\n@3\n"
				+ "0000001b@00000015@md5/a.xml/\n00000039@00000004@md5/b.xml/\n00000042@00000006@md5/d/\n", texto(ruta));
	}

	@Test
	void cadaFicheroConservaSuFormatoTrasUsarOtraVersion() throws Exception {
		String reverso = crear("r.dmf", VersionDMF.VERSION_INDICE_REVERSO, "a.xml", "<a/>");
		String actual = crear("n.dmf", null, "a.xml", "<a/>");
		// Writing to the reverse file after creating a default one keeps the reverse layout,
		// including its inner index.
		escribir(reverso, TipoEscritura.Crear, "b.xml", "<b/>");
		assertEquals("DMF-01.01@99999999\n\fa.xml\f\n<a/>\n\fb.xml\f\n<b/>\n@Header@\n@2\n"
				+ "0000001b@00000004@md5/a.xml/\n00000028@00000004@md5/b.xml/\n", texto(reverso));
		assertFalse(indice(reverso).exists());
		assertEquals(mapa("a.xml", "<a/>", "b.xml", "<b/>"), leer(reverso));
		// The default file, written after the reverse one was used, keeps its byte order mark and
		// has no index inside.
		escribir(actual, TipoEscritura.Crear, "b.xml", "<b/>");
		assertEquals("\uFEFFDMF-01.02@99999999\n\fa.xml\f\n<a/>\n\fb.xml\f\n<b/>\n", texto(actual));
		assertEquals(mapa("a.xml", "<a/>", "b.xml", "<b/>"), leer(actual));
	}

	@Test
	void distingueDMFsSanosDeFicherosYDMFsDanyados() throws Exception {
		String ruta = crear("a.dmf", null, "a.xml", "<a/>");
		File texto = new File(dir, "t.txt");
		Files.write(texto.toPath(), "no es un dmf\n".getBytes(StandardCharsets.UTF_8));
		assertTrue(GestorDMF.isDMF(ruta));
		assertTrue(GestorDMF.checkDMF(ruta));
		assertFalse(GestorDMF.isDMF(texto.getPath()));
		// isDMF and checkDMF both reject the plain text file. Later, a damaged index shows the
		// difference: isDMF still accepts the DMF while checkDMF fails it.
		assertFalse(GestorDMF.checkDMF(texto.getPath()));
		// Un fichero vacio no deja el gestor activo
		File vacio = new File(dir, "v.dmf");
		assertTrue(vacio.createNewFile());
		// An empty file is refused for reading and writing. The successful read that follows shows
		// the manager was not left active.
		assertFalse(gestor.iniciarLectura(vacio.getPath()));
		assertFalse(gestor.iniciarEscritura(vacio.getPath()));
		assertTrue(gestor.iniciarLectura(ruta));
		gestor.finalizarActividad();
		File indice = indice(ruta);
		long fecha = new File(ruta).lastModified();
		// Shifting a.xml's offset by one byte is enough for checkDMF to fail.
		Files.write(indice.toPath(), texto(indice.getPath()).replace("0000001e@", "0000001d@").getBytes(StandardCharsets.UTF_8));
		assertTrue(GestorDMF.isDMF(ruta));
		assertFalse(GestorDMF.checkDMF(ruta));
		// Checking a damaged DMF leaves its modification time unchanged.
		assertEquals(fecha, new File(ruta).lastModified());
	}

	@Test
	void eliminarBlancosCopiaLosDocumentosSinAreasLibres() {
		// With modoSinBlancos off, writing leaves free areas that are listed as entries whose ids
		// start with *FreeArea.
		gestor.setModoSinBlancos(false);
		String ruta = crear("a.dmf", null, "0", "<0/>", "1", "<1/>", "2", "<2/>", "3", "<3/>", "4", "<4/>", "5", "<5/>",
				"6", "<6/>", "7", "<7/>", "8", "<8/>", "9", "<9/>", "x", "<x/>");
		Map<String, String> documentos = leer(ruta);
		assertTrue(documentos.keySet().stream().anyMatch(id -> id.startsWith("*FreeArea")));
		// Entries starting with * are dropped before comparing, since the copy is expected to hold
		// only the real documents.
		documentos.keySet().removeIf(id -> id.startsWith("*"));
		String copia = new File(dir, "copia.dmf").getPath();
		// eliminarBlancos writes a copy to the second path with the documents but none of the free
		// areas.
		GestorDMF.eliminarBlancos(ruta, copia);
		assertEquals(documentos, leer(copia));
		assertTrue(GestorDMF.checkDMF(copia));
	}

	@Test
	void reservaOcupaCreaYFundeAreasLibres() {
		gestor.setModoSinBlancos(false);
		String ruta = crear("a.dmf", null, "0", "<0/>", "1", "<1/>", "2", "<2/>", "3", "<3/>", "4", "<4/>", "5", "<5/>",
				"6", "<6/>", "7", "<7/>", "8", "<8/>", "9", "<9/>");
		assertTrue(gestor.iniciarLectura(ruta));
		List<String> ids = gestor.getDocumentosOrdenados();
		assertEquals(11, ids.size());
		String blanco = ids.get(10);
		assertTrue(blanco.startsWith("*FreeArea"));
		// Ten documents plus one trailing free area of 200 bytes, which is the eleventh entry in
		// file order.
		assertEquals(200, gestor.getInfoDocumento(blanco).getSize());
		gestor.finalizarActividad();
		// Un documento que crece ocupa parte del area libre sin moverla del final
		String nueve = "<nueve>ocupa parte del area libre</nueve>";
		escribir(ruta, TipoEscritura.Sustituir, "9", nueve);
		assertTrue(gestor.iniciarLectura(ruta));
		// Worked case: the new content is 41 characters against 4 for <9/>, so the free area
		// shrinks by 37 to 163 bytes. The text is ASCII, so characters equal bytes.
		assertEquals(200 - (nueve.length() - 4), gestor.getInfoDocumento(blanco).getSize());
		gestor.finalizarActividad();
		// Al eliminarlo, el documento se convierte en area libre y se funde con la siguiente
		escribir(ruta, TipoEscritura.Eliminar, "9", null);
		Map<String, String> documentos = leer(ruta);
		assertEquals(Arrays.asList("0", "1", "2", "3", "4", "5", "6", "7", "8"), new ArrayList<String>(documentos.keySet()).subList(0, 9));
		// The nine remaining documents keep their order and a single free area closes the list, so
		// the freed bytes of 9 did not form a separate entry.
		assertEquals(10, documentos.size());
		assertTrue(new ArrayList<String>(documentos.keySet()).get(9).startsWith("*FreeArea"));
		assertEquals("<8/>", documentos.get("8"));
		assertTrue(GestorDMF.checkDMF(ruta));
	}

	@Test
	void reutilizaLosIndicesCargadosFueraDelModoDesarrollo() {
		// With modoDesarrollo off, an index loaded once is kept by the manager and reused on later
		// reads of the same DMF.
		gestor.setModoDesarrollo(false);
		String ruta = crear("a.dmf", null, "a.xml", "<a/>");
		assertEquals(mapa("a.xml", "<a/>"), leer(ruta));
		assertTrue(indice(ruta).delete());
		// El indice sale de memoria: no se regenera el fichero de indice
		assertEquals(mapa("a.xml", "<a/>"), leer(ruta));
		assertFalse(indice(ruta).exists());
	}

	@Test
	void fueraDelModoDesarrolloEscribeVariasVecesElMismoDMF() throws Exception {
		gestor.setModoDesarrollo(false);
		String ruta = crear("a.dmf", null, "a.xml", "<a/>");
		escribir(ruta, TipoEscritura.Crear, "b.xml", "<b/>");
		// Each session reopens the same DMF, so each must see the changes made by the one before
		// it.
		escribir(ruta, TipoEscritura.Sustituir, "a.xml", "<a>mas largo</a>");
		escribir(ruta, TipoEscritura.Eliminar, "b.xml", null);
		assertEquals(mapa("a.xml", "<a>mas largo</a>"), leer(ruta));
		// Usar entre medias un DMF con el indice dentro no cambia el formato del primero
		crear("r.dmf", VersionDMF.VERSION_INDICE_REVERSO, "r.xml", "<r/>");
		escribir(ruta, TipoEscritura.Crear, "c.xml", "<c/>");
		gestor.setModoDesarrollo(true);
		assertEquals(mapa("a.xml", "<a>mas largo</a>", "c.xml", "<c/>"), leer(ruta));
		assertTrue(texto(ruta).startsWith("\uFEFFDMF-01.02@99999999\n\fa.xml"));
		assertTrue(logs.isEmpty());
	}

	@Test
	void escribeYLeeEnOtroCharsetEIgnoraUnoDesconocido() throws Exception {
		// An unknown charset name is ignored and the previous one is kept, as getCharset confirms.
		gestor.setCharset("ISO-8859-1");
		gestor.setCharset("desconocido");
		assertEquals("ISO-8859-1", gestor.getCharset());
		String ruta = crear("a.dmf", null, "ñ.xml", "<a>año</a>", "b.xml", "<b/>");
		escribir(ruta, TipoEscritura.Eliminar, "b.xml", null);
		assertEquals(mapa("ñ.xml", "<a>año</a>"), leer(ruta));
		// Decoding the raw bytes as ISO-8859-1 recovers the id and content containing ñ, which
		// shows both were written in that charset at one byte per ñ.
		assertTrue(new String(Files.readAllBytes(new File(ruta).toPath()), StandardCharsets.ISO_8859_1).endsWith("\fñ.xml\f\n<a>año</a>\n"));
	}

	@Test
	void obtenerIndiceDaLaCabeceraDeUnDocumento() {
		// obtenerIndice returns the same form feed, id, form feed, newline separator that precedes
		// each document in the file body.
		assertEquals("\fdoc.xml\f\n", gestor.obtenerIndice("doc.xml"));
	}
}
