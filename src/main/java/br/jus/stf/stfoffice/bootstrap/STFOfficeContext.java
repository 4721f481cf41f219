/*
 * Runs a single-instance desktop launcher: the first process to bind a loopback server socket
 * becomes the active instance, and later processes only forward their command-line arguments to it
 * over that socket and exit. In the active instance, the constructor builds the container, and
 * iniciaServicoSTFOffice registers the context and runs start, which consumes a blocking queue of
 * argument arrays one request at a time. A listener thread accepts socket connections, reads the
 * arguments up to a trailer line, acknowledges them and enqueues them through adicionarRequisicao.
 * That method waits on a latch until the context is registered in the container, so requests
 * arriving during startup block instead of being lost. shutdown disposes the container and closes
 * the server socket, which ends the listener loop.
 */
package br.jus.stf.stfoffice.bootstrap;

import br.jus.stf.stfoffice.bootstrap.exception.BrOfficeNaoInstaladoException;
import br.jus.stf.stfoffice.bootstrap.exception.STFOfficeBootstrapException;
import br.jus.stf.stfoffice.bootstrap.exception.STFOfficeNaoIniciadoException;
import br.jus.stf.stfoffice.bootstrap.exception.STFOfficePropertiesFileException;
import br.jus.stf.stfoffice.bootstrap.exception.STFOfficeSocketException;
import br.jus.stf.stfoffice.bootstrap.startup.STFOfficeStartupDialog;
import br.jus.stf.stfoffice.bootstrap.startup.util.SwingUtils;
import br.jus.stf.stfoffice.support.STFOfficeFileManager;
import br.jus.stf.stfoffice.support.STFOfficePropertiesFileManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.picocontainer.MutablePicoContainer;

/**
 * Mantêm o contexto global do STFOffice.
 */
public class STFOfficeContext {

    /**
     * Acknowledgement line the receiving side writes once it has read the whole argument list; the
     * sender counts the transfer as successful only if the first line it reads equals this value.
     */
    private static final String CONFIRMACAO_RECEBIMENTO_SOCKET = "^^OK^^";
    /**
     * Line that ends the argument list on the wire; since arguments travel one per line, the
     * reader stops at the first line equal to this value.
     */
    private static final String TRAILLER_REQUISICAO = "^!@#$%&*^";
    /**
     * The sender gives up after this many attempts that got no acknowledgement; an IOException
     * stops the attempts at once, without a retry.
     */
    private static final int NUM_MAXIMO_TENTATIVAS_CONEXAO_SOCKET = 3;
    private static final Logger logger = Logger.getLogger(STFOfficeContext.class);
    /**
     * Bound only in the process that wins the port in existeInstanciaSTFOffice; shutdown closes it
     * to stop the accept loop.
     */
    private static ServerSocket stfOfficeSocket;
    /**
     * Set once by bootstrap and cleared by shutdown, so getMainContainer can return null before
     * the constructor finishes or after shutdown.
     */
    private static MutablePicoContainer mainContainer;
    private static ResourceBundle messageBundle = ResourceBundle.getBundle("stfoffice-messages");
    /**
     * Set to true by the listener thread and by start, and back to false by shutdown; the accept
     * loop runs only while it is true.
     */
    private static boolean started = false;
    /**
     * Released once, after the active context has been added to the container; adicionarRequisicao
     * waits on it so socket requests cannot look up the context before it exists.
     */
    private static final CountDownLatch contextoRegistrado = new CountDownLatch(1);

    /**
     * Queue that socket handler threads feed and the single loop in start drains, so requests are
     * processed one after another.
     */
    private final RequisicaoQueue requisicaoQueue;

    public static final String __PARANAMER_DATA = "adicionarRequisicao java.lang.String args \ngetString java.lang.String key \nmain java.lang.String args \n";

    public static boolean isStarted() {
        return started;
    }

