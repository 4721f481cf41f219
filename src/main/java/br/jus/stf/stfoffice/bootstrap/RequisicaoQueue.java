/*
 * A LinkedBlockingQueue of argument arrays, one array per request, with no behavior of its own.
 */
package br.jus.stf.stfoffice.bootstrap;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Fila das requisições (argumentos) que aguardam o processamento pelo contexto do STFOffice.
 */
class RequisicaoQueue extends LinkedBlockingQueue<String[]> {

    private static final long serialVersionUID = 1L;
}
