/*
 * Callback contract that reports progress as a pair of input and output sizes.
 */
package es.altenor.gestordmf.compresion7z;

public interface ICodeProgress {
	  public void SetProgress(long inSize, long outSize) ;
	}
