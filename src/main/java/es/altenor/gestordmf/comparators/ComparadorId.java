package es.altenor.gestordmf.comparators;

import es.altenor.gestordmf.estructuras.Documento;

import java.util.Comparator;

/**
 * Clase Comparator de instancias de tipo documento, que compara los documentos
 * por su id
 */
public class ComparadorId implements Comparator<Documento>{
	/**
	 * Metodo de Comparator compare, que compara dos documentos por su ID
	 * @param d1 el primer documento de la comparación
	 * @param d2 el segundo documento de la comparación
	 * @return 0 si son idénticos, >0 si d1 es mayor, <0 si d2 es mayor
	 */
	public int compare(Documento d1, Documento d2) {
		String id1 = d1.getId();
		String id2 = d2.getId();
		// Compares ids as Strings, character by character, so "10" sorts before "9". A null id
		// throws NullPointerException.
		return id1.compareTo(id2);
	}
}
