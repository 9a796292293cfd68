package es.altenor.gestordmf.enums;

/**
 * Los tipos de escrituras que podemos realizar sobre un dmf
 */
public enum TipoEscritura {
	/**
	 * Se escribe el documento en el dmf
	 */
	Crear,
	/**
	 * Si existe el documento se sustituye por el nuevo documento
	 */
	Sustituir,
	/**
	 * Se elimina el documento
	 */
	Eliminar
}
