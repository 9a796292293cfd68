package es.altenor.gestordmf.main;

import java.io.File;

/**
 * Sirve para realizar un check de los dmf de un directorio
 * Si se le pasa una ruta de un fichero comprobará dicho dmf, si se pasa un directorio
 * comprobará todos los dmf de dicho directorio
 */
public class CheckDMF {
	
	/**
	 * These values are the process exit codes of main.
	 */
	private static final int CORRECTO = 0; 
	private static final int INCORRECTO = 1;
	private static final int EXCEPCION = 2;
	private static final int OTROS = 3;

	/**
	 * Hay que pasarle un argumento con la ruta a comprobar
	 * @param args Los argumentos, sólo necesita el primero
	 */
	public static void main(String[] args) {
		try
		{
			// Any argument count other than exactly one ends with OTROS.
			if (args.length == 1)
			{
				String direccion = args[0];
				System.exit(chequear(direccion));
			}
			else
			{
				System.exit(OTROS);
			}
		}
		catch (Exception e)
		{
			System.exit(EXCEPCION);
		}
	}

	/**
	 * Dada una ruta comprueba los dmf y devuelve el código de resultado
	 */
	public static int chequear(String ruta) {
		try {
			File directorio = new File(ruta);
			
			if (directorio.isDirectory())
			{
				// listFiles returns null for an unreadable directory; the resulting exception is
				// caught and gives EXCEPCION. Files that are not DMF are skipped, and the first
				// failed check stops the loop.
				for (File fichero : directorio.listFiles())
				{
					// Si el fichero de verdad es un dmf y no pasa el check salta un error
					if (GestorDMF.isDMF(fichero.getAbsolutePath()) && !GestorDMF.checkDMF(fichero.getAbsolutePath()))
					{
						return INCORRECTO;
					}
				}
				return CORRECTO;
			}
			else if (directorio.isFile())
			{
				if (GestorDMF.isDMF(directorio.getAbsolutePath()) && !GestorDMF.checkDMF(directorio.getAbsolutePath()))
				{
					return INCORRECTO;
				}
				return CORRECTO;
			}
			
			// The path is neither a file nor a directory, for example when it does not exist.
			return OTROS;
		} catch (Exception e) {
			return EXCEPCION;
		}
	}
}
