/*
 * Routes log messages to one static connection shared by all callers once iniciarConexion
 * registers it; until then, each message is printed to standard output instead.
 */
package es.altenor.gestordmf.conexiones;

public class ConectorDMF {

	private static IConexionDMF conexion = null;
	private static boolean iniciado = false;

	public static synchronized void iniciarConexion(IConexionDMF conexion) {
		// A null argument is ignored, so any connection registered earlier stays in use.
		if (conexion != null) {
			ConectorDMF.conexion = conexion;
			iniciado = true;
		}
	}

	public static void sendLog(Exception excepcion, String mensaje) {
		if (iniciado) {
			conexion.sendLog(excepcion, mensaje);
		} else {
			System.out.println("ConectorSinConexion " + mensaje + " " + excepcion.getMessage());
		}
	}
	
	public static void sendLog(String mensaje) {
		if (iniciado) {
			conexion.sendLog(mensaje);
		} else {
			System.out.println("ConectorSinConexion " + mensaje);
		}
	}
}
