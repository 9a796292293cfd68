package es.altenor.gestordmf.estructuras;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Esta clase extiende InputStream y permite leer un fichero por lineas
 * en orden inverso
 */
public class LectorReverse extends InputStream {

    RandomAccessFile accesorAleatorio;

    long inicioLineaActual = -1L;

    long finLineaActual = -1L;

    long posicionActual = -1L;

    long ultimaPosicion = -1L;

    /**
     * Cierto si el fichero lo abrio este lector, que entonces lo cierra en close
     */
    boolean ficheroPropio = false;

    /**
     * Si el randomAccessFile que se le pasa es nulo, abre el fichero en acceso
     * aleatorio como solo lectura
     * @param fichero el fichero a leer en inverso
     * @param raf el randomaccessfile con el fichero ya abierto, o null
     * @throws FileNotFoundException si no existe el archivo
     */
    public LectorReverse(File fichero, RandomAccessFile raf) throws FileNotFoundException {
        if (raf == null) {
            accesorAleatorio = new RandomAccessFile(fichero, "r");
            ficheroPropio = true;
        } else {
            accesorAleatorio = raf;
        }
        // Starting at the end of the file means the first read() calls lineaAnterior.
        inicioLineaActual = fichero.length();
        finLineaActual = fichero.length();
        // Index of the last byte, so a newline ending the file is not taken as a line separator.
        ultimaPosicion = fichero.length() - 1;
        posicionActual = finLineaActual;
    }

    /**
     * Busca la siguiente linea atras, deja el inicioLineaActual y 
     * la posicionActual al principio de esta
     * @throws IOException si falla la lectura del archivo
     */
    private void lineaAnterior() throws IOException {
        finLineaActual = inicioLineaActual;
        // The previous line began at byte 0, so nothing is left; -1 everywhere marks the end of
        // the stream.
        if (finLineaActual == 0) {
            finLineaActual = -1;
            inicioLineaActual = -1;
            posicionActual = -1;
            return;
        }
        // The byte just before inicioLineaActual is skipped because it is the newline ending the
        // line before. Each line is returned with its own trailing newline.
        long i = inicioLineaActual - 1;
        int c = 0;
        do {
            // El metodo seek no admite posiciones negativas, por eso controlamos aqui
            // que no se cargue por debajo de cero
            i--;
            // Going below zero means the line starts at byte 0.
            if (i < 0)
                break;
            accesorAleatorio.seek(i);
            c = accesorAleatorio.readByte();
        } while (c != '\n' || i == ultimaPosicion);
        inicioLineaActual = i+1;
        posicionActual = inicioLineaActual;
    }
    
    /**
     * Cierra el fichero si lo abrio este lector; el que se le paso abierto sigue abierto
     */
    @Override
    public void close() throws IOException {
        if (ficheroPropio) {
            accesorAleatorio.close();
        }
    }

    /**
     * Leemos un caracter del fichero, controlando cuando pasamos a otra linea de atras adelante
     */
    @Override
    public int read() throws IOException {
        int respuesta;
        // Bytes within a line come out forward, but lines come out from last to first.
        if (posicionActual < finLineaActual) {
            accesorAleatorio.seek(posicionActual++);
            respuesta = accesorAleatorio.readByte();
        } else if (posicionActual < 0) {
            respuesta = -1;
        } else {
            lineaAnterior();
            respuesta = this.read();
        }
        return respuesta;
    }
}
