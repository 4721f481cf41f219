/*
 * Callbacks that follow one activity: it starts with a description, reports steps with a
 * percentage, and then either ends normally or fails with an exception.
 */
package br.jus.stf.stfoffice;

/**
 * Recebe as notificações do andamento de uma atividade do STFOffice.
 */
public interface ActivityListener {

    void activityStarted(String descricao);

    void activityIsHappening(String acao, int percentualDeProgresso);

    void activityEnded();

    void activityException(String descricao, Exception e);
}