    /**
     * Construtor
     */
    private STFOfficeContext() throws STFOfficeNaoIniciadoException, BrOfficeNaoInstaladoException {
        super();
        // Registra um Shutdown Hook para ser executado ao término da máquina virtual.
        Runtime.getRuntime().addShutdownHook(new STFOfficeShutdownHook());
        if (logger.isInfoEnabled()) {
            logger.info(getString("msg.info-iniciando_contexto_stfoffice"));
        }
        // The queue must exist before bootstrap and before main enqueues the launching process's
        // own arguments.
        requisicaoQueue = new RequisicaoQueue();
        // A failure while reading the property falls back to running the checks, so the
        // prerequisite dialog is skipped only when the property is readable and not enabled.
        if (isConferirPreRequisitos()) {
            logger.info("Iniciando a validação de pré-requisitos...");
            verificaPreRequisitos();
        } else {
            logger.warn(String.format("A validação de pré-requisitos está DESABILITADA! " +
                    "Certifique-se que o arquivo [%s] está com a configuração correta, " +
                    "pois isso pode causar instabilidades no sistema!", getCaminhoDoArquivoDePropriedades()));
        }
        // Runs last, so a failed prerequisite check throws before any container is created.
        bootstrap();
    }

    /**
     * Used only to build the warning text; on failure it returns a placeholder message so the
     * warning can still be logged.
     */
    private String getCaminhoDoArquivoDePropriedades() {
        try {
            return STFOfficePropertiesFileManager.getInstancia().getArquivoDePropriedades().getAbsolutePath();
        } catch (STFOfficePropertiesFileException e) {
            logger.error("Falha ao recuperar o caminho do arquivo de propriedades!", e);
            return "Caminho não especificado!";
        }
    }

    private boolean isConferirPreRequisitos() {
        try {
            return STFOfficePropertiesFileManager.getInstancia().isPropriedadeAtivada("conferirPreRequisitos");
        } catch (STFOfficePropertiesFileException e) {
            logger.error("Erro ao recuperar a propriedade de validação de pré-requisitos. " +
                    "Realizando ação padrão [Conferir Pré-Requisitos]...", e);
            return true;
        }
    }

    /**
     * A failed installation check is turned into STFOfficeNaoIniciadoException, which main reports
     * to the user, and the context is never created.
     */
    private void verificaPreRequisitos() throws STFOfficeNaoIniciadoException {
        STFOfficeStartupDialog dialog = new STFOfficeStartupDialog();
        dialog.mostrar();
        if (dialog.isInstalacaoOK()) {
            dialog.dispose();
        } else {
            throw new STFOfficeNaoIniciadoException("O STFOffice não pode ser iniciado.");
        }
    }

    /**
     * Inicializa o serviço do STFOffice
     */
    private void iniciaServicoSTFOffice() throws BrOfficeNaoInstaladoException {

        // Adiciona a instância ativa do contexto ao container principal
        getMainContainer().addComponent(STFOfficeContext.class, this);
        // Counting down only after addComponent guarantees that a waiting adicionarRequisicao
        // finds this instance when it calls getComponent.
        contextoRegistrado.countDown();
        // Recupera o componente do container para chamar o start dentro do contexto do container
        STFOfficeContext contexto = getMainContainer().getComponent(STFOfficeContext.class);
        // start blocks this thread in the request loop, so iniciaServicoSTFOffice does not return
        // while the service is running.
        contexto.start();
    }

    private void start() {

        // Also set here, because a context started without the listener thread would otherwise
        // leave the flag false.
        started = true;

        logger.info("Iniciando o processador de requisições...");

        try {
            // Loops until take is interrupted or something outside the inner try fails; an
            // exception from a single request is logged and shown to the user, and the loop moves
            // on to the next request.
            while (true) {
                String[] args = requisicaoQueue.take();
                try {
                    STFOfficeBootstrap.processaRequisicao(args);
                } catch (Exception e) {
                    logger.error("Erro ao processar a requisição!", e);
                    SwingUtils.reportarErro(e.getMessage(), "Erro ao processar a requisição");
                }
            }
        } catch (InterruptedException e) {
            logger.error("Sistema interrompido!", e);
        } catch (Throwable e) {
            logger.error("Erro ao inicializar o STFOffice!", e);
            SwingUtils.reportarErro("Ocorreu um erro ao iniciar o STFOffice. Por favor, entre em contato com o Helpdesk.",
                    "Erro ao iniciar o STFOffice");
        }

        // Reached on either way out of the loop, so the container is disposed and the socket
        // closed whenever processing stops.
        shutdown();
    }

