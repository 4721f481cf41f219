/*
 * Bootstraps the client side: start builds a shared main PicoContainer over system properties and
 * clears old cached jars, and processaRequisicao turns command-line style arguments into a request
 * handled by a plugin client. For each distinct plugin key, a child container is built on top of
 * the main one. Its class loader gets the BrOffice jars plus the client and plugin jars, which are
 * downloaded into the local lib directory when absent, with up to three attempts each. The main
 * classes named in those jar manifests define the STFOfficeClient, which is created once, cached
 * per key and reused. start must run before any request, since request containers take
 * mainContainer as their parent.
 */
package br.jus.stf.stfoffice.bootstrap;

import br.jus.stf.stfoffice.ActivityListener;
import br.jus.stf.stfoffice.bootstrap.exception.BrOfficeNaoInstaladoException;
import br.jus.stf.stfoffice.bootstrap.exception.ErroProcessamentoRequisicaoException;
import br.jus.stf.stfoffice.bootstrap.exception.JarCorrompidoException;
import br.jus.stf.stfoffice.bootstrap.exception.STFOfficeBootstrapException;
import br.jus.stf.stfoffice.support.BrOfficeInstallationScanner;
import br.jus.stf.stfoffice.support.BrOfficeJarFileFilter;
import br.jus.stf.stfoffice.support.NotificadorDeProgresso;
import br.jus.stf.stfoffice.support.STFOfficeFileManager;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import javax.swing.ProgressMonitor;
import javax.swing.ProgressMonitorInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.log4j.Logger;
import org.picocontainer.Characteristics;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.PicoBuilder;
import org.picocontainer.PicoContainer;
import org.picocontainer.behaviors.OptInCaching;
import org.picocontainer.classname.ClassLoadingPicoContainer;
import org.picocontainer.classname.DefaultClassLoadingPicoContainer;
import org.picocontainer.containers.SystemPropertiesPicoContainer;
import org.picocontainer.gems.monitors.Log4JComponentMonitor;
import org.picocontainer.lifecycle.ReflectionLifecycleStrategy;
import org.picocontainer.monitors.NullComponentMonitor;

/**
 * Componente encarregado por executar o bootstrap do STF Office. Baixa as lib do server quando não existirem
 */
class STFOfficeBootstrap {
    /**
     * Total number of attempts per jar, counting the first; trataFalhaDeDownload throws once the
     * attempt number reaches this value.
     */
    private final static int NUM_TENTATIVAS_DOWNLOAD_JAR = 3;

    private static final Logger logger = Logger.getLogger(STFOfficeBootstrap.class);

    /**
     * Set by start and read by criaRequestContainer as the parent of every request container, so
     * start must run first.
     */
    private static MutablePicoContainer mainContainer;

    /**
     * Set to true only after start finishes the cleanup; never reset to false in this code.
     */
    private static boolean started = false;

    /**
     * Receives the progress messages with their percentages (5, 50, 100) and the errors raised
     * during start.
     */
    private static ActivityListener activityListener = new NotificadorDeProgresso();

    /**
     * Maps each plugin key to its initialised client; created lazily and reached only through the
     * synchronized processaRequisicao, so access is serialized.
     */
    private static Map<String, STFOfficeClient> mapaDeClientPlugin;

    private static Map<String, STFOfficeClient> getMapaDeClientPlugin() {
        if(mapaDeClientPlugin == null) {
            mapaDeClientPlugin = new HashMap<String, STFOfficeClient>();
        }
        return mapaDeClientPlugin;
    }

    public static boolean isStarted() {
        return started;
    }

    /**
     * Carrega o sistema, criando o container principal e limpando os jars antigos.
     */
    public synchronized static MutablePicoContainer start() throws BrOfficeNaoInstaladoException {
        activityListener.activityStarted("Iniciando o carregamento do STFOffice...");
        try {
            if (logger.isInfoEnabled()) {
                logger.info("Bootstraping STFOffice...");
            }
            // The resulting chain is the system properties container, then a class-loading
            // container, then this built container; with OptInCaching, components are shared
            // instances only when registered with the CACHE characteristic.
            mainContainer = new PicoBuilder(criaContainerPrincipal())
                    .withBehaviors(new OptInCaching())
                    .withMonitor(new Log4JComponentMonitor())
                    .build();


            notificaAcao("Limpando jars antigos...", 50);
            STFOfficeFileManager.getInstancia().limpaArquivosAntigos();

            // Each call rebuilds and replaces mainContainer without checking this flag, so a
            // second start discards the earlier container while clients already cached keep their
            // old parent.
            started = true;

            notificaAcao("STFOffice carregado!", 100);

            activityListener.activityEnded();

            return mainContainer;
        } catch (Exception e) {
            // Any failure, including BrOfficeNaoInstaladoException, is reported to the listener
            // and rethrown wrapped in a RuntimeException, so activityEnded is not called on this
            // path.
            notificaErro("Ocorreu um erro ao carregar o STFOffice!", e);
            throw new RuntimeException(e);
        }
    }

