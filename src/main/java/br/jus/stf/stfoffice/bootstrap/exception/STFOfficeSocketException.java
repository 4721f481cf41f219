/*
 * Unchecked socket communication failure. Because it extends RuntimeException, it can pass through
 * methods that declare no exceptions.
 */
package br.jus.stf.stfoffice.bootstrap.exception;

/**
 * Indica uma falha na comunicação com a socket do STFOffice.
 */
public class STFOfficeSocketException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public STFOfficeSocketException(String mensagem) {
        super(mensagem);
    }

    public STFOfficeSocketException(String mensagem, Throwable causa) {
        super(mensagem, causa);
    }
}
