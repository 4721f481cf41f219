/*
 * Swing dialog that checks whether the office installation contains any of the expected UNO jars
 * and shows the result as a line of text. mostrar runs the check and then packs, centers and shows
 * the window. isInstalacaoOK reports the outcome and only means something after mostrar has run.
 * The dialog is not modal, so mostrar returns at once and the caller must dispose of it.
 */
package br.jus.stf.stfoffice.bootstrap.startup;

import br.jus.stf.stfoffice.bootstrap.exception.BrOfficeNaoInstaladoException;
import br.jus.stf.stfoffice.support.BrOfficeInstallationScanner;
import br.jus.stf.stfoffice.support.BrOfficeJarFileFilter;

import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.log4j.Logger;

/**
 * Janela que confere os pré-requisitos do STFOffice, mostrando cada um em uma linha com o seu resultado.
 */
public class STFOfficeStartupDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = Logger.getLogger(STFOfficeStartupDialog.class);

    /**
     * Stays false when no installation folder is found, because the catch branch never assigns it.
     */
    private boolean instalacaoOK;

    public STFOfficeStartupDialog() {
        super((Frame) null, "Conferindo os pré-requisitos do STFOffice", false);
        // A GridLayout with zero rows and one column stacks each added label as a new row.
        getContentPane().setLayout(new GridLayout(0, 1));
        getRootPane().setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    }

    public void mostrar() {
        confereBrOfficeInstalado();
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }

    private void confereBrOfficeInstalado() {
        String resultado;
        try {
            // TrueFileFilter makes listFiles search every subfolder of the installation. Finding
            // any one of the four jar names counts as success.
            instalacaoOK = !FileUtils.listFiles(BrOfficeInstallationScanner.getInstancia().getCaminhoBrOffice(),
                    new BrOfficeJarFileFilter(), TrueFileFilter.INSTANCE).isEmpty();
            resultado = instalacaoOK ? "OK" : "FALHOU - os jars do BrOffice não foram encontrados na instalação.";
        } catch (BrOfficeNaoInstaladoException e) {
            logger.error(e.getMessage(), e);
            resultado = "FALHOU - " + e.getMessage();
        }
        // The label is added before pack, so the dialog is sized to fit it.
        getContentPane().add(new JLabel("BrOffice instalado: " + resultado));
    }

    public boolean isInstalacaoOK() {
        return instalacaoOK;
    }
}
