/*
 * STAND-IN do client de escritório que o servidor de jars entrega (stfOfficeClientJar).
 * Não é o client real: só carrega o plugin pelo container da requisição e lhe repassa cada requisição.
 */
package stub.cliente;

import br.jus.stf.stfoffice.bootstrap.ArgumentosPlugin;
import br.jus.stf.stfoffice.bootstrap.ArgumentosRequisicao;
import br.jus.stf.stfoffice.bootstrap.STFOfficeClient;
import br.jus.stf.stfoffice.bootstrap.STFOfficeClientPluginClasses;
import br.jus.stf.stfoffice.bootstrap.exception.ErroProcessamentoRequisicaoException;

import org.apache.log4j.Logger;
import org.picocontainer.classname.ClassLoadingPicoContainer;
import org.picocontainer.classname.ClassName;

public class ClienteSTFOffice implements STFOfficeClient {

    /** Interface que a classe principal do jar do plugin implementa. */
    public interface Plugin {
        void processa(ArgumentosRequisicao argumentos) throws ErroProcessamentoRequisicaoException;
    }

    private static final Logger logger = Logger.getLogger(ClienteSTFOffice.class);

    private final STFOfficeClientPluginClasses clientPluginClasses;
    private Plugin plugin;

    public ClienteSTFOffice(STFOfficeClientPluginClasses clientPluginClasses, ArgumentosPlugin argumentosPlugin) {
        this.clientPluginClasses = clientPluginClasses;
        logger.info("Client criado para " + argumentosPlugin.getChaveClientPlugin());
    }

    public void initContainer(ClassLoadingPicoContainer container) {
        container.addComponent(Plugin.class, new ClassName(clientPluginClasses.getNomeClassePlugin()));
        plugin = container.getComponent(Plugin.class);
    }

    public void processaRequisicao(ArgumentosRequisicao argumentos) throws ErroProcessamentoRequisicaoException {
        plugin.processa(argumentos);
    }
}
