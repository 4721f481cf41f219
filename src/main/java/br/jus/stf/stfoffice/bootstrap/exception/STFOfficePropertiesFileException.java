/*
 * Checked exception that wraps the IOException from creating or reading the properties file, with
 * the file's path in its message.
 */
package br.jus.stf.stfoffice.bootstrap.exception;

/**
 * Indica uma falha ao ler ou gravar o arquivo de propriedades do STFOffice.
 */
public class STFOfficePropertiesFileException extends Exception {

    private static final long serialVersionUID = 1L;

    public STFOfficePropertiesFileException(String mensagem, Throwable causa) {
        super(mensagem, causa);
    }
}
