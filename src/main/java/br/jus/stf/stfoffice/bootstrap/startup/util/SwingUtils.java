/*
 * Static Swing helpers. One applies the platform look and feel and only logs when that fails. The
 * other shows an error box.
 */
package br.jus.stf.stfoffice.bootstrap.startup.util;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.apache.log4j.Logger;

/**
 * Utilitários das janelas (Swing) do STFOffice.
 */
public class SwingUtils {

    private static final Logger logger = Logger.getLogger(SwingUtils.class);

    private SwingUtils() {
    }

    public static void inicializaLookAndFeel() {
        try {
            // Must run before any window is created, or those windows keep the default look.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            logger.error("Não foi possível definir o Look and Feel do sistema!", e);
        }
    }

    public static void reportarErro(String mensagem, String titulo) {
        // With a null parent the box is centered on the screen. It is modal, so the call blocks
        // until the user closes it.
        JOptionPane.showMessageDialog(null, mensagem, titulo, JOptionPane.ERROR_MESSAGE);
    }
}
