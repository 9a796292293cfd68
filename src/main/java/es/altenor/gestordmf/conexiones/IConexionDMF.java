package es.altenor.gestordmf.conexiones;

/**
 * Interface para enviarle al conector de DMF
 */
public interface IConexionDMF {
	
	/**
	 * Receives every log sent through ConectorDMF once a connection is started.
	 */
	public void sendLog(Exception excepcion, String mensaje);
	public void sendLog(String mensaje);
}
