/*
 * Reads and edits one file that packs many named documents. Each document is stored as a header
 * line (form feed, id, form feed, newline) followed by its content, after a first line that holds
 * the version tag. The gestor keeps each entry's offset and size in a map by id and in a list
 * sorted by offset. On disk this index sits either after the last entry (DMF-01.01, no BOM) or in
 * a sidecar file with a CRC and a date; when the sidecar is missing or fails a check, it is
 * rebuilt by scanning the file. Callers get the single shared instance, call iniciarLectura or
 * iniciarEscritura, read or write, then call finalizarActividad, and the estado field makes most
 * operations refuse to run out of that order. The static layout flags and header size are switched
 * by setVersion whenever a file is opened or created, and every write updates the in-memory
 * offsets and then rewrites the index.
 */
package es.altenor.gestordmf.main;

import es.altenor.gestordmf.comparators.ComparadorOffset;
import es.altenor.gestordmf.conexiones.ConectorDMF;
import es.altenor.gestordmf.enums.TipoEscritura;
import es.altenor.gestordmf.estructuras.Documento;
import es.altenor.gestordmf.estructuras.LectorReverse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.CRC32;

/**
 * Describes one open file at a time through the fields below, while mapaDMF keeps the indexes of
 * files loaded earlier, keyed by the path string passed in.
 */
public final class GestorDMF {
	// Debug
	private static final boolean B_DEBUG = false;

	// Clase Interna para el mapaDMF
	private class DocumentoDMF {
		/**
		 * This is the same map object the gestor worked on while the file was open, so later edits
		 * made through the gestor also show up in this cache entry.
		 */
		private HashMap<String, Documento> indice = null;
		/**
		 * Cached entries in on-disk order, sorted by offset.
		 */
		private ArrayList<Documento> ordenes = null;
		private VersionDMF version = null;

		// Constructor
		private DocumentoDMF(HashMap<String, Documento> indice, ArrayList<Documento> ordenes) {
			this.indice = indice;
			this.ordenes = ordenes;
			// Takes the gestor's version at construction, so setVersion must already have run for
			// this file; iniciarLectura and iniciarEscritura do that before building an entry.
			this.version = GestorDMF.this.version;
		}

		// Obtener y Establecer
		private ArrayList<Documento> getOrdenes() {
			return ordenes;
		}

		private HashMap<String, Documento> getIndice() {
			return indice;
		}

		private VersionDMF getVersion() {
			return version;
		}
	}

	// Flags de Configuracion
	private static boolean B_BOM = true;
	/**
	 * True when the index is kept at the end of the file itself rather than in the sidecar;
	 * setVersion sets it together with B_BOM.
	 */
	private static boolean INDEX_INSIDE = false;
	/**
	 * Extension of the sidecar index; getFicheroIndice puts it in place of the DMF's own last
	 * extension.
	 */
	private static final String EXTENSION_INDICE = ".dmfidx";

	// Lista Entradas al DMF
	private HashMap<String, DocumentoDMF> mapaDMF = null;

	// Variables globales
	private String ficheroDMF = null;
	/**
	 * Sidecar path derived from ficheroDMF; it is null while the gestor is inactive.
	 */
	private String ficheroIndice = null;
	private VersionDMF version = null;
	/**
	 * Last-modified time, in milliseconds as text, written to the sidecar's Date line by the last
	 * index write. finalizarActividad sets this time back on the DMF so the date check passes on
	 * the next load.
	 */
	private String fecha = null;

	/**
	 * Entries of the open file by id; free areas use ids starting with '*'. Null until
	 * cargarIndice runs and again after finalizarActividad.
	 */
	private HashMap<String, Documento> indice = null;
	/**
	 * The same entries as indice, sorted by offset. Writers take the last element as the end of
	 * the stored data.
	 */
	private ArrayList<Documento> ordenes = null;
	/**
	 * Opened read-only for reading and in rws mode for writing, so in a write session every update
	 * is written synchronously to the device.
	 */
	private RandomAccessFile fichero = null;
	private static GestorDMF gestorDMF = null;
	/**
	 * Starting a session needs Inactivo; reads need any other state, and escribirDMF needs
	 * Escritura.
	 */
	private Estado estado = Estado.Inactivo;
	/**
	 * Length of the first line without its newline: 3 BOM bytes + 9 for a tag such as DMF-01.02 +
	 * 1 for '@' + 8 for SIZE_DMF = 21, or 18 without a BOM.
	 */
	private static int CABECERA_SIZE = B_BOM ? 21 : 18;
	/**
	 * Shared by every read, write and id conversion, so setCharset changes how files that already
	 * exist are decoded.
	 */
	private static String charset = "UTF8";
	/**
	 * Smallest free area, in bytes, reserved after new entries when free areas are enabled.
	 */
	private static final int MINIMO_BLANCOS = 200;

	// Constantes
	private static final String CABECERA_INDICE = "@Header@";
	private static final String CABECERA_INFO = "@Info@";
	private static final String INFO_CRC = "CRC@";
	private static final String INFO_DATE = "Date@";
	private static final String INFO_OTHERS = "Other@";
	/**
	 * Written after '@' on every rewritten first line, so the line keeps the fixed length
	 * CABECERA_SIZE.
	 */
	private static final String SIZE_DMF = "99999999";
	private static final String TIPO = "DMF";

	// Enumerado para la version
	public enum VersionDMF {

		/**
		 * Tags as they appear at the start of the first line. DMF-01.00 files are refused on
		 * reading, DMF-01.01 keeps the index inside the file without a BOM, and DMF-01.02 uses a
		 * BOM and a sidecar index.
		 */
		VERSION_ORIGINAL("DMF-01.00"), VERSION_INDICE_REVERSO(
				"DMF-01.01"), VERSION_ACTUAL("DMF-01.02");

		private String version = "";

		VersionDMF(String version) {
			if (version != null)
				this.version = version;
		}

		public String getVersion() {
			return version;
		}

		/**
		 * Returns null for a tag that matches no constant; setVersion treats null as the current
		 * layout.
		 */
		public static VersionDMF getVersion(String version) {
			for (VersionDMF actual : VersionDMF.values()) {
				if (actual.getVersion().equals(version))
					return actual;
			}
			return null;
		}
	};

	public static final VersionDMF DEFAULT_VERSION = VersionDMF.VERSION_ACTUAL;

	// Flag de modo de generacion DMF
	private static boolean DMF_SIN_BLANCOS = true;

	// Flag de modo desarrollo: no se reutilizan los ficheros ya cargados en
	// memoria
	private static boolean MODO_DESARROLLO = true;

	// Constantes utilizadas
	private static final int SEPARADOR = 12;
	/**
	 * Byte values used in the layout: 12 is the form feed that brackets ids, 64 '@', 32 space, 10
	 * newline, 47 '/'; 239, 187 and 191 are the UTF-8 byte order mark.
	 */
	private static final int ARROBA = 64;
	private static final int ESPACIO = 32;
	private static final int SALTO_LINEA = 10;
	private static final int BARRA = 47;
	private static final int EF = 239;
	private static final int BB = 187;
	private static final int BF = 191;

	// Enumerado con los estados posibles del gestor
	private enum Estado {
		Lectura, Escritura, Inactivo;
	};

	// ---------------------------------------------------------------------------------------
	// Metodos Publicos
	// ---------------------------------------------------------------------------------------

