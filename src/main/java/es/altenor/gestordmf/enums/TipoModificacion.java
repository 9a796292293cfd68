package es.altenor.gestordmf.enums;

/**
 * Tipo de modificación
 */
public enum TipoModificacion {
	/**
	 * Eliminación de un documento
	 */
	Eliminacion,
	/**
	 * Agregación de un nuevo documento
	 */
	Agregacion,
	/**
	 * Modificación de un documento
	 */
	Modificacion,
	/**
	 * Traslado al final de un documento 
	 */
	TrasladarAlFinal;
}
