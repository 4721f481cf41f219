/*
 * Checked exception for an office installation or its jars that cannot be found. The scanner
 * throws it with a null cause.
 */
package br.jus.stf.stfoffice.bootstrap.exception;

/**
 * Indica que a instalação do BrOffice (ou LibreOffice) ou os seus jars não foram encontrados.
 */
public class BrOfficeNaoInstaladoException extends Exception {

    private static final long serialVersionUID = 1L;

    public BrOfficeNaoInstaladoException(String mensagem, Throwable causa) {
        super(mensagem, causa);
    }
}
