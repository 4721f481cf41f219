/*
 * Holds the three plugin arguments that ArgumentosBuilder removes from a request and combines them
 * into one text key. Every field must be non-null, because retira rejects any argument that was
 * not given.
 */
package br.jus.stf.stfoffice.bootstrap;

/**
 * Argumentos de uma requisição que indicam de onde baixar os jars do client e do plugin.
 */
public class ArgumentosPlugin {

    private final String urlDownloadLib;
    private final String stfOfficeClientJar;
    private final String pluginJar;

    ArgumentosPlugin(String urlDownloadLib, String stfOfficeClientJar, String pluginJar) {
        this.urlDownloadLib = urlDownloadLib;
        this.stfOfficeClientJar = stfOfficeClientJar;
        this.pluginJar = pluginJar;
    }

    public String getUrlDownloadLib() {
        return urlDownloadLib;
    }

    public String getStfOfficeClientJar() {
        return stfOfficeClientJar;
    }

    public String getPluginJar() {
        return pluginJar;
    }

    /**
     * @return a chave sob a qual o client carregado para este client e plugin é mantido.
     */
    public String getChaveClientPlugin() {
        // Joins the three values with '|'. For example, "file:/srv/", "c.jar" and "p.jar" give
        // "file:/srv/|c.jar|p.jar", so requests with the same triple share a key.
        return urlDownloadLib + "|" + stfOfficeClientJar + "|" + pluginJar;
    }
}
