/*
 * Checked exception for bootstrap failures. The tests expect it from processaRequisicao, wrapping
 * a missing-argument error or naming a jar that could not be fetched.
 */
package br.jus.stf.stfoffice.bootstrap.exception;

/**
 * Indica uma falha no bootstrap do STFOffice ou no processamento de uma requisição.
 */
public class STFOfficeBootstrapException extends Exception {

    private static final long serialVersionUID = 1L;

    public STFOfficeBootstrapException(String mensagem) {
        super(mensagem);
    }

    public STFOfficeBootstrapException(String mensagem, Throwable causa) {
        super(mensagem, causa);
    }
}