    private static ClassLoadingPicoContainer criaContainerPrincipal() throws BrOfficeNaoInstaladoException {
        notificaAcao("Carregando propriedades do sistema...", 5);

        SystemPropertiesPicoContainer sysContainer = new SystemPropertiesPicoContainer();

        return criaClassLoadingPicoContainer(sysContainer);
    }

    /**
     * Class-loading container with opt-in caching and a reflection-based lifecycle; it loads
     * classes through this class's loader plus any URLs added later with addClassLoaderURL.
     */
    private static DefaultClassLoadingPicoContainer criaClassLoadingPicoContainer(PicoContainer parent) {
        return new DefaultClassLoadingPicoContainer(new OptInCaching(),
                new ReflectionLifecycleStrategy(new NullComponentMonitor()),
                parent, STFOfficeBootstrap.class.getClassLoader(),
                new Log4JComponentMonitor());
    }

    private static void adicionaJarsDoBrOfficeNoContainer(
            ClassLoadingPicoContainer container)
            throws BrOfficeNaoInstaladoException {
        try {
            // Recursively collects files under the BrOffice installation directory: the jar filter
            // picks the files, and TrueFileFilter descends into every subdirectory.
            Collection<File> jarFiles = FileUtils.listFiles(
                    getCaminhoBrOffice(), new BrOfficeJarFileFilter(),
                    TrueFileFilter.INSTANCE);

            for (File jar : jarFiles) {
                logger.info(String.format(
                        "Incluindo o arquivo [%s] no classpath...",
                        jar.getAbsolutePath()));

                // Each jar is added to this request container's class loader only, not to the main
                // container.
                container.addClassLoaderURL(jar.toURI().toURL());
            }
        } catch (MalformedURLException e) {
            throw new BrOfficeNaoInstaladoException(
                    "Não foi possível localizar os jars do BrOffice!", e);
        }
    }

    private static File getCaminhoBrOffice() throws BrOfficeNaoInstaladoException {
        return BrOfficeInstallationScanner.getInstancia().getCaminhoBrOffice();
    }

    private static ClassLoadingPicoContainer criaRequestContainer(ArgumentosPlugin argumentosPlugin) throws STFOfficeBootstrapException, BrOfficeNaoInstaladoException {
        ClassLoadingPicoContainer container = criaClassLoadingPicoContainer(mainContainer);

        adicionaJarsAoContainer(container, argumentosPlugin);

        return container;
    }

    private static void adicionaJarsAoContainer(ClassLoadingPicoContainer container, ArgumentosPlugin argumentosPlugin) throws
            STFOfficeBootstrapException, BrOfficeNaoInstaladoException {
        // Order: BrOffice jars, then the client jar, then the plugin jar; each jar is fully
        // obtained, or the method fails, before the next one is tried.
        adicionaJarsDoBrOfficeNoContainer(container);
        String nomeClassePrincipal = adicionaJarDependencia(container, argumentosPlugin, argumentosPlugin.getStfOfficeClientJar());
        String nomeClassePlugin = adicionaJarDependencia(container, argumentosPlugin, argumentosPlugin.getPluginJar());

        // Only class names are stored here; adicionaClientPluginNoMapa later resolves them through
        // the container that holds the added jars.
        STFOfficeClientPluginClasses clientPluginClasses = new STFOfficeClientPluginClasses(nomeClassePrincipal, nomeClassePlugin);
        container.addComponent(STFOfficeClientPluginClasses.class, clientPluginClasses);
    }

