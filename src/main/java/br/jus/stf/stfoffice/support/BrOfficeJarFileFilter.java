/*
 * File-name filter that accepts exactly juh.jar, jurt.jar, ridl.jar and unoil.jar, matched by full
 * name and case-sensitively.
 */
package br.jus.stf.stfoffice.support;

import org.apache.commons.io.filefilter.NameFileFilter;

/**
 * Aceita os jars UNO da instalação do BrOffice (ou LibreOffice).
 */
public class BrOfficeJarFileFilter extends NameFileFilter {

    private static final long serialVersionUID = 1L;

    public BrOfficeJarFileFilter() {
        super("juh.jar", "jurt.jar", "ridl.jar", "unoil.jar");
    }
}
