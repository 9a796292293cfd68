package es.altenor.gestordmf.estructuras;

/**
 * Entrada del indice de un DMF: el id del documento, el offset de su contenido
 * dentro del fichero y su tamaño en bytes
 */
public class Documento {

	/**
	 * El id del documento
	 */
	private String id;

	/**
	 * Posicion del primer byte del contenido en el DMF
	 */
	private int offset;

	/**
	 * Tamaño del contenido en bytes
	 */
	private int size;

	/**
	 * Crea una entrada del indice
	 * @param id el id del documento
	 * @param offset la posicion del contenido en el DMF
	 * @param size el tamaño del contenido en bytes
	 */
	public Documento(String id, int offset, int size) {
		// Offset and size are ints, so positions and sizes only go up to Integer.MAX_VALUE bytes.
		this.id = id;
		this.offset = offset;
		this.size = size;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getOffset() {
		return offset;
	}

	/**
	 * Changing the offset of an entry held in a collection ordered by ComparadorOffset leaves that
	 * collection out of order.
	 */
	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}
}