    /* 
     * loga em um arquivo de log e também na saida padrão.
     */
    private static void initLog() {
        // One layout is shared by the console and file appenders so both outputs have the same
        // format.
        PatternLayout pattern = new PatternLayout("%d{dd/MMM/yyyy HH:mm:ss,SSS} %5p %c{1}:%L - %m%n");
        BasicConfigurator.configure();
        Logger logger = Logger.getRootLogger();
        // Removes the default console appender that configure added just above; without this,
        // every console line would be printed twice.
        logger.removeAllAppenders();

        logger.addAppender(new ConsoleAppender(pattern));
        adicionaAppenderParaArquivoDeLog(pattern, logger);
        // Level ALL is set on the root, so every category logs everything unless it sets its own
        // level.
        logger.setLevel(Level.ALL);
    }

    /**
     * On IOException the file appender is simply not added and logging continues on the console
     * only.
     */
    private static void adicionaAppenderParaArquivoDeLog(PatternLayout pattern, Logger logger) {
        try {
            File arquivoDeLog = STFOfficeFileManager.getInstancia().getArquivoDeLog();
            logger.addAppender(new FileAppender(pattern, arquivoDeLog.getAbsolutePath(), true));
            // Logged after the appender is added, so this line is the first one that also reaches
            // the log file.
            STFOfficeContext.logger.info("Logger configurado com sucesso, logando em :" + arquivoDeLog.getAbsolutePath());
        } catch (IOException e) {
            STFOfficeContext.logger.error("Não foi possível configurar o arquivo de log!", e);
        }
    }

    /**
     * Adiciona uma requisição à fila do contexto ativo do STFOffice, aguardando que ele esteja registrado.
     *
     * @param args Argumentos da requisição
     */
    public static void adicionarRequisicao(String[] args) throws STFOfficeBootstrapException {
        try {
            // Blocks socket handler threads that arrive before iniciaServicoSTFOffice registers
            // the context; once the latch is released this call never waits again.
            contextoRegistrado.await();
        } catch (InterruptedException e) {
            throw new STFOfficeBootstrapException("Interrompido ao aguardar o contexto ativo do STFOffice!", e);
        }
        // After shutdown the container is null, so late requests fail with an exception instead of
        // being queued.
        MutablePicoContainer container = getMainContainer();
        if (container != null) {
            STFOfficeContext main = getMainContainer().getComponent(STFOfficeContext.class);
            if (main != null) {
                main.adicionarRequisicaoInternal(args);
            } else {
                throw new STFOfficeBootstrapException(
                        "Erro ao adicionar a requisição a um contexto ativo do STFOffice!");
            }
        } else {
            throw new STFOfficeBootstrapException(
                    "Erro ao identificar o container do STFOffice");
        }
    }

    /**
     * Adds without blocking; main uses it directly for the first request, before the latch is
     * released.
     */
    private void adicionarRequisicaoInternal(String[] args) {
        requisicaoQueue.add(args);
    }

    public static MutablePicoContainer getMainContainer() {
        return mainContainer;
    }

    /**
     * Refuses a second container: the first value wins and later calls throw, which bootstrap only
     * logs.
     */
    private synchronized void setMainContainer(MutablePicoContainer _mainContainer) throws IllegalAccessException {
        if (mainContainer == null) {
            mainContainer = _mainContainer;
        } else {
            throw new IllegalAccessException(getString("msg.error-setMainContainer"));
        }
    }

    /**
     * Inicia o STFOffice (PicoContainer)
     */
    private void bootstrap() throws BrOfficeNaoInstaladoException {

        // Cria o container do STFOffice.
        MutablePicoContainer mainContainer = STFOfficeBootstrap.start();

        // A rejected container is logged and startup carries on with the one already stored.
        try {
            setMainContainer(mainContainer);
        } catch (IllegalAccessException e) {
            logger.error("Problema ao definir o container principal (PicoContainer)", e);
        }
    }

