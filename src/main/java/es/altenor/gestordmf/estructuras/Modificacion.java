package es.altenor.gestordmf.estructuras;

import es.altenor.gestordmf.enums.OrigenModificacion;
import es.altenor.gestordmf.enums.TipoModificacion;

/**
 * Esta clase se utiliza para llevar un control de las modificaciones y un registro de ellas
 */
public class Modificacion {
	
	/**
	 * El id del documento objeto de la modificación
	 */
    private String id;
    
    /**
     * El tipo de modificación {@link TipoModificacion}
     */
    private TipoModificacion tipo;
    
    /**
     * Indica si la modificación está confirmada
     */
    private boolean confirmada = false;
    
    /**
     * Indica el estado del documento
     */
    private String estado = null;
    
    /**
     * Indica el origen de la modificación
     */
    private OrigenModificacion origen;
    
    /**
     * Set only by the constructor and may be null when built with null.
     */
    private String md5 = null;

    /**
     * Crea un objeto modificación
     * @param id el id del documento objeto de la modificación
     * @param tipo el tipo de modificación
     * @param md5 el md5 de la modificación
     */
    public Modificacion(String id, TipoModificacion tipo, String md5) {
        // confirmada starts false, while estado and origen stay null until set. id and md5 have no
        // setters and keep their constructor values.
        this.id = id;
        this.tipo = tipo;
        this.md5 = md5;
    }

    public String getId() {
        return id;
    }

    public TipoModificacion getTipo() {
        return tipo;
    }

    public void setTipo(TipoModificacion tipo) {
        this.tipo = tipo;
    }

    /**
     * Starts false; it only changes through setConfirmada.
     */
    public boolean getConfirmada() {
        return confirmada;
    }

    public void setConfirmada(boolean confirmada) {
        this.confirmada = confirmada;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public OrigenModificacion getOrigen() {
        return origen;
    }

    public void setOrigen(OrigenModificacion origen) {
        this.origen = origen;
    }
    
    public String getMd5() {
    	return md5;
    }
}
