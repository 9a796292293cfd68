package es.altenor.gestordmf.comparators;

import es.altenor.gestordmf.estructuras.Documento;

import java.util.Comparator;

/**
 * Clase Comparator de instancias de tipo documento, que compara los documentos
 * por su offset, es decir, por su orden dentro del DMF
 */
public class ComparadorOffset implements Comparator<Documento>{
	/**
	 * Metodo de Comparator compare, que compara dos documentos por su offset
	 * @param d1 el primer documento de la comparación
	 * @param d2 el segundo documento de la comparación
	 * @return 0 si están en la misma posición, >0 si d1 va después, <0 si d2 va después
	 */
	public int compare(Documento d1, Documento d2) {
		// Integer.compare cannot overflow, unlike subtracting two offsets, so entries far apart in
		// a large DMF still order correctly.
		return Integer.compare(d1.getOffset(), d2.getOffset());
	}
}
