/*
 * Checked exception, with only a message, for a context that cannot be started.
 */
package br.jus.stf.stfoffice.bootstrap.exception;

/**
 * Indica que o contexto do STFOffice não pôde ser iniciado.
 */
public class STFOfficeNaoIniciadoException extends Exception {

    private static final long serialVersionUID = 1L;

    public STFOfficeNaoIniciadoException(String mensagem) {
        super(mensagem);
    }
}