    /**
     * Adiciona o jar ao container, repetindo o download enquanto falhar, até esgotar as tentativas.
     */
    private static String adicionaJarDependencia(ClassLoadingPicoContainer container, ArgumentosPlugin argumentosPlugin, String nomeDoJar) throws STFOfficeBootstrapException {
        // The loop exits only on success or through the exception thrown by trataFalhaDeDownload.
        // With a limit of 3, failed attempts 1 and 2 raise tentativa to 2 and 3, and a third
        // failure throws.
        boolean failed = true;
        int tentativa = 1;
        String nomeDaClassePrincipal = null;
        do {
            // Assigned before the try so the failure handler knows which file to delete even when
            // adicionaJarAoContainer throws before returning it.
            File jarClient = new File(STFOfficeFileManager.getInstancia().getDiretorioLib(), nomeDoJar);
            try {
                jarClient = adicionaJarAoContainer(container, argumentosPlugin, nomeDoJar);
                // A cached jar that cannot be read as a jar goes to the JarCorrompidoException
                // branch, is deleted, and the next pass downloads it again.
                nomeDaClassePrincipal = getNomeClassePrincipalJar(jarClient);
                failed = false;
            } catch (JarCorrompidoException e) {
                logger.error(e);
                tentativa = trataFalhaDeDownload(nomeDoJar, jarClient, tentativa);
            } catch (IOException e) {
                logger.error(String.format("Falha ao fazer o download do jar %s!", nomeDoJar), e);
                tentativa = trataFalhaDeDownload(nomeDoJar, jarClient, tentativa);
            }
        } while (failed);
        return nomeDaClassePrincipal;
    }

    private static String getNomeClassePrincipalJar(File jarClient) throws JarCorrompidoException {
        // Try-with-resources closes the jar before returning or converting the exception, so the
        // file is not held open when the retry path deletes it. Returns null when the manifest has
        // no Main-Class entry.
        try (JarFile jfClient = new JarFile(jarClient)) {
            return jfClient.getManifest().getMainAttributes().getValue(Attributes.Name.MAIN_CLASS);
        } catch (IOException e) {
            throw new JarCorrompidoException(String.format("Erro ao definir a classe principal do jar %s!", jarClient.getAbsolutePath()));
        }
    }

    private static File adicionaJarAoContainer(ClassLoadingPicoContainer container, ArgumentosPlugin argumentosPlugin, String nomeDoJar) throws STFOfficeBootstrapException, IOException {
        try {
            File jar = new File(STFOfficeFileManager.getInstancia().getDiretorioLib(), nomeDoJar);
            // A download happens only when the file is missing from the lib directory; an existing
            // file is reused without any content check here.
            if (!jar.exists()) {
                copiaJarParaCliente(argumentosPlugin, nomeDoJar, jar);
            } else {
                // An existing file gets its modification time set to now, recording this use of
                // the cached copy.
                jar.setLastModified(new Date().getTime());
            }
            container.addClassLoaderURL(jar.toURI().toURL());
            return jar;
        } catch (MalformedURLException e) {
            logger.error(e);
            throw new STFOfficeBootstrapException(String.format("Erro ao carregar o jar %s do client!", nomeDoJar), e);
        }
    }

    private static void copiaJarParaCliente(ArgumentosPlugin argumentosPlugin, String nomeDoJar, File caminhoDestinoJar) throws STFOfficeBootstrapException, MalformedURLException, IOException {
        logger.info(String.format("O jar [%s] não foi encontrado no cache local. Fazendo download do jar...", nomeDoJar));
        executaDownloadJar(argumentosPlugin, nomeDoJar, caminhoDestinoJar);
    }

    private static void executaDownloadJar(ArgumentosPlugin argumentosPlugin, String nomeDoJar, File caminhoDestinoJar) throws MalformedURLException, IOException {
        URLConnection uc = getConexaoJarRemoto(argumentosPlugin, nomeDoJar);
        ProgressMonitorInputStream monitor = montaProgressMonitor(nomeDoJar, uc);
        FileUtils.copyInputStreamToFile(monitor, caminhoDestinoJar);
        monitor.close();
    }

    private static URLConnection getConexaoJarRemoto(ArgumentosPlugin argumentosPlugin, String nomeDoJar) throws MalformedURLException, IOException {
        // The jar name is appended to the base URL as plain text, so the base must already end
        // with a path separator.
        URL urlJar = new URL(argumentosPlugin.getUrlDownloadLib() + nomeDoJar);
        return urlJar.openConnection();
    }

    /**
     * Deletes the partly downloaded or unreadable file so the next attempt starts with a fresh
     * download, then either throws at the limit or returns the next attempt number.
     */
    private static int trataFalhaDeDownload(String nomeDoJar, File jar, int tentativa) throws STFOfficeBootstrapException {
        if (jar != null && jar.exists()) {
            jar.delete();
        }
        if (tentativa >= NUM_TENTATIVAS_DOWNLOAD_JAR) {
            throw new STFOfficeBootstrapException(String.format(
                            "Não foi possível realizar o download do arquivo [%s]. " +
                                    "Verifique as conexões de rede, ou apague a pasta [%s]", nomeDoJar, STFOfficeFileManager
                                    .getInstancia()
                                    .getDiretorioSTFOffice())
            );
        }
        tentativa++;
        return tentativa;
    }

