/*
 * Checked exception for a request that cannot be processed. ArgumentosBuilder throws it to name a
 * missing argument.
 */
package br.jus.stf.stfoffice.bootstrap.exception;

/**
 * Indica que uma requisição enviada ao STFOffice não pôde ser processada.
 */
public class ErroProcessamentoRequisicaoException extends Exception {

    private static final long serialVersionUID = 1L;

    public ErroProcessamentoRequisicaoException(String mensagem) {
        super(mensagem);
    }

    /**
     * Used with a cause, for example when the plugin wraps an IOException.
     */
    public ErroProcessamentoRequisicaoException(String mensagem, Throwable causa) {
        super(mensagem, causa);
    }
}
