/*
 * Carries the two class names for a request. The client name is wrapped as a ClassName so that a
 * container can resolve it, and the plugin name stays a plain string.
 */
package br.jus.stf.stfoffice.bootstrap;

import org.picocontainer.classname.ClassName;

/**
 * Nomes das classes principais dos jars do client e do plugin de uma requisição.
 */
public class STFOfficeClientPluginClasses {

    private final String nomeClassePrincipal;
    private final String nomeClassePlugin;

    public STFOfficeClientPluginClasses(String nomeClassePrincipal, String nomeClassePlugin) {
        this.nomeClassePrincipal = nomeClassePrincipal;
        this.nomeClassePlugin = nomeClassePlugin;
    }

    /**
     * @return a classe principal do client, carregada pelo class loader do container que a recebe.
     */
    public ClassName getClassePrincipalClient() {
        // Builds a new ClassName on every call. It holds only the name, so the class is looked up
        // by the container it is registered in.
        return new ClassName(nomeClassePrincipal);
    }

    /**
     * Returned as a plain string so that the client can register the plugin in its own container.
     */
    public String getNomeClassePlugin() {
        return nomeClassePlugin;
    }
}
