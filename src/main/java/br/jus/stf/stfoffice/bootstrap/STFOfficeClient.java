/*
 * Contract for the main class of a downloaded client jar. initContainer receives the request
 * container, and processaRequisicao then receives each request's remaining arguments and may fail
 * with ErroProcessamentoRequisicaoException.
 */
package br.jus.stf.stfoffice.bootstrap;

import br.jus.stf.stfoffice.bootstrap.exception.ErroProcessamentoRequisicaoException;

import org.picocontainer.classname.ClassLoadingPicoContainer;

/**
 * Cliente do STFOffice, implementado pela classe principal (Main-Class) do jar do client baixado.
 */
public interface STFOfficeClient {

    /**
     * Recebe o container da requisição, que carrega as classes dos jars baixados.
     */
    void initContainer(ClassLoadingPicoContainer container);

    /**
     * The arguments never include urlDownloadLib, stfOfficeClientJar or pluginJar.
     */
    void processaRequisicao(ArgumentosRequisicao argumentos) throws ErroProcessamentoRequisicaoException;
}
