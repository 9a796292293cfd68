package es.altenor.gestordmf.enums;

/**
 * La modificación se ha efectuado a nivel local o a nivel de repositorio
 */
public enum OrigenModificacion {
	/**
	 * Whether a change was made locally or came from the repository.
	 */
	Local,
	Repositorio;
}