    /**
     * Wraps the remote stream so Swing can show a progress dialog with no parent component. After
     * 2 seconds the monitor decides, and the dialog appears only if the whole download is expected
     * to take more than 1 second.
     */
    private static ProgressMonitorInputStream montaProgressMonitor(String nomeDoJar, URLConnection uc) throws IOException {
        ProgressMonitorInputStream monitor = new ProgressMonitorInputStream(
                null,
                String.format("Realizando o download do arquivo %s...", nomeDoJar),
                uc.getInputStream());
        ProgressMonitor progressMonitor = monitor.getProgressMonitor();

        progressMonitor.setMillisToDecideToPopup(2000);
        progressMonitor.setMillisToPopup(1000);
        // The maximum is the Content-Length reported by the server, which URLConnection returns as
        // -1 when it is unknown.
        progressMonitor.setMaximum(uc.getContentLength());
        return monitor;
    }

    /**
     * Synchronized on the class, so requests run one at a time and share the client map without
     * extra locking. The plugin arguments and the request arguments both come from the same array.
     */
    public synchronized static void processaRequisicao(String[] args) throws STFOfficeBootstrapException, BrOfficeNaoInstaladoException {
        try {
            ArgumentosBuilder builder = new ArgumentosBuilder(args);
            STFOfficeClient client = getClientDoPlugin(builder.getArgumentosPlugin());
            client.processaRequisicao(builder.getArgumentosRequisicao());
        } catch (ErroProcessamentoRequisicaoException e) {
            // Only request-processing errors are wrapped; bootstrap and BrOffice errors pass
            // through unchanged.
            throw new STFOfficeBootstrapException("Ocorreu um erro ao processar a requisição!", e);
        }
    }

    private static STFOfficeClient getClientDoPlugin(ArgumentosPlugin argumentosPlugin) throws STFOfficeBootstrapException, BrOfficeNaoInstaladoException {
        // The first request for a key pays for building the container and downloading jars; later
        // requests with the same key reuse the cached client.
        if(!getMapaDeClientPlugin().containsKey(argumentosPlugin.getChaveClientPlugin())) {
            adicionaClientPluginNoMapa(argumentosPlugin);
        }

        return getMapaDeClientPlugin().get(argumentosPlugin.getChaveClientPlugin());
    }

    private static void adicionaClientPluginNoMapa(ArgumentosPlugin argumentosPlugin) throws STFOfficeBootstrapException, BrOfficeNaoInstaladoException {
        ClassLoadingPicoContainer container = criaRequestContainer(argumentosPlugin);

        // Registered with CACHE so every lookup in this container gets this same instance, which
        // makes the arguments available for injection into the client.
        container.as(Characteristics.CACHE).addComponent(ArgumentosPlugin.class, argumentosPlugin);

        STFOfficeClientPluginClasses clientPluginClasses = container.getComponent(STFOfficeClientPluginClasses.class);
        // The implementation class comes from the names stored in STFOfficeClientPluginClasses;
        // CACHE makes the container return one instance for all later lookups.
        container.as(Characteristics.CACHE).addComponent(STFOfficeClient.class, clientPluginClasses.getClassePrincipalClient());

        STFOfficeClient clientPlugin = container.getComponent(STFOfficeClient.class);

        // The client receives the request container, whose class loader holds the client and
        // plugin jars.
        clientPlugin.initContainer(container);

        // The client is stored only after initialisation succeeds; if any earlier step throws,
        // nothing is cached and the next request with this key tries again.
        getMapaDeClientPlugin().put(argumentosPlugin.getChaveClientPlugin(), clientPlugin);
    }

    private static void notificaAcao(String acao, int percentualDeProgresso) {
        logger.info(acao);
        activityListener.activityIsHappening(acao, percentualDeProgresso);
    }

    private static void notificaErro(String descricao, Exception e) {
        logger.error(descricao, e);
        activityListener.activityException(descricao, e);
    }

    /**
     * Builds text describing the container's ancestry, root first. Each level is followed by " ->
     * " and a line break, and c itself comes last; the result is also written to the debug log.
     */
    private static String containerChain(PicoContainer c) {
        StringBuffer sb = new StringBuffer();

        Set<String> s = new HashSet<String>();

        String t = c.toString();
        s.add(t);
        sb.append(c.toString());
        c = c.getParent();
        String sep = System.getProperty("line.separator");
        for (; c != null; c = c.getParent()) {
            t = c.toString();

            sb.insert(0, t + " -> " + sep);

            // Stops at the first container whose toString text was already seen, so a cyclic
            // parent chain cannot loop forever.
            if (s.contains(t)) {
                break;
            } else {
                s.add(t);
            }
        }

        logger.debug(sb.toString());
        return sb.toString();
    }
}
