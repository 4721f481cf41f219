/*
 * Finds the office installation folder by trying a fixed list of candidate paths in order and
 * returning the first one that is an existing directory. A shared instance holds the usual Windows
 * and Linux locations. The package-private constructor lets tests supply their own list.
 */
package br.jus.stf.stfoffice.support;

import br.jus.stf.stfoffice.bootstrap.exception.BrOfficeNaoInstaladoException;

import java.io.File;

/**
 * Localiza a pasta de instalação do BrOffice (ou LibreOffice).
 */
public class BrOfficeInstallationScanner {

    private static final BrOfficeInstallationScanner instancia = new BrOfficeInstallationScanner(
            "C:\\Program Files\\LibreOffice", "C:\\Program Files (x86)\\LibreOffice",
            "C:\\Program Files\\BrOffice.org 3", "C:\\Program Files (x86)\\BrOffice.org 3",
            "/usr/lib/libreoffice", "/opt/libreoffice", "/usr/lib/broffice.org", "/opt/broffice.org3");

    private final String[] pastasDeInstalacao;

    BrOfficeInstallationScanner(String... pastasDeInstalacao) {
        this.pastasDeInstalacao = pastasDeInstalacao;
    }

    public static BrOfficeInstallationScanner getInstancia() {
        return instancia;
    }

    /**
     * @return a primeira pasta de instalação do BrOffice que existe nesta máquina.
     */
    public File getCaminhoBrOffice() throws BrOfficeNaoInstaladoException {
        // Order matters: when a machine has several installations, the earliest listed folder
        // wins. An empty list goes straight to the exception.
        for (String pasta : pastasDeInstalacao) {
            File caminho = new File(pasta);
            if (caminho.isDirectory()) {
                return caminho;
            }
        }
        // The cause is null because nothing was caught; the loop simply found no folder.
        throw new BrOfficeNaoInstaladoException("O BrOffice (ou LibreOffice) não foi encontrado neste computador. "
                + "Instale-o ou entre em contato com o Helpdesk.", null);
    }
}
