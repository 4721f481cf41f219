/*
 * Checked exception for a cached jar that cannot be read. It carries only a message and no cause.
 */
package br.jus.stf.stfoffice.bootstrap.exception;

/**
 * Indica que um jar baixado para o cache local não pôde ser lido.
 */
public class JarCorrompidoException extends Exception {

    private static final long serialVersionUID = 1L;

    public JarCorrompidoException(String mensagem) {
        super(mensagem);
    }
}
