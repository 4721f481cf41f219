/*
 * A Thread whose run only calls STFOfficeContext.shutdown, suited for a JVM shutdown hook.
 */
package br.jus.stf.stfoffice.bootstrap;

/**
 * Encerra o contexto do STFOffice, fechando a socket, ao término da máquina virtual.
 */
class STFOfficeShutdownHook extends Thread {

    @Override
    public void run() {
        STFOfficeContext.shutdown();
    }
}