	// Obtencion del gestor
	public static GestorDMF getGestorDMF() {
		// Creates the instance on first use; every caller shares its state, so only one file can
		// be open through it at a time.
		crearInstancia();
		return gestorDMF;
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance; the other methods are
	 * not synchronized.
	 */
	private static synchronized void crearInstancia() {
		if (gestorDMF == null)
			gestorDMF = new GestorDMF();
	}

	// Constructor Privado del Gestor de DMF
	private GestorDMF() {
		mapaDMF = new HashMap<String, DocumentoDMF>();
	}

	// Iniciar Lectura
	public boolean iniciarLectura(String file) {
		// Returns true when a DMF-01.01 file, or a DMF-01.02 file that starts with a BOM, was
		// opened and cargarIndice ran on it, or when a cached index was reused. A failed open
		// leaves the gestor inactive, while a call made when it is already active only logs and
		// returns false.
		boolean resultado = false;
		if (estado == Estado.Inactivo) {
			try {
				// Set before loading, because cargarIndice parses entries only in the Lectura
				// state.
				estado = Estado.Lectura;
				// A cached index is reused only outside development mode; MODO_DESARROLLO starts
				// true, so by default every open reloads the index from disk.
				if (mapaDMF.containsKey(file) && !MODO_DESARROLLO) {
					// Establecer el fichero
					ficheroDMF = file;
					ficheroIndice = getFicheroIndice();
					setVersion(mapaDMF.get(file).getVersion());
					indice = mapaDMF.get(file).getIndice();
					ordenes = mapaDMF.get(file).getOrdenes();
					fichero = new RandomAccessFile(ficheroDMF, "r");
					resultado = true;
				} else {
					// Establecemos el fichero
					ficheroDMF = file;
					fichero = new RandomAccessFile(ficheroDMF, "r");

					// Primera linea
					String linea = fichero.readLine();
					// readLine turns each byte into one char, so a BOM fills the first three chars
					// of linea; the first raw byte is read again here to detect it.
					fichero.seek(0);
					String tipo = "";
					String version = "";
					boolean hayBom = false;
					// Comprobacion BOM
					if (fichero.read() == EF) {
						// With a BOM the tag DMF-01.02 spans chars 3 to 11. A first line shorter
						// than 12 chars throws here, and the catch below ends the attempt and
						// returns false.
						tipo = linea.substring(3, 6);
						version = linea.substring(3, 12);
						hayBom = true;
					} else {
						tipo = linea.substring(0, 3);
						version = linea.substring(0, 9);
					}
					if (tipo.equals(TIPO)) {
						// Se comprueba si es una version original
						if (version.equals(VersionDMF.VERSION_ORIGINAL.getVersion())) {
							// Files tagged DMF-01.00 are refused, and the gestor goes back to
							// inactive.
							desactivar();
							ConectorDMF.sendLog("El archivo especificado es un multifile de una version antigua: " + version);
						}
						// Version Indice Reverso
						else if (version.equals(VersionDMF.VERSION_INDICE_REVERSO.getVersion())) {
							setVersion(VersionDMF.VERSION_INDICE_REVERSO);
							cargarIndice();
							resultado = true;
							// Anyadimos el fichero al pool
							mapaDMF.put(file, new DocumentoDMF(indice, ordenes));
						}
						// Version Actual
						else if (version.equals(VersionDMF.VERSION_ACTUAL.getVersion())) {
							// A DMF-01.02 file must start with the BOM, because this layout places
							// the first entry using a CABECERA_SIZE of 21.
							if (!hayBom) {
								desactivar();
								ConectorDMF.sendLog("Incompatibilidad con el BOM de UTF8");
							} else {
								setVersion(VersionDMF.VERSION_ACTUAL);
								cargarIndice();
								resultado = true;
								// Anyadimos el fichero al pool
								mapaDMF.put(file, new DocumentoDMF(indice, ordenes));
							}
						}
						// Operaciones de control interno
						else {
							desactivar();
							ConectorDMF.sendLog("No se reconoce la version");
						}
					} else {
						// No es un documento DMF
						desactivar();
					}
				}
			} catch (Exception e) {
				ConectorDMF.sendLog("Excepcion al iniciar lectura: " + e.getMessage());
				// Handles a missing file, an empty file (null first line) or a line too short for
				// the substrings: the handle is closed and the gestor returns to inactive.
				finalizarActividad();
				resultado = false;
			}
		} else {
			ConectorDMF.sendLog("Tratando de realizar una lectura estando previamente Activo");
		}
		return resultado;
	}

	// Iniciar la escritura
	public boolean iniciarEscritura(String file) {
		// Any version tag is accepted once the three chars after an optional BOM read DMF, and an
		// unknown tag opens the file with the current layout. The rws mode creates a missing file;
		// readLine then returns null, and the catch below ends the attempt.
		boolean resultado = false;

		// Comprobacion de estado Inactivo
		if (estado != Estado.Inactivo) {
			ConectorDMF.sendLog("Tratando de realizar una escritura estando previamente Activo");
		} else {

			try {
				// El documento ya se encuentra en memoria.
				if (mapaDMF.containsKey(file) && !MODO_DESARROLLO) {
					// The cached map and list are used directly, so edits made in this session
					// also change the cache entry.
					estado = Estado.Escritura;
					// Establecer el fichero
					ficheroDMF = file;
					ficheroIndice = getFicheroIndice();
					setVersion(mapaDMF.get(file).getVersion());
					indice = mapaDMF.get(file).getIndice();
					ordenes = mapaDMF.get(file).getOrdenes();
					fichero = new RandomAccessFile(ficheroDMF, "rws");
					resultado = true;
				} else {

					// Establecemos el fichero
					ficheroDMF = file;
					fichero = new RandomAccessFile(ficheroDMF, "rws");

					// Comprobacion BOM
					String linea = "";
					String tipo = "";
					if (fichero.read() == EF) {
						fichero.seek(0);
						linea = fichero.readLine();
						tipo = linea.substring(3, 6);
						setVersion(VersionDMF.getVersion(linea.substring(3, 12)));
					} else {
						fichero.seek(0);
						linea = fichero.readLine();
						tipo = linea.substring(0, 3);
						setVersion(VersionDMF.getVersion(linea.substring(0, 9)));
					}

					// Verificar si el archivo es un
					// multifichero
					if (tipo.equals(TIPO)) {
						// The state is briefly Lectura so that cargarIndice parses the entries;
						// the handle is then reopened and the state becomes Escritura.
						estado = Estado.Lectura;
						this.cargarIndice();
						fichero.close();
						fichero = new RandomAccessFile(ficheroDMF, "rws");
						estado = Estado.Escritura;
						resultado = true;
						// Anyadimos el fichero al pool
						mapaDMF.put(file, new DocumentoDMF(indice, ordenes));
					} else {
						// El escritor apunta a un archivo
						// no DMF
						desactivar();
						ConectorDMF.sendLog("El archivo especificado no es un multifile valido");
					}
				}
			} catch (Exception e) {
				ConectorDMF.sendLog("Excepcion al iniciar escritura: " + e.getMessage());
				// Closes the handle, returns to inactive and drops the index.
				finalizarActividad();
			}

		}
		return resultado;
	}

	// Generar el Indice del fichero si no
	// existe
	private void cargarIndice() {
		// Fills indice and ordenes for ficheroDMF. With the index inside the file, it parses the
		// trailing index; otherwise it parses the sidecar and, when the sidecar is missing or a
		// check fails, rebuilds both structures and the sidecar from the DMF. An existing index is
		// parsed only in the Lectura state, and any exception sets both structures to null.
		try {
			if (INDEX_INSIDE) {
				File fileDMF = new File(ficheroDMF);
				// Lines are collected in the order this reader yields them, up to the one ending
				// with @Header@. Below, the last collected line is taken as the @count and the
				// earlier ones are read as entries from the end of the list back, which matches
				// lines read from the end of the file backwards.
				LectorReverse reverse = new LectorReverse(fileDMF, fichero);
				InputStreamReader inputStream = new InputStreamReader(reverse, charset);
				BufferedReader reader = new BufferedReader(inputStream);
				ArrayList<String> lineas = new ArrayList<String>();

				String linea = null;

				while ((linea = reader.readLine()) != null && !linea.endsWith(CABECERA_INDICE)) {
					lineas.add(linea);
				}
				// Text before @Header@ on the same line is kept as one more line. If no line ends
				// with @Header@, linea is null here and the outer catch clears the index.
				if (linea.endsWith(CABECERA_INDICE) && !linea.replace(CABECERA_INDICE, "").equals("")) {
					lineas.add(linea.replace(CABECERA_INDICE, ""));
				}
				reader.close();

				// Se crea el indice si no existia
				// previamente
				if (indice == null) {
					indice = new HashMap<String, Documento>();
				}
				if (ordenes == null) {
					ordenes = new ArrayList<Documento>();
				}

				// Generacion del indice con los
				// datos del archivo
				if (estado == Estado.Lectura && fichero != null) {
					try {
						fichero.seek(0);
						linea = fichero.readLine();

						// Comprobacion BOM
						fichero.seek(0);
						if (fichero.read() == EF) {
							// The version field is set directly, without setVersion, so B_BOM,
							// INDEX_INSIDE and CABECERA_SIZE keep the values chosen when the file
							// was opened.
							version = VersionDMF.getVersion(linea.substring(3, 12));
						} else {
							version = VersionDMF.getVersion(linea.substring(0, 9));
						}

						// Comprobamos que el numero de
						// ficheros es correcto
						int totalFicheros = Integer.parseInt(lineas.get(lineas.size() - 1).substring(1));
						// A count that disagrees with the number of entry lines is only logged;
						// the entries are still loaded.
						if (totalFicheros != lineas.size() - 1) {
							ConectorDMF.sendLog("Indice mal formado");
						}

						// Dividimos los datos de cada
						// fichero e insertamos en el
						// indice
						for (int i = lineas.size() - 2; i >= 0; i--) {
							linea = lineas.get(i);
							// Entry lines have a fixed width: 8 hex digits of offset, '@', 8 hex
							// digits of size, '@', a checksum field, then /id/. For example,
							// 0000001b@00000003@md5/ab/ gives id ab, offset 27 and size 3.
							Documento d = new Documento(linea.substring(linea.indexOf(BARRA)).replace("/", ""),
									Integer.parseInt(linea.substring(0, 8), 16),
									Integer.parseInt(linea.substring(9, 17), 16));

							indice.put(d.getId(), d);
							ordenes.add(d);
						}
						// Sorted by offset because the writers treat the last element of ordenes
						// as the end of the data.
						Collections.sort(ordenes, new ComparadorOffset());
					} catch (IOException ioe) {
						ConectorDMF.sendLog("Excepcion al generar el indice: " + ioe.getMessage());
						indice = null;
						ordenes = null;
					}
				}
			} else {
				// Set when the sidecar is absent or fails a check; the sidecar is then regenerated
				// by scanning the DMF.
				boolean recargar = false;
				// The external index sits beside the DMF with the extension replaced, e.g.
				// dir/datos.dmf -> dir/datos.dmfidx, or added when the name has no dot.
				ficheroIndice = getFicheroIndice();

				File indiceDMF = new File(ficheroIndice);
				if (indiceDMF.exists()) {
					InputStreamReader inputStream = new InputStreamReader(new FileInputStream(indiceDMF), charset);
					BufferedReader reader = new BufferedReader(inputStream);
					ArrayList<String> lineas = new ArrayList<String>();

					String linea = null;

					while ((linea = reader.readLine()) != null) {
						lineas.add(linea);
					}
					reader.close();

					// Se crea el indice si no existia
					// previamente
					if (indice == null) {
						indice = new HashMap<String, Documento>();
					}
					if (ordenes == null) {
						ordenes = new ArrayList<Documento>();
					}

					// Generacion del indice con los
					// datos del archivo
					if (estado == Estado.Lectura && fichero != null) {

						// Stays -1 until the @count line after @Header@ is read; a sidecar without
						// one fails the count check below and is rebuilt.
						int totalArchivos = -1;
						boolean leyendoIndices = false;

						// Before @Header@, each @Info@ line must validate and other lines are
						// skipped. After it, a line starting with '@' is the count (a second count
						// forces a rebuild), and every other line is an entry in the same
						// fixed-width format as the inside index.
						for (String actual : lineas) {
							if (leyendoIndices) {
								if (!actual.startsWith("@")) {
									Documento d = new Documento(actual.substring(actual.indexOf(BARRA)).replace("/", ""),
											Integer.parseInt(actual.substring(0, 8), 16),
											Integer.parseInt(actual.substring(9, 17), 16));

									indice.put(d.getId(), d);
									ordenes.add(d);
								} else {
									if (totalArchivos == -1) {
										totalArchivos = Integer.valueOf(actual.substring(1));
									} else {
										ConectorDMF.sendLog("Se encontraron varias lineas de numero de ficheros");
										recargar = true;
										break;
									}
								}
							} else {
								if (actual.startsWith(CABECERA_INFO)) {
									if (actual.startsWith(CABECERA_INFO + INFO_CRC)) {
										// The stored CRC must equal the CRC32 of the whole DMF as
										// it is now, so any byte changed since the last index
										// write forces a rebuild.
										if (!comprobarCRC(actual.substring((CABECERA_INFO + INFO_CRC).length()))) {
											ConectorDMF.sendLog("No se pudo validar la informacion de CRC");
											recargar = true;
											break;
										}
									} else if (actual.startsWith(CABECERA_INFO + INFO_DATE)) {
										// The stored date must equal the DMF's current
										// last-modified time in milliseconds; finalizarActividad
										// restores that time after a write session so that it
										// still matches.
										if (!comprobarFecha(actual.substring((CABECERA_INFO + INFO_DATE).length()))) {
											ConectorDMF.sendLog("No se pudo validar la informacion de fecha");
											recargar = true;
											break;
										}
									} else if (actual.startsWith(CABECERA_INFO + INFO_OTHERS)) {
										if (!comprobarOtros(actual.substring((CABECERA_INFO + INFO_OTHERS).length()))) {
											ConectorDMF.sendLog("No se pudo validar la informacion extra");
											recargar = true;
											break;
										}
									} else {
										ConectorDMF.sendLog("Se encontro informacion no valida en la cabecera del indice");
										recargar = true;
										break;
									}
								} else if (actual.startsWith(CABECERA_INDICE)) {
									leyendoIndices = true;
								}
							}
						}

						// Compared with ordenes.size(); entries parsed before a break stay in the
						// lists, and generarIndiceExterno clears and refills them.
						if (!recargar && totalArchivos != ordenes.size()) {
							ConectorDMF.sendLog("El numero de ficheros del indice contiene errores");
							recargar = true;
						}

						if (!recargar) {
							Collections.sort(ordenes, new ComparadorOffset());
						}
					}
				} else {
					recargar = true;
				}

				if (recargar) {
					generarIndiceExterno();
				}
			}
		} catch (Exception e) {
			// With both structures null, later reads find no documents and getDocumentos returns
			// null.
			ConectorDMF.sendLog("Excepcion al cargar el indice:" + e.getMessage());
			indice = null;
			ordenes = null;
		}
	}

	// Leer documento
	public String leerDocumento(String id) {
		// Decodes the stored bytes with the shared charset; returns null when the gestor is
		// inactive, when the id is unknown or when the charset is not supported.
		String documento = null;
		if (estado != Estado.Inactivo) {
			byte[] bytes = leerBytesDocumento(id);
			if (bytes != null) {
				try {
					documento = new String(bytes, charset);
				} catch (UnsupportedEncodingException e) {
					ConectorDMF.sendLog("Codificacion no soportada: " + e.getMessage());
				}
			}
		} else {
			ConectorDMF.sendLog("Tratando de leer un documento en estado Inactivo");
		}
		return documento;
	}

	// Leer Bytes documento
	public byte[] leerBytesDocumento(String id) {
		// Works in both Lectura and Escritura. It seeks to the entry's offset and reads exactly
		// its size, so the newline that closes each entry on disk is not returned. Returns null
		// for an unknown id, a missing index or a read failure.
		byte[] documento = null;

		if (estado != Estado.Inactivo) {
			// Comprobamos si el archivo existe
			if (indice != null && indice.containsKey(id)) {
				try {
					Documento datos = indice.get(id);
					fichero.seek(datos.getOffset());
					byte[] bytes = new byte[datos.getSize()];
					fichero.readFully(bytes);

					documento = bytes;
				} catch (IOException ioe) {
					ConectorDMF.sendLog("Excepcion al leer los bytes del documento " + id + ":" + ioe.getMessage());
				}
			}
		}
		return documento;
	}

	// Obtener el documento
	public Set<String> getDocumentos() {
		// Returns the live key set of the index, free-area ids starting with '*' included, so
		// later changes to the index show through it.
		if (indice != null && estado != Estado.Inactivo) {
			return (indice.keySet());
		}
		return null;
	}

	// Obtener los documentos por orden en el
	// multifichero
	public ArrayList<String> getDocumentosOrdenados() {
		// Ids in on-disk order, free areas included; a new list is built on each call.
		if (ordenes != null && estado != Estado.Inactivo) {
			ArrayList<String> documentos = new ArrayList<String>();

			for (Documento documento : ordenes) {
				documentos.add(documento.getId());
			}
			return documentos;
		}
		return null;
	}

	// Salir de la ejecucion
	public void finalizarActividad() {
		// In sidecar mode, after a write session, the DMF's last-modified time is set back to the
		// value stored in the sidecar's Date line; the handle is closed before the time is set.
		try {
			if (!INDEX_INSIDE && fecha != null && estado == Estado.Escritura && fichero != null) {
				fichero.close();
				fichero = null;
				File file = new File(ficheroDMF);
				file.setLastModified(Long.valueOf(fecha));
			}

			// Clears only the gestor's own references; cached entries in mapaDMF keep their map
			// and list.
			this.desactivar();
			this.indice = null;
			this.ordenes = null;
			this.fecha = null;
		} catch (IOException ioe) {
			ConectorDMF.sendLog("Excepcion al finalizar actividad: " + ioe.getMessage());
		}
	}

	// Operaciones de Escritura sobre el fichero
	public void escribirDMF(TipoEscritura tipo, String id, String documento) {
		// The operation is chosen from tipo and from whether documento is null: Sustituir needs an
		// existing id, Crear needs a new one, and a null documento with Eliminar deletes an
		// existing id. Any other combination, such as Crear with an id already present, is only
		// logged.
		if (estado == Estado.Escritura && id != null) {
			if (documento != null) {
				if (tipo == TipoEscritura.Sustituir && indice.containsKey(id)) {
					this.replaceDocumento(id, documento);
				} else if (tipo == TipoEscritura.Crear && !indice.containsKey(id)) {
					this.addDocumento(id, documento);
				} else {
					ConectorDMF.sendLog("Operacion de escritura incorrecta: " + tipo.toString() + " " + id);
				}
			} else {
				if (tipo == TipoEscritura.Eliminar && id != null && indice.containsKey(id)) {
					this.delDocumento(id);
				} else {
					ConectorDMF.sendLog("Operacion de escritura incorrecta: " + tipo.toString() + " " + id);
				}
			}
		} else {
			ConectorDMF.sendLog("Tratando de realizar una escritura sin estado apropiado");
		}
	}

	// Operaciones de Anyadir, remplazar y
	// borrar documentos
	private void addDocumento(String id, String documento) {
		// Appends a new entry after the last one in ordenes, records it in both structures, may
		// reserve a free area after it, and then rewrites the index at the end of the written
		// data.
		try {
			int offset = 0;
			if (ordenes.size() != 0) {
				// The new header starts right after the last entry's content; with no entries, it
				// starts after the first line.
				offset = ordenes.get(ordenes.size() - 1).getOffset() + ordenes.get(ordenes.size() - 1).getSize();
			} else {
				offset = CABECERA_SIZE;
			}
			// Comprobacion para corregir el salto
			// de linea
			fichero.seek(offset - 1);
			// Makes sure a newline comes before the new header. In an empty file with a BOM,
			// offset is 21 and byte 20 is the last digit of the first line, so a newline is
			// written at 21 and the header starts at 22.
			if (fichero.read() != SALTO_LINEA) {
				fichero.write(SALTO_LINEA);
			}
			
			// Escritura en el archivo
			fichero.write(SEPARADOR);
			fichero.write(id.getBytes(charset));
			fichero.write(SEPARADOR);
			fichero.write(SALTO_LINEA);
			// The content offset lies just past the header. Adding id ab at 22 gives a form feed
			// at 22, ab at 23-24, a form feed at 25 and a newline at 26, so offset is 27; a header
			// is always the id's byte length plus 3.
			offset = (int) fichero.getFilePointer();

			// Se descarta el salto de linea final
			// del documento
			byte[] bytes = null;
			if (documento.endsWith("\n")) {
				// Only one trailing newline is dropped; the closing newline written below takes
				// its place and is not counted in the size.
				bytes = documento.substring(0, documento.length() - 1).getBytes(charset);
			} else {
				bytes = documento.getBytes(charset);
			}

			fichero.write(bytes);
			// Insertar el documento en el hashmap
			ordenes.add(new Documento(id, offset, (int) fichero.getFilePointer() - offset));
			indice.put(id, ordenes.get(ordenes.size() - 1));

			// Comprobacion para corregir el salto
			// de linea
			fichero.seek(fichero.getFilePointer() - 1);
			// Writes the closing newline unless the content already ends with one. With empty
			// content, the byte read here is the header's own newline, so nothing is written and
			// the size stays 0.
			if (fichero.read() != SALTO_LINEA) {
				fichero.write(SALTO_LINEA);
			}

			// Reservar un area libre tras los ultimos documentos
			if (!DMF_SIN_BLANCOS && ordenes.size() > 9) {
				// Looks for a free area among the last eleven positions of ordenes; a new one is
				// written after this entry only when none is found.
				Iterator<String> iterador = indice.keySet().iterator();
				boolean encontrado = false;
				while (iterador.hasNext() && !encontrado) {
					String idActual = iterador.next();
					if (idActual.startsWith("*")) {
						if (ordenes.indexOf(indice.get(idActual)) >= ordenes.size() - 11) {
							encontrado = true;
						}
					}
				}

				if (!encontrado) {
					int size = 0;
					for (int i = ordenes.size() - 10; i < ordenes.size(); i++) {
						size += ordenes.get(i).getSize();
					}
					// The size is 1% of the last ten entries' sizes, with MINIMO_BLANCOS as the
					// floor. Sizes summing to 50000 give 500; sizes summing to 12000 give 120,
					// which is raised to 200.
					size = size / 100;
					if (size < MINIMO_BLANCOS) {
						size = MINIMO_BLANCOS;
					}

					// Named after the current file position, with a counting number added when
					// that id is already taken.
					String idBlanco = "*FreeArea" + fichero.getFilePointer();
					int contador = 0;
					while (indice.containsKey(idBlanco)) {
						idBlanco = "*FreeArea" + (fichero.getFilePointer() + contador++);
					}

					fichero.write(SEPARADOR);
					fichero.write(idBlanco.getBytes(charset));
					fichero.write(SEPARADOR);
					fichero.write(SALTO_LINEA);

					Documento blanco = new Documento(idBlanco, (int) fichero.getFilePointer(), size);

					// size - 1 filler bytes plus the newline written next fill exactly size bytes,
					// so the free area ends at offset + size.
					this.escribirBlanco(size - 1);
					fichero.write(SALTO_LINEA);

					ordenes.add(blanco);
					indice.put(idBlanco, blanco);
				}
			}

			// Insertar el indice
			this.escribirIndice(fichero.getFilePointer());
		} catch (IOException e) {
			ConectorDMF.sendLog("Excepcion al anyadir documento: " + e.getMessage());
		}
	}

	// Anyadir documento (en bytes)
	public void addBytesDocumento(String id, byte[] bytes) {
		// Raw-byte variant of addDocumento: the bytes are written unchanged and no trailing
		// newline is dropped. It checks neither estado nor whether the id exists, so callers must
		// have started a write and must use a new id. Here the byte checked for a newline is the
		// one at the end of the last entry, where its closing newline sits.
		try {
			int offset = 0;
			if (ordenes.size() != 0) {
				offset = ordenes.get(ordenes.size() - 1).getOffset() + ordenes.get(ordenes.size() - 1).getSize();
			} else {
				offset = CABECERA_SIZE;
			}
			// Comprobacion para corregir el salto
			// de linea
			fichero.seek(offset);
			if (fichero.read() != SALTO_LINEA) {
				fichero.write(SALTO_LINEA);
			}
			// Escribimos las cabeceras del
			// documento
			fichero.write(SEPARADOR);
			fichero.write(id.getBytes(charset));
			fichero.write(SEPARADOR);
			fichero.write(SALTO_LINEA);
			offset = (int) fichero.getFilePointer();

			// Escribimos los contenidos del
			// documento
			fichero.write(bytes);

			ordenes.add(new Documento(id, offset, (int) fichero.getFilePointer() - offset));

			// Comprobacion para corregir el salto
			// de linea
			fichero.seek(fichero.getFilePointer() - 1);
			if (fichero.read() != SALTO_LINEA) {
				fichero.write(SALTO_LINEA);
			}

			// Insertar el documento en el
			// HashMap
			indice.put(id, ordenes.get(ordenes.size() - 1));

			// Reservar un area libre tras los ultimos documentos
			if (!DMF_SIN_BLANCOS && ordenes.size() > 9) {
				// Same free-area reservation as in addDocumento.
				Iterator<String> iterador = indice.keySet().iterator();
				boolean encontrado = false;

				while (iterador.hasNext() && !encontrado) {
					String idActual = iterador.next();
					if (idActual.startsWith("*")) {
						if (ordenes.indexOf(indice.get(idActual)) >= ordenes.size() - 11) {
							encontrado = true;
						}
					}
				}

				if (!encontrado) {
					int size = 0;
					for (int i = ordenes.size() - 10; i < ordenes.size(); i++) {
						size += ordenes.get(i).getSize();
					}
					size = size / 100;
					if (size < MINIMO_BLANCOS) {
						size = MINIMO_BLANCOS;
					}

					String idBlanco = "*FreeArea" + fichero.getFilePointer();
					int contador = 0;
					while (indice.containsKey(idBlanco)) {
						idBlanco = "*FreeArea" + (fichero.getFilePointer() + contador++);
					}

					fichero.write(SEPARADOR);
					fichero.write(idBlanco.getBytes(charset));
					fichero.write(SEPARADOR);
					fichero.write(SALTO_LINEA);

					Documento blanco = new Documento(idBlanco, (int) fichero.getFilePointer(), size);

					this.escribirBlanco(size - 1);
					fichero.write(SALTO_LINEA);

					ordenes.add(blanco);
					indice.put(idBlanco, blanco);
				}

			}
			// Insertar el indice
			this.escribirIndice(fichero.getFilePointer());
		} catch (IOException e) {
			ConectorDMF.sendLog("Excepcion al agregar documento: " + e.getMessage());
		}
	}

	// Reemplazar documento
	private void replaceDocumento(String id, String document) {
		// Overwrites the content of an existing entry and moves what follows. With no free area
		// after it, every later entry is rewritten right after the new content. If the nearest
		// later free area cannot absorb the growth, the entry is deleted and appended again at the
		// end. Otherwise only the entries up to that free area move, and the free area is resized
		// to fill the gap.
		Documento documento = indice.get(id);

		int sizeOri = documento.getSize();

		// Finds the free area with the smallest offset after this entry.
		Iterator<String> iterador = indice.keySet().iterator();
		Documento blancoCercano = null;
		Documento documentoActual = null;

		while (iterador.hasNext()) {
			String idActual = iterador.next();
			documentoActual = indice.get(idActual);
			if (idActual.startsWith("*") && documentoActual.getOffset() > documento.getOffset()) {
				if (blancoCercano == null || blancoCercano.getOffset() > documentoActual.getOffset()) {
					blancoCercano = documentoActual;
				}
			}
		}

		try {
			byte[] bytes = null;
			if (document.endsWith("\n")) {
				// One trailing "\n" is dropped, as in addDocumento.
				bytes = document.substring(0, document.length() - 1).getBytes(charset);
			} else {
				bytes = document.getBytes(charset);
			}

			if (blancoCercano == null) {

				// Later contents are read as strings before anything is overwritten, because the
				// new content may cover them; they are written back with the same charset.
				ArrayList<Documento> documentosPosteriores = new ArrayList<Documento>();
				ArrayList<String> contenidosPosteriores = new ArrayList<String>();
				for (int i = ordenes.indexOf(documento) + 1; i < ordenes.size(); i++) {
					documentosPosteriores.add(ordenes.get(i));
					contenidosPosteriores.add(this.leerDocumento(ordenes.get(i).getId()));
				}

				fichero.seek(documento.getOffset());
				fichero.write(bytes);
				// The size becomes the new byte length; the header and id stay where they were.
				documento.setSize((int) fichero.getFilePointer() - documento.getOffset());

				// Hay un caso especial en el que el
				// archivo se queda sin salto de
				// linea al final
				fichero.seek(fichero.getFilePointer() - 1);
				if (fichero.read() != SALTO_LINEA) {
					fichero.write(SALTO_LINEA);
				}

				for (int i = 0; i < documentosPosteriores.size(); i++) {
					fichero.write(SEPARADOR);
					fichero.write(documentosPosteriores.get(i).getId().getBytes(charset));
					fichero.write(SEPARADOR);
					fichero.write(SALTO_LINEA);

					// Each moved entry gets its new content offset, so ordenes keeps file order.
					documentosPosteriores.get(i).setOffset((int) fichero.getFilePointer());
					fichero.write(contenidosPosteriores.get(i).getBytes(charset));

					fichero.seek(fichero.getFilePointer() - 1);
					if (fichero.read() != SALTO_LINEA) {
						fichero.write(SALTO_LINEA);
					}
				}

				// Only in sidecar mode is the file cut here; in inside mode escribirIndice writes
				// the index from this position and cuts the file after it.
				if (!INDEX_INSIDE) {
					fichero.setLength(fichero.getFilePointer());
				}

				this.escribirIndice((int) fichero.getFilePointer());

			} else if (blancoCercano.getSize() < bytes.length - sizeOri) {
				// Growth is the new length minus the old one, and this branch runs when the growth
				// exceeds the free area's size. A shrinking entry has negative growth, so it
				// always goes to the next branch.
				delDocumento(id);
				addDocumento(id, document);
			} else {
				// El blanco cercano tiene espacio suficiente. Se reescriben los
				// documentos intermedios a continuacion del actualizado y se
				// reduce el blanco.

				ArrayList<Documento> documentosPosteriores = new ArrayList<Documento>();
				ArrayList<String> contenidosPosteriores = new ArrayList<String>();
				// Only the entries between this one and the free area move; entries after the free
				// area keep their offsets.
				for (int i = ordenes.indexOf(documento) + 1; i < ordenes.indexOf(blancoCercano); i++) {
					documentosPosteriores.add(ordenes.get(i));
					contenidosPosteriores.add(this.leerDocumento(ordenes.get(i).getId()));
				}

				fichero.seek(documento.getOffset());
				fichero.write(bytes);
				documento.setSize((int) fichero.getFilePointer() - documento.getOffset());

				// Hay un caso especial en el que el
				// archivo se queda sin salto de
				// linea al final
				fichero.seek(fichero.getFilePointer() - 1);
				if (fichero.read() != SALTO_LINEA) {
					fichero.write(SALTO_LINEA);
				}

				for (int i = 0; i < documentosPosteriores.size(); i++) {
					fichero.write(SEPARADOR);
					fichero.write(documentosPosteriores.get(i).getId().getBytes(charset));
					fichero.write(SEPARADOR);
					fichero.write(SALTO_LINEA);

					documentosPosteriores.get(i).setOffset((int) fichero.getFilePointer());
					fichero.write(contenidosPosteriores.get(i).getBytes(charset));

					fichero.seek(fichero.getFilePointer() - 1);
					if (fichero.read() != SALTO_LINEA) {
						fichero.write(SALTO_LINEA);
					}
				}

				fichero.write(SEPARADOR);
				fichero.write(blancoCercano.getId().getBytes(charset));
				fichero.write(SEPARADOR);
				fichero.write(SALTO_LINEA);

				blancoCercano.setOffset((int) fichero.getFilePointer());

				// When another entry follows, the free area is sized to end just before that
				// entry's header, at its offset minus its id length minus 3. For a next entry cd
				// at 500 with the pointer at 400 here, the size is 500 - 5 - 400 = 95.
				if (ordenes.size() > ordenes.indexOf(blancoCercano) + 1) {
					Documento siguiente = ordenes.get((ordenes.indexOf(blancoCercano) + 1));
					blancoCercano.setSize(siguiente.getOffset() - (3 + siguiente.getId().getBytes(charset).length)
							- (int) fichero.getFilePointer());

					this.escribirBlanco(blancoCercano.getSize() - 1);
					fichero.write(SALTO_LINEA);
				} else {
					// As the last entry, the free area simply loses the growth in bytes.
					blancoCercano.setSize(blancoCercano.getSize() - (bytes.length - sizeOri));
					this.escribirBlanco(blancoCercano.getSize() - 1);
					fichero.write(SALTO_LINEA);
				}
				// The index follows the last entry. A free area already ends with its newline
				// inside its size, while a document's closing newline sits one byte past its size,
				// hence the extra 1.
				if (ordenes.get(ordenes.size() - 1).getId().startsWith("*")) {
					this.escribirIndice(ordenes.get(ordenes.size() - 1).getOffset() + ordenes.get(ordenes.size() - 1).getSize());
				} else {
					this.escribirIndice(ordenes.get(ordenes.size() - 1).getOffset() + ordenes.get(ordenes.size() - 1).getSize() + 1);
				}
			}
		} catch (IOException ioe) {
			ConectorDMF.sendLog("Excepcion al sustituir documento: " + ioe.getMessage());
		}
	}

	// Actualizar documento
	private void updateDocumento(String docId, int posicionDoc, int altOffset) {
		// Used by delDocumento after the deleted entry has been emptied on disk and removed from
		// ordenes. It rewrites the entry at posicionDoc and every entry after it back to back from
		// that entry's header, which closes the gap left by the deleted header. It then cuts the
		// file in sidecar mode and rewrites the index.
		try {
			Documento documento = null;
			byte[] contenido = null;

			ArrayList<String> contenidos = new ArrayList<String>();
			ArrayList<Documento> documentos = new ArrayList<Documento>();

			documento = ordenes.get(posicionDoc);
			contenido = this.leerBytesDocumento(documento.getId());

			// All contents are read before writing starts, because the rewrite moves entries over
			// bytes not yet read.
			for (int i = 0; i < ordenes.size(); i++) {
				documentos.add(ordenes.get(i));
				contenidos.add(this.leerDocumento(ordenes.get(i).getId()));
			}

			// Usaremos la altOffset como
			// referencia para saber si el documento
			// borrado es el primero en el archivo y
			// por lo tanto se encuentra en una
			// posicion especial.
			if (altOffset != -1) {
				// When the deleted document was the first one in the file, its header (altOffset
				// bytes) still stands before the header of the new first document.
				fichero.seek(documento.getOffset() - (documento.getId().getBytes(charset).length + 3) - altOffset);
			} else {
				fichero.seek(documento.getOffset() - (documento.getId().getBytes(charset).length + 3));
			}

			fichero.write(SEPARADOR);
			fichero.write(documento.getId().getBytes(charset));
			fichero.write(SEPARADOR);
			fichero.write(SALTO_LINEA);

			documento.setOffset((int) fichero.getFilePointer());

			fichero.write(contenido);

			// Hay un caso especial en el que el
			// archivo se queda sin salto de linea al
			// final
			fichero.seek(fichero.getFilePointer() - 1);
			if (fichero.read() != SALTO_LINEA) {
				fichero.write(SALTO_LINEA);
			}

			for (int i = ordenes.indexOf(documento) + 1; i < documentos.size(); i++) {

				fichero.write(SEPARADOR);
				fichero.write(documentos.get(i).getId().getBytes(charset));
				fichero.write(SEPARADOR);
				fichero.write(SALTO_LINEA);

				documentos.get(i).setOffset((int) fichero.getFilePointer());
				fichero.write(contenidos.get(i).getBytes(charset));

				fichero.seek(fichero.getFilePointer() - 1);
				if (fichero.read() != SALTO_LINEA) {
					fichero.write(SALTO_LINEA);
				}
			}

			// Recortamos ultimo blanco
			if (!INDEX_INSIDE) {
				fichero.setLength(fichero.getFilePointer());
			}

			this.escribirIndice((int) fichero.getFilePointer());

		} catch (IOException ioe) {
			ConectorDMF.sendLog("Excepcion al actualizar documento: " + ioe.getMessage());
		} catch (Exception e) {
			ConectorDMF.sendLog("Excepcion al actualizar documento: " + e.getMessage());
		}
	}

	// Eliminar el documento
	private void delDocumento(String id) {
		// Removes an entry. With free areas enabled and more than 30 bytes of content, the entry
		// becomes a free area in place. Otherwise its content is emptied through replaceDocumento,
		// it is dropped from both structures, and updateDocumento packs the remaining entries
		// together. The index is then written after the last remaining entry.
		try {
			Documento documento = indice.get(id);
			int posicionDoc = 0;
			if (!DMF_SIN_BLANCOS && documento.getSize() > 30) {
				String idBlanco = "*FreeArea" + documento.getOffset();
				int contador = 0;
				while (indice.containsKey(idBlanco)) {
					idBlanco = "*FreeArea" + (documento.getOffset() + contador++);
				}

				// Steps back over the header (id bytes + 3) to rewrite it with the free-area id.
				fichero.seek(documento.getOffset() - (id.getBytes(charset).length + 3));

				fichero.write(SEPARADOR);
				fichero.write(idBlanco.getBytes(charset));
				fichero.write(SEPARADOR);
				fichero.write(SALTO_LINEA);

				// The free area keeps the old end. Id ab at offset 27 with size 100 ends at 127;
				// the new header *FreeArea27 takes 14 bytes from 22, so the offset becomes 36 and
				// the size 100 + 27 - 36 = 91.
				documento.setSize(documento.getSize() + documento.getOffset() - (int) fichero.getFilePointer());
				documento.setOffset((int) fichero.getFilePointer());
				this.escribirBlanco(documento.getSize() - 1);
				fichero.write(SALTO_LINEA);
				// The same object stays in ordenes, now under the free-area id.
				indice.remove(id);
				indice.put(idBlanco, documento);
				documento.setId(idBlanco);
			} else {
				// El -1 es inoperativo, se usa para
				// modificar el updateDocumento en caso
				// de ser el primer documento
				int altOffset = -1;

				// Empties the content on disk first; the entry's header stays where it was.
				replaceDocumento(id, "");

				// The offset moves back to the start of the header, where repacking begins.
				fichero.seek(documento.getOffset() - (id.getBytes(charset).length + 3));
				documento.setOffset((int) fichero.getFilePointer());

				posicionDoc = ordenes.indexOf(documento);

				// posicionDoc ends up 0 in both branches, so updateDocumento always starts from
				// the first remaining entry. When the deleted entry was first, its leftover header
				// sits before that entry, and altOffset moves the start back over it.
				if (posicionDoc == 0) {
					// The header length; updateDocumento uses this value to place the first
					// document.
					altOffset = id.getBytes(charset).length + 3;
				} else {
					posicionDoc = 0;
				}

				ordenes.remove(documento);
				indice.remove(id);
				if (ordenes.isEmpty()) {
					// Sin documentos solo queda la linea de cabecera
					fichero.setLength(CABECERA_SIZE + 1);
				} else {
					updateDocumento(id, posicionDoc, altOffset);
				}
			}

			// Same index position rule as at the end of replaceDocumento; with no entries left,
			// the index goes right after the first line's newline.
			if (ordenes.size() > 0) {
				if (ordenes.get(ordenes.size() - 1).getId().startsWith("*")) {
					this.escribirIndice(ordenes.get(ordenes.size() - 1).getOffset() + ordenes.get(ordenes.size() - 1).getSize());
				} else {
					this.escribirIndice(ordenes.get(ordenes.size() - 1).getOffset() + ordenes.get(ordenes.size() - 1).getSize() + 1);
				}
			} else {
				this.escribirIndice(CABECERA_SIZE + 1);
			}
		} catch (IOException e) {
			ConectorDMF.sendLog("Excepcion al eliminar documento: " + e.getMessage());
		}

	}

	// Metodo de generacion y escritura del
	// indice
	private void escribirIndice(long offset) {
		// Rewrites the index for the current entries after merging adjacent free areas, and
		// rewrites the first line with the version tag and SIZE_DMF. Inside mode writes the index
		// at offset and cuts the file there; sidecar mode replaces the sidecar file. Afterwards
		// the handle is reopened at the position it had.
		ArrayList<Byte> listB = new ArrayList<Byte>();
		try {
			// Compactar fichero
			this.compactarBlancos();

			if (INDEX_INSIDE) {
				// Comprobamos que se encuentra un salto
				// de linea antes de la @

				fichero.seek(offset - 1);
				if (fichero.read() == ARROBA) {
					// Retroceder una posicion
					fichero.seek(offset - 1);
				}

				// If the byte before offset is not a newline, one is written at offset and the
				// index follows it, so @Header@ always starts a line.
				fichero.seek(offset - 1);
				if (fichero.read() != SALTO_LINEA) {
					fichero.write(SALTO_LINEA);
				}
				// Escribir cabecera del indice
				pasaAlaLista(listB, CABECERA_INDICE.getBytes(charset));
				// @Header@ and a newline, then '@', the number of ids in indice, and a newline.
				pasaAlaLista(listB, (byte) SALTO_LINEA);
				pasaAlaLista(listB, (byte) ARROBA);
				pasaAlaLista(listB, String.valueOf(indice.size()).getBytes(charset));
				pasaAlaLista(listB, (byte) SALTO_LINEA);

				String md5 = "md5";

				// One line per entry in ordenes: an 8-digit hex offset, '@', an 8-digit hex size,
				// '@', '0' for a free area or the literal md5 for a document, then /id/ and a
				// newline. Offset 27 and size 3 for ab give 0000001b@00000003@md5/ab/.
				for (int i = 0; i < ordenes.size(); i++) {
					Documento actual = ordenes.get(i);
					String id = actual.getId();
					String valor = Integer.toHexString(actual.getOffset());
					while (valor.length() < 8) {
						valor = "0" + valor;
					}

					pasaAlaLista(listB, valor.getBytes(charset));
					pasaAlaLista(listB, (byte) ARROBA);

					valor = Integer.toHexString(actual.getSize());
					while (valor.length() < 8) {
						valor = "0" + valor;
					}

					pasaAlaLista(listB, valor.getBytes(charset));
					pasaAlaLista(listB, (byte) ARROBA);

					if (id.startsWith("*")) {
						pasaAlaLista(listB, (byte) 48);
					} else {
						pasaAlaLista(listB, md5.getBytes(charset));
					}

					pasaAlaLista(listB, (byte) BARRA);
					pasaAlaLista(listB, id.getBytes(charset));
					pasaAlaLista(listB, (byte) BARRA);
					pasaAlaLista(listB, (byte) SALTO_LINEA);
				}

				// El indice va tras los documentos y el fichero termina con el indice
				fichero.write(this.pasaAArray(listB));
				// Cuts the file right after the index, so no bytes of an older, longer index
				// remain.
				fichero.setLength(fichero.getFilePointer());
				listB = new ArrayList<Byte>();

				// Escritura en la version DMF
				fichero.seek(0);
				// The first line is rewritten at offset 0 with the same fixed length.
				if (B_BOM) {
					pasaAlaLista(listB, (byte) EF);
					pasaAlaLista(listB, (byte) BB);
					pasaAlaLista(listB, (byte) BF);
				}

				pasaAlaLista(listB, version.getVersion().getBytes(charset));
				pasaAlaLista(listB, (byte) ARROBA);
				pasaAlaLista(listB, SIZE_DMF.getBytes(charset));
				pasaAlaLista(listB, (byte) SALTO_LINEA);

				fichero.write(this.pasaAArray(listB));
				listB = new ArrayList<Byte>();
			} else {

				// The sidecar is recreated from scratch on every write.
				File indiceDMF = new File(ficheroIndice);
				if (indiceDMF.exists()) {
					indiceDMF.delete();
				}
				indiceDMF.createNewFile();

				// The first line is rewritten before the CRC is taken, so the stored CRC covers
				// the DMF as it stands after this call.
				fichero.seek(0);
				// Escritura en archivo principal

				if (B_BOM) {
					pasaAlaLista(listB, (byte) EF);
					pasaAlaLista(listB, (byte) BB);
					pasaAlaLista(listB, (byte) BF);
				}

				pasaAlaLista(listB, version.getVersion().getBytes(charset));
				pasaAlaLista(listB, (byte) ARROBA);
				pasaAlaLista(listB, SIZE_DMF.getBytes(charset));
				pasaAlaLista(listB, (byte) SALTO_LINEA);

				fichero.write(this.pasaAArray(listB));
				listB = new ArrayList<Byte>();

				RandomAccessFile writer = new RandomAccessFile(indiceDMF, "rws");
				pasaAlaLista(listB, CABECERA_INFO.getBytes(charset));
				pasaAlaLista(listB, INFO_CRC.getBytes(charset));
				pasaAlaLista(listB, generarCRC().getBytes(charset));
				pasaAlaLista(listB, (byte) SALTO_LINEA);

				pasaAlaLista(listB, CABECERA_INFO.getBytes(charset));
				pasaAlaLista(listB, INFO_DATE.getBytes(charset));
				// This time is kept in fecha and restored by finalizarActividad, so the Date check
				// passes on the next load.
				fecha = obtenerFecha();
				pasaAlaLista(listB, fecha.getBytes(charset));
				pasaAlaLista(listB, (byte) SALTO_LINEA);

				// Escribir cabecera del indice
				pasaAlaLista(listB, CABECERA_INDICE.getBytes(charset));
				pasaAlaLista(listB, (byte) SALTO_LINEA);
				pasaAlaLista(listB, (byte) ARROBA);
				pasaAlaLista(listB, String.valueOf(indice.size()).getBytes(charset));
				pasaAlaLista(listB, (byte) SALTO_LINEA);

				String md5 = "md5";

				for (int i = 0; i < ordenes.size(); i++) {
					Documento actual = ordenes.get(i);
					String id = actual.getId();
					String valor = Integer.toHexString(actual.getOffset());
					while (valor.length() < 8) {
						valor = "0" + valor;
					}

					pasaAlaLista(listB, valor.getBytes(charset));
					pasaAlaLista(listB, (byte) ARROBA);

					valor = Integer.toHexString(actual.getSize());
					while (valor.length() < 8) {
						valor = "0" + valor;
					}

					pasaAlaLista(listB, valor.getBytes(charset));
					pasaAlaLista(listB, (byte) ARROBA);

					if (id.startsWith("*")) {
						pasaAlaLista(listB, (byte) 48);
					} else {
						pasaAlaLista(listB, md5.getBytes(charset));
					}

					pasaAlaLista(listB, (byte) BARRA);
					pasaAlaLista(listB, id.getBytes(charset));
					pasaAlaLista(listB, (byte) BARRA);
					pasaAlaLista(listB, (byte) SALTO_LINEA);
				}

				// Escritura en el indice
				writer.write(this.pasaAArray(listB));
				writer.close();
				listB = new ArrayList<Byte>();
			}

			long posicion = fichero.getFilePointer();
			fichero.close();
			fichero = new RandomAccessFile(ficheroDMF, "rws");
			fichero.seek(posicion);

		} catch (IOException e) {
			ConectorDMF.sendLog("Excepcion al escribir el indice: " + e.getMessage());
		}
	}

	// Pasar de ArrayList<Byte> a Array Byte[]
	private byte[] pasaAArray(ArrayList<Byte> listB) {
		byte[] res = new byte[listB.size()];
		for (int i = 0; i < listB.size(); i++) {
			res[i] = listB.get(i).byteValue();
		}
		return res;
	}

	// Pasar array de bytes a lista
	private void pasaAlaLista(ArrayList<Byte> listB, byte... bytes) {
		for (byte b : bytes) {
			listB.add(b);
		}
	}

	private void generarIndiceExterno() {
		try {
			File indiceDMF = new File(ficheroIndice);

			if (indiceDMF.exists()) {
				indiceDMF.delete();
			}
			indiceDMF.createNewFile();

			// Se borra el indice si se encontraba
			// previamente
			if (indice == null) {
				indice = new HashMap<String, Documento>();
			}
			if (ordenes == null) {
				ordenes = new ArrayList<Documento>();
			}
			// Both structures are cleared even when they already hold entries, so the scan is
			// their only source.
			indice.clear();
			ordenes.clear();

			RandomAccessFile reader = new RandomAccessFile(new File(ficheroDMF), "rws");
			FileOutputStream fos = new FileOutputStream(ficheroIndice);

			int caracter;
			boolean leyendoFichero = false;
			reader.seek(0);
			String nombreFichero = null;
			int offset = 0;
			int offsetFin = 0;
			int ultimoSaltoLinea = 0;
			int primeraArroba = -1;

			while ((caracter = reader.read()) != -1) {

				// Form feeds alternate between opening and closing a header; leyendoFichero is
				// true between the two.
				if (caracter == SEPARADOR) {
					if (leyendoFichero) {
						// Closing form feed: the newline after it is skipped, so offset is the
						// first content byte.
						reader.read();
						offset = (int) reader.getFilePointer();
						leyendoFichero = false;
					} else {
						// For an opening form feed at p, offsetFin is p - 1, the previous entry's
						// closing newline, which is left out of its size. With ab at offset 27
						// holding xyz, the next form feed is at 31, so offsetFin is 30 and the
						// size 3.
						offsetFin = (int) reader.getFilePointer() - 2;

						leyendoFichero = true;
						if (nombreFichero != null) {
							this.agregarDocumentoIndiceExterno(nombreFichero, offset, offsetFin - offset);
						}
						// readLine returns "id" plus the closing separator, which
						// agregarDocumentoIndiceExterno strips, one char per byte, so its bytes
						// are decoded again in the gestor's charset. Stepping back 2 makes the
						// next read return that closing separator, so the toggle branch above runs.
						nombreFichero = new String(reader.readLine().getBytes("ISO-8859-1"), charset);
						reader.seek(reader.getFilePointer() - 2);
					}
				} else if (caracter == ARROBA) {
					// Only a line "@Header@" is kept; in the inside index layout that marks where
					// the index starts, so the last document must end before it. Other lines that
					// open with '@' are document content.
					if (ultimoSaltoLinea == (int) reader.getFilePointer() - 1 && primeraArroba == -1) {
						// Each line starting with '@' is tested until one reads @Header@, whose
						// position is then kept in primeraArroba; the reader then steps back to
						// just after the '@' to go on scanning.
						if (CABECERA_INDICE.equals("@" + reader.readLine())) {
							primeraArroba = ultimoSaltoLinea + 1;
						}
						reader.seek(ultimoSaltoLinea + 1);
					}
				} else if (caracter == SALTO_LINEA) {
					// Position just past the latest newline, that is, the start of the current
					// line.
					ultimoSaltoLinea = (int) reader.getFilePointer();
				}

			}
			// The last entry has no following header, so it ends at @Header@ when that comes after
			// it, and otherwise at the end of the file.
			if (nombreFichero != null) {
				offsetFin = (int) reader.getFilePointer();

				// Se comprueba si la primera @ a principio de linea se situa
				// despues del separador y el nombre del ultimo documento.
				if (primeraArroba > offset) {
					agregarDocumentoIndiceExterno(nombreFichero, offset, primeraArroba - offset - 2);

				} else {
					// The line break that ends the last document is left out, as for the others.
					this.agregarDocumentoIndiceExterno(nombreFichero, offset, offsetFin - offset - 1);
				}
			}

			// Escribir informacion del fichero
			fos.write(CABECERA_INFO.getBytes(charset));
			fos.write(INFO_CRC.getBytes(charset));
			fos.write(generarCRC().getBytes(charset));
			fos.write(SALTO_LINEA);

			fos.write(CABECERA_INFO.getBytes(charset));
			fos.write(INFO_DATE.getBytes(charset));
			fecha = obtenerFecha();
			fos.write(fecha.getBytes(charset));
			fos.write(SALTO_LINEA);

			// Escribir cabecera del indice
			fos.write(CABECERA_INDICE.getBytes(charset));
			fos.write(SALTO_LINEA);

			fos.write(ARROBA);
			fos.write(String.valueOf(ordenes.size()).getBytes(charset));
			fos.write(SALTO_LINEA);

			// Same entry line format as escribirIndice.
			for (Documento d : ordenes) {
				String stringOffset = Integer.toHexString(d.getOffset());
				String stringSize = Integer.toHexString(d.getSize());

				while (stringOffset.length() < 8) {
					stringOffset = "0" + stringOffset;
				}
				while (stringSize.length() < 8) {
					stringSize = "0" + stringSize;
				}

				fos.write(stringOffset.getBytes(charset));
				fos.write(ARROBA);
				fos.write(stringSize.getBytes(charset));

				fos.write(ARROBA);
				if (d.getId().startsWith("*")) {
					fos.write("0".getBytes(charset));
				} else {
					fos.write("md5".getBytes(charset));
				}

				fos.write(BARRA);
				fos.write(d.getId().getBytes(charset));
				fos.write(BARRA);
				fos.write(SALTO_LINEA);
			}
			Collections.sort(ordenes, new ComparadorOffset());

			reader.close();
			fos.flush();
			fos.close();
		} catch (Exception e) {
			ConectorDMF.sendLog("Excepcion al escribir el indice externo: " + e.getMessage());
		}
	}

	private void agregarDocumentoIndiceExterno(String nombreFichero, int offset, int size) {
		// Drops the last char of the name, which is the closing form feed that readLine returned
		// along with the id.
		Documento d = new Documento(nombreFichero.substring(0, nombreFichero.length() - 1), offset, size);
		indice.put(d.getId(), d);
		ordenes.add(d);
	}

	/**
	 * Text report of an entry's size and offset; indice must already be loaded.
	 */
	public String getInfoDocumentoTexto(String id) {
		String info = "Informacion sobre el archivo: " + id + "\n";
		if (indice.containsKey(id)) {
			info += "Size: " + indice.get(id).getSize() + " Offset: " + indice.get(id).getOffset();
		} else {
			info += "Archivo no disponible";
		}
		return info;
	}

	/**
	 * Returns the Documento held in the index rather than a copy, so changes to it change the
	 * index; null for an unknown id.
	 */
	public Documento getInfoDocumento(String id) {
		Documento documento = null;

		if (indice.containsKey(id)) {
			documento = indice.get(id);
		}
		return documento;
	}

	public VersionDMF getVersion() {
		return version;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		// Unsupported names are ignored without notice; the charset is static and applies to every
		// file handled afterwards.
		if (Charset.isSupported(charset)) {
			GestorDMF.charset = charset;
		}
	}

	/**
	 * Merges each run of consecutive free areas in ordenes into its first one. The first grows to
	 * the end of the last and its span is refilled; the others are dropped from both structures
	 * once the walk ends. ordenes must be sorted by offset for a run to be contiguous on disk.
	 */
	private void compactarBlancos() {
		ArrayList<Documento> blancos = new ArrayList<Documento>();
		ArrayList<String> nombres = new ArrayList<String>();
		ArrayList<Documento> blancosEliminar = new ArrayList<Documento>();
		ArrayList<String> nombresEliminar = new ArrayList<String>();

		// Runs one step past the end so that a run of free areas closing the list is still merged.
		for (int j = 0; j <= ordenes.size(); j++) {
			Documento documento = null;

			if (j < ordenes.size()) {
				documento = ordenes.get(j);
			}
			if (documento != null && documento.getId().startsWith("*")) {
				blancos.add(documento);
				nombres.add(documento.getId());
			} else {
				if (!blancos.isEmpty()) {

					if (blancos.size() > 1) {
						for (int i = 1; i < blancos.size(); i++) {
							blancosEliminar.add(blancos.get(i));
							nombresEliminar.add(nombres.get(i));
						}
						Documento blancoPrimero = blancos.get(0);
						Documento blancoUltimo = blancos.get(blancos.size() - 1);

						// Free areas at offset 100 with size 50 and at 163 with size 40 merge into
						// one at 100 of size 163 + 40 - 100 = 103.
						blancoPrimero.setSize(blancoUltimo.getOffset() + blancoUltimo.getSize() - blancoPrimero.getOffset());

						try {
							// The size - 1 filler bytes also overwrite the later headers. The last
							// byte of the span is left as it is: the closing newline of the last
							// free area.
							fichero.seek(blancoPrimero.getOffset());
							this.escribirBlanco(blancoPrimero.getSize() - 1);

						} catch (IOException e) {
							ConectorDMF.sendLog("Excepcion al compactar blancos: " + e.getMessage());
						}
					}

					blancos.clear();
					nombres.clear();
				}
			}
		}

		// Removal waits until after the walk so the loop over ordenes is not disturbed.
		if (!blancosEliminar.isEmpty()) {

			for (Documento documento : blancosEliminar) {
				ordenes.remove(documento);
			}
			for (String nombre : nombresEliminar) {
				indice.remove(nombre);
			}

		}
	}

	// Verifica si un fichero es DMF o no
	public static boolean isDMF(String fichero) {
		// Returns whether iniciarLectura accepts the file, then ends the session on the shared
		// instance.
		GestorDMF gestor = getGestorDMF();
		boolean dmf = gestor.iniciarLectura(fichero);
		gestor.finalizarActividad();
		return dmf;
	}

	// Verifica que un fichero DMF se encuentra
	// en condiciones optimas
	public static boolean checkDMF(String fichero) {
		// Opens the file for reading, then checks each entry's framing on disk. The two bytes
		// before its offset must be a form feed and a newline, and the byte right after its
		// content must be a form feed, a newline, '@' or the end of the file. Any mismatch,
		// exception, failed open or null path gives false.
		boolean valido = true;
		if (fichero != null) {
			GestorDMF gestor = getGestorDMF();
			if (gestor.iniciarLectura(fichero)) {
				// A second handle does the checks while the gestor keeps its own handle open.
				try (RandomAccessFile accesor = new RandomAccessFile(fichero, "rws")) {
					for (String documento : gestor.getDocumentos()) {
						Documento documentoDMF = gestor.indice.get(documento);
						accesor.seek(documentoDMF.getOffset() - 2);
						int actual = accesor.read();
						if (actual != SEPARADOR || accesor.read() != SALTO_LINEA) {
							valido = false;
							break;
						} else {
							accesor.seek(documentoDMF.getOffset() + documentoDMF.getSize());

							actual = accesor.read();
							if (actual != SEPARADOR && actual != SALTO_LINEA && actual != ARROBA && actual != -1) {
								valido = false;
								break;
							}
						}
					}
				} catch (Exception e) {
					valido = false;
				}
			} else {
				valido = false;
			}
			gestor.finalizarActividad();
		} else {
			valido = false;
		}
		return valido;
	}

	// Crear un fichero DMF vacio
	public String crearDMFvacio(String fichero) {
		return this.crearDMFvacio(fichero, null);
	}

	// Crear un fichero DMF vacio
	public String crearDMFvacio(String fichero, VersionDMF version) {
		// Creates or replaces the file and writes only the first line, plus the index start lines
		// in inside mode. For a directory, a new temp-named .xml file is created inside it
		// instead. Returns the absolute path, or null on failure.
		String rutaDMF = null;
		try {
			File ficheroDMF = new File(fichero);
			if (ficheroDMF.isDirectory()) {
				ficheroDMF = File.createTempFile("temp", ".xml", new File(ficheroDMF.getAbsolutePath()));
			} else {
				if (ficheroDMF.exists()) {
					ficheroDMF.delete();
				}
				ficheroDMF.createNewFile();
			}

			// Drops a cached index for this path; the cache is keyed by the path string callers
			// passed, so this matches only when they passed the absolute path.
			if (mapaDMF != null && mapaDMF.containsKey(ficheroDMF.getAbsolutePath())) {
				mapaDMF.remove(ficheroDMF.getAbsolutePath());
			}

			FileOutputStream fos = new FileOutputStream(ficheroDMF);

			// The tag plus '@' and eight digits makes 18 bytes, so with the BOM the line has
			// length CABECERA_SIZE. In sidecar mode no newline is written; the first addDocumento
			// supplies it.
			String ficheroVacio = VersionDMF.VERSION_ACTUAL.getVersion() + "@00000030";
			this.setVersion(VersionDMF.VERSION_ACTUAL);
			if (version != null) {
				switch (version) {
				case VERSION_INDICE_REVERSO:
				case VERSION_ORIGINAL:
					// Both older versions get the DMF-01.01 tag, while setVersion below records
					// the version that was asked for.
					ficheroVacio = VersionDMF.VERSION_INDICE_REVERSO.getVersion() + "@00000027";
					break;
				default:
					break;
				}
				this.setVersion(version);
			}

			// B_BOM here follows the version just set.
			if (B_BOM) {
				fos.write(EF);
				fos.write(BB);
				fos.write(BF);
			}

			fos.write(ficheroVacio.getBytes(charset));
			if (INDEX_INSIDE) {
				fos.write(SALTO_LINEA);
				fos.write(CABECERA_INDICE.getBytes(charset));
				fos.write(SALTO_LINEA);
				fos.write(ARROBA);
				fos.write(String.valueOf(0).getBytes(charset));
			} else {
				// Deletes a sidecar named after the full path plus idx; for example, dir/datos.dmf
				// gives dir/datos.dmfidx.
				File ficheroIndice = new File(ficheroDMF.getAbsoluteFile() + "idx");
				if (ficheroIndice.exists()) {
					ficheroIndice.delete();
				}
			}
			fos.flush();
			fos.close();
			rutaDMF = ficheroDMF.getAbsolutePath();
		} catch (Exception e) {
			ConectorDMF.sendLog("Excepcion al generar el fichero DMF: " + e.getMessage());
			rutaDMF = null;
		}
		return rutaDMF;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Cloning is refused, so the single instance stays the only one.
		throw new CloneNotSupportedException();
	}

	public VersionDMF getVersionActual() {
		return DEFAULT_VERSION;
	}

	// Elimina los blancos de un fichero.
	public static void eliminarBlancos(String dmfOriginal, String dmfDestino) {
		// Copies every document, skipping free areas, from dmfOriginal into a new dmfDestino one
		// at a time in offset order, so the copy is packed with no free areas. Each document costs
		// a read session on the original and a write session on the copy. DMF_SIN_BLANCOS is left
		// true afterwards.
		GestorDMF gestor = getGestorDMF();
		File ficheroOri = new File(dmfOriginal);
		File ficheroDes = new File(dmfDestino);

		if (ficheroOri.exists() && ficheroOri.isFile()) {
			if (ficheroDes.exists()) {
				ficheroDes.delete();
			}

			gestor.crearDMFvacio(ficheroDes.getAbsolutePath());
			// Opened for writing only to load, or rebuild, the original's index.
			gestor.iniciarEscritura(ficheroOri.getAbsolutePath());
			ArrayList<Documento> documentos = new ArrayList<Documento>();
			Iterator<String> iterador = gestor.getDocumentos().iterator();

			while (iterador.hasNext()) {
				Documento actual = gestor.getInfoDocumento(iterador.next());
				if (!actual.getId().startsWith("*")) {
					documentos.add(actual);
				}
			}
			gestor.finalizarActividad();
			Collections.sort(documentos, new ComparadorOffset());

			DMF_SIN_BLANCOS = true;
			for (int i = 0; i < documentos.size(); i++) {
				gestor.iniciarLectura(ficheroOri.getAbsolutePath());
				String texto = gestor.leerDocumento(documentos.get(i).getId());
				gestor.finalizarActividad();

				gestor.iniciarEscritura(ficheroDes.getAbsolutePath());
				gestor.escribirDMF(TipoEscritura.Crear, documentos.get(i).getId(), texto);
				gestor.finalizarActividad();
			}
		}
	}

	// Definir modo de ejecucion
	public void setModoDesarrollo(boolean valor) {
		// Outside development mode, reopening a file reuses its cached index instead of reading
		// the disk.
		MODO_DESARROLLO = valor;
	}

	// Definir si soportamos o no DMF con
	// blancos
	public void setModoSinBlancos(boolean valor) {
		// With false, free areas are reserved after additions and left in place of large deleted
		// entries.
		DMF_SIN_BLANCOS = valor;
	}

	// Crea un indice
	public String obtenerIndice(String nombreFichero) {
		// Builds an entry header string: form feed, name, form feed, newline.
		byte[] bSeparador = { SEPARADOR };
		byte[] bSaltoLinea = { SALTO_LINEA };
		String strSeparador = new String(bSeparador);
		String strSaltoLinea = new String(bSaltoLinea);
		StringBuilder indice = new StringBuilder();
		try {
			indice.append(strSeparador);
			indice.append(nombreFichero);
			indice.append(strSeparador);
			indice.append(strSaltoLinea);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return indice.toString();
	}

	// Comprueba que el fichero CRC tenga
	// correcto
	private boolean comprobarCRC(String dato) {
		boolean correcto = false;
		try {
			correcto = dato.equals(generarCRC());
		} catch (Exception e) {
			// Nothing Here!
		}
		return correcto;
	}

	// Comprueba que la fecha del fichero y la
	// almacenada son iguales
	private boolean comprobarFecha(String dato) {
		boolean correcto = false;
		try {
			correcto = dato.equals(obtenerFecha());
		} catch (Exception e) {
			// Nothing Here!
		}
		return correcto;
	}

	// Sin comprobaciones adicionales: siempre es correcto
	private boolean comprobarOtros(String dato) {
		return true;
	}

	// Genera un CRC para el DMF
	private String generarCRC() {
		// CRC32 of the whole DMF as a decimal string, or an empty string when no file is set or
		// reading fails.
		String crc = "";

		if (ficheroDMF != null) {
			try {
				RandomAccessFile f = new RandomAccessFile(ficheroDMF, "rws");
				// Reads the whole file into one buffer whose size is an int cast of the file
				// length.
				byte[] bytes = new byte[(int) f.length()];
				f.read(bytes);
				f.close();

				CRC32 crc32 = new CRC32();
				crc32.update(bytes);
				crc = String.valueOf(crc32.getValue());
			} catch (Exception e) {
				ConectorDMF.sendLog(e, "Excepcion al generar el CRC");
			}
		}
		return crc;
	}

	// Obtener la ultima fecha de modificacion
	private String obtenerFecha() {
		// Last-modified time in milliseconds as text; a missing file gives 0.
		File fileDMF = new File(ficheroDMF);
		return String.valueOf(fileDMF.lastModified());
	}

	// Obtener el nombre del fichero indice
	private String getFicheroIndice() {
		// Replaces the last extension of the DMF name with .dmfidx in the same directory:
		// datos.tar.gz gives datos.tar.dmfidx, and datos gives datos.dmfidx.
		File fileDMF = new File(ficheroDMF).getAbsoluteFile();
		String fichero = fileDMF.getParentFile().getAbsolutePath() + File.separator
				+ fileDMF.getName().replaceAll("\\.[^.]*$", "") + EXTENSION_INDICE;
		return fichero;
	}

	// Metodos relacionados con la version del
	// archivo
	private void setVersion(VersionDMF version) {
		// null, as returned for an unknown tag, selects the current layout. The flags are static,
		// so they hold for whatever file is handled next until another version is set.
		if (version == null) {
			B_BOM = true;
			INDEX_INSIDE = false;
			this.version = VersionDMF.VERSION_ACTUAL;
		} else {
			switch (version) {
			case VERSION_ORIGINAL:
			case VERSION_INDICE_REVERSO:
				B_BOM = false;
				INDEX_INSIDE = true;
				break;
			case VERSION_ACTUAL:
				B_BOM = true;
				INDEX_INSIDE = false;
				break;
			}
			this.version = version;
		}
		actualizarConstantes();
	}

	private void actualizarConstantes() {
		CABECERA_SIZE = B_BOM ? 21 : 18;
	}

	// Desactivar el gestor
	private void desactivar() throws IOException {
		// Leaves indice and ordenes untouched; finalizarActividad clears them.
		estado = Estado.Inactivo;
		if (fichero != null) {
			fichero.close();
		}
		ficheroDMF = null;
		fichero = null;
		ficheroIndice = null;
	}

	// Escribir blancos haciendo distincion con
	// la version.
	private void escribirBlanco(int size) throws IOException {
		// Writes size filler bytes: spaces when the index is inside the file, newlines otherwise.
		// Callers pass the area size minus one and write the closing newline themselves; a size of
		// zero or less writes nothing.
		for (int i = 0; i < size; i++) {
			if (INDEX_INSIDE) {
				fichero.write(ESPACIO);
			} else {
				fichero.write(SALTO_LINEA);
			}
		}
	}

}