    /**
     * Encerra o contexto do STFOffice e fecha a socket.
     */
    synchronized static void shutdown() {
        logger.info("Parando o contexto do STFOffice...");

        // Checks for null so repeated calls, or calls before bootstrap, do not fail.
        if (mainContainer != null) {
            mainContainer.dispose();
            mainContainer = null;
        }
        started = false;

        if (stfOfficeSocket != null) {
            logger.info("Fechando a socket do STFOffice...");
            try {
                // Closing the server socket makes the blocked accept call throw SocketException,
                // which ends monitoraSTFOfficeSocket.
                stfOfficeSocket.close();
                logger.info("Socket do STFOffice fechada!");
            } catch (IOException e) {
                logger.error("Ocorreu um erro ao fechar a socket do STFOffice.", e);
            }
        }

        logger.info("Contexto do STFOffice parado");
    }

    /**
     * Inicia o contexto do STFOffice ou, se já houver uma instância ativa,
     * repassa os argumentos para ela.
     *
     * @param args
     */
    public static void main(String[] args) {
        try {
            System.setSecurityManager(null);
            initLog();
            // A successful bind returns false and makes this process the active instance; a bind
            // failure means another process holds the port.
            if (!existeInstanciaSTFOffice()) {
                SwingUtils.inicializaLookAndFeel();
                STFOfficeContext contexto = new STFOfficeContext();
                // The launching process's own arguments are the first queued request; they are
                // processed as soon as start begins taking from the queue.
                contexto.adicionarRequisicaoInternal(args);
                contexto.iniciaServicoSTFOffice();
            } else {
                // Exceptions raised by the transfer are caught below and reported to the user.
                enviaRequisicaoParaSocket(args);
                logger.info("Dados repassados para instância ativa, finalizando essa instância...");
                System.exit(1);
            }
        } catch (STFOfficeNaoIniciadoException e) {
            notificaErro(e);
        } catch (BrOfficeNaoInstaladoException e) {
            notificaErro(e);
        } catch (STFOfficeSocketException e) {
            notificaErro(e);
        }
    }

    /**
     * Logs the exception and shows its message in a dialog, without stopping the JVM.
     */
    private static void notificaErro(Exception e) {
        logger.error(e);
        SwingUtils.reportarErro(e.getMessage(), "Erro ao iniciar o STFOffice!");
    }

