/*
 * ActivityListener that shows progress in a small window. activityStarted builds a frame with a
 * label and a bar from 0 to 100, activityIsHappening updates both, and activityEnded disposes of
 * the frame. The calls must come in that order, since the later methods use fields that
 * activityStarted creates.
 */
package br.jus.stf.stfoffice.support;

import br.jus.stf.stfoffice.ActivityListener;
import br.jus.stf.stfoffice.bootstrap.startup.util.SwingUtils;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

/**
 * Janela que mostra o passo atual de uma atividade e o seu progresso (0 a 100).
 */
public class NotificadorDeProgresso implements ActivityListener {

    private JFrame janela;
    private JLabel acaoAtual;
    private JProgressBar barraDeProgresso;

    public void activityStarted(String descricao) {
        acaoAtual = new JLabel(descricao);
        acaoAtual.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // With range 0 to 100, the percentage can be passed to setValue directly. JProgressBar
        // forces values outside the range into it.
        barraDeProgresso = new JProgressBar(0, 100);
        // Paints the percentage as text on the bar.
        barraDeProgresso.setStringPainted(true);
        janela = new JFrame(descricao);
        janela.add(acaoAtual, BorderLayout.CENTER);
        janela.add(barraDeProgresso, BorderLayout.SOUTH);
        janela.setSize(420, 110);
        janela.setLocationRelativeTo(null);
        janela.setVisible(true);
    }

    public void activityIsHappening(String acao, int percentualDeProgresso) {
        acaoAtual.setText(acao);
        barraDeProgresso.setValue(percentualDeProgresso);
    }

    public void activityEnded() {
        janela.dispose();
    }

    public void activityException(String descricao, Exception e) {
        // Closes the progress window first, so the blocking error box is not shown on top of it.
        activityEnded();
        SwingUtils.reportarErro(e.getMessage(), descricao);
    }
}