    /**
     * Client side of the protocol: it connects to the loopback port, writes the arguments and
     * trailer, reads one acknowledgement line and closes the connection before it checks the
     * reply.
     */
    private static void enviaRequisicaoParaSocket(String[] args) {

        int tentativa;
        Socket stfOfficeSocket = null;
        boolean sucesso = false;

        // Example: if the first reply is not the acknowledgement and the second one is, the loop
        // breaks on attempt 2 after one pause of 300 ms.
        for (tentativa = 1; tentativa <= NUM_MAXIMO_TENTATIVAS_CONEXAO_SOCKET; tentativa++) {
            try {
                logger.info(String.format("Tentando conectar à Socket do STFOffice (Tentativa %s de %s)...", tentativa, NUM_MAXIMO_TENTATIVAS_CONEXAO_SOCKET));
                // getByName(null) resolves to the loopback address, the same one the server socket
                // binds to.
                stfOfficeSocket = new Socket(InetAddress.getByName(null), 19678);
                logger.info("Conexão com a socket bem-sucedida!");
                BufferedWriter requisicaoParaServidor = new BufferedWriter(new OutputStreamWriter(stfOfficeSocket.getOutputStream()));
                BufferedReader respostaDoServidor = new BufferedReader(new InputStreamReader(stfOfficeSocket.getInputStream()));
                enviaArgumentosParaSocket(args, requisicaoParaServidor);
                logger.info("Verificando se todos os argumentos foram recebidos...");
                // readLine returns null if the server closes without replying; null does not equal
                // the constant, so that counts as a failed attempt.
                String resposta = respostaDoServidor.readLine();
                fechaConexaoSocket(stfOfficeSocket, requisicaoParaServidor, respostaDoServidor);
                if (CONFIRMACAO_RECEBIMENTO_SOCKET.equals(resposta)) {
                    logger.info("Argumentos recebidos com sucesso! ");
                    sucesso = true;
                    break;
                } else {
                    // A mismatched reply causes a fresh connection, and all arguments are sent
                    // again on the next attempt.
                    logger.info("Falha no recebimento dos argumentos. Enviando novamente...");
                }

            } catch (IOException e) {
                // Any I/O failure, including a refused connection, ends all attempts at once
                // instead of retrying.
                IOUtils.closeQuietly(stfOfficeSocket);
                throw new STFOfficeSocketException("Nao foi possivel conectar ao socket do STFOffice!", e);
            }
            // The pause runs only after a failed attempt, because success breaks out of the loop
            // before reaching it.
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                //soh precisa da pausa, nao importa se a excecao for disparada.
            }
        }
        // Reached only when every attempt got a reply other than the acknowledgement.
        if (!sucesso) {
            throw new STFOfficeSocketException("Erro ao transmitir a requisição para a instância ativa do STFOffice!");
        }
    }

    /**
     * Fecha o socket e reader/writer da conexao com o socket do STFOffice
     */
    private static void fechaConexaoSocket(Socket stfOfficeSocket, BufferedWriter requisicaoSocket, BufferedReader respostaSocket)
            throws IOException {
        // Streams are closed quietly, while an error closing the socket itself is passed on to the
        // caller.
        IOUtils.closeQuietly(requisicaoSocket);
        IOUtils.closeQuietly(respostaSocket);
        stfOfficeSocket.close();
    }

    /**
     * Each argument is written as one line followed by the trailer line; the single flush at the
     * end puts everything on the wire before the caller reads the reply.
     */
    private static void enviaArgumentosParaSocket(String[] args, BufferedWriter requisicaoSocket) throws IOException {
        for (String argumento : args) {
            logger.info(String.format("Enviando argumento para a socket: [%s]", argumento));
            requisicaoSocket.write(argumento);
            requisicaoSocket.newLine();
        }
        logger.info("Finalizando transmissão de argumentos...");
        requisicaoSocket.write(TRAILLER_REQUISICAO);
        requisicaoSocket.newLine();
        requisicaoSocket.flush();
    }

    /**
     * Uses the port as a cross-process lock: only one process can bind it, so a bind failure is
     * taken to mean another instance is running.
     */
    private static boolean existeInstanciaSTFOffice() {

        boolean jaHaInstanciaDoSTFOfficeEmExecucao = false;
        try {
            logger.info(String.format("Criando STFOfficeSocket na porta %s...", 19678));
            // Backlog of 10 pending connections, bound only to the loopback address, so only local
            // processes can connect.
            stfOfficeSocket = new ServerSocket(19678, 10, InetAddress.getByName(null));
            logger.info("STFOfficeSocket criado!");
            // se não abortou a criação do socket, então foi a primeira instancia
            // a subir o plugin
            Thread t = new Thread("bootstrap-listen") {
                @Override
                public void run() {
                    // primeira instancia veio, podemos começar a ouvir conexões no
                    // socket
                    started = true;
                    // Runs until shutdown closes the socket or an I/O error is thrown out of the
                    // loop.
                    monitoraSTFOfficeSocket();
                }
            };
            // Daemon status keeps this listener from holding the JVM open once the other threads
            // have finished.
            t.setDaemon(true);
            t.start();
        } catch (IOException e) {
            // Any IOException from the bind, not only a port in use, is treated as an instance
            // already running.
            jaHaInstanciaDoSTFOfficeEmExecucao = true;
            logger.info("Instância do STFOffice já aberta!");
        }

        return jaHaInstanciaDoSTFOfficeEmExecucao;
    }

    private static void monitoraSTFOfficeSocket() {
        while (started) {
            try {
                logger.info("server: Waiting for connection");
                // Each connection gets its own daemon thread, so a slow client or a handler
                // waiting on the latch does not block later accepts.
                final Socket socket = stfOfficeSocket.accept();
                logger.info("server: connection received");
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        try {
                            trataConexaoSTFOfficeSocket(socket);
                        } catch (IOException e) {
                            throw new STFOfficeSocketException("Erro ao tratar a conexão com o socket do STFOffice!", e);
                        } catch (STFOfficeBootstrapException e) {
                            throw new STFOfficeSocketException("Falha ao executar a inicialização do STFOffice!", e);
                        }
                    }
                };
                t.setDaemon(true);
                t.start();
            } catch (SocketException e) {
                // Expected exit path after shutdown closes the server socket.
                logger.warn("O Socket do STFOffice foi fechado! Saindo do monitoramento...");
                break;
            } catch (InterruptedIOException e) {
                throw new STFOfficeSocketException("Thread de monitoramento da socket do STFOffice interrompida!", e);
            } catch (IOException e) {
                throw new STFOfficeSocketException("Erro durante o I/O da thread de monitoramento da socket do STFOffice!", e);
            }
        }
    }

    /**
     * Server side of the protocol: it reads lines up to the trailer, writes the acknowledgement,
     * closes the connection and only then enqueues the arguments.
     */
    private static void trataConexaoSTFOfficeSocket(final Socket socket) throws IOException, STFOfficeBootstrapException {
        BufferedReader requisicaoDoCliente = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        BufferedWriter respostaParaCliente = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
        String[] argumentos;
        try {
            argumentos = recuperaArgumentosDaSocket(requisicaoDoCliente);
            enviaRespostaDeArgumentosRecebidos(respostaParaCliente);
        } finally {
            // Closing in finally releases the client even when reading fails, for example on
            // EOFException from a connection that dropped early.
            fechaConexaoSocket(socket, respostaParaCliente, requisicaoDoCliente);
        }
        // Called after the connection is closed, so the sender gets its acknowledgement without
        // waiting for the latch in adicionarRequisicao.
        adicionarRequisicao(argumentos);
    }



    /**
     * The acknowledgement is sent only after the trailer has been read, which tells the sender
     * that the whole argument list arrived.
     */
    private static void enviaRespostaDeArgumentosRecebidos(final BufferedWriter respostaSocket) throws IOException {
        logger.info("Enviando resposta de recebimento dos argumentos...");
        respostaSocket.write(CONFIRMACAO_RECEBIMENTO_SOCKET);
        respostaSocket.newLine();
        logger.info("Executando Flush da resposta...");
        respostaSocket.flush();
        logger.info("Fechando conexão...");
    }

    private static String[] recuperaArgumentosDaSocket(final BufferedReader requisicaoSocket)
            throws IOException {
        logger.info("Iniciando a conexão com o socket do STFOffice...");
        List<String> args = new LinkedList<String>();
        logger.info("Lendo argumentos que foram passados via socket...");
        String argumento;
        while (true) {
            argumento = requisicaoSocket.readLine();
            logger.info("Argumento: " + argumento);
            // A connection that closes before the trailer arrives raises EOFException, so a
            // partial argument list is never queued.
            if (argumento == null) {
                throw new EOFException("A conexão foi encerrada antes do fim dos argumentos!");
            }
            // The trailer itself is not added; example: lines "a", "b" and the trailer produce the
            // array {"a", "b"}, and a trailer alone produces an empty array.
            if (argumento.equals(TRAILLER_REQUISICAO)) {
                logger.info("Trailler recebido! Fim dos argumentos...");
                break;
            } else {
                args.add(argumento);
            }
        }
        return args.toArray(new String[0]);
    }

    /**
     * Recupera a string associada ao identificador no resource.
     *
     * @param key
     * @return String com o texto associado ao identificador.
     */
    public static String getString(String key) {
        // Throws MissingResourceException for an unknown key rather than returning null.
        return messageBundle.getString(key);
    }
}
