/*
 * Runs STFOfficeContext's main in separate JVM processes that share one temporary home folder, and
 * checks the file the plugin writes. One test starts a second instance and expects it to exit
 * within a minute while its document still appears in the output. The other test writes a request
 * straight to a socket on the first instance while that instance is still starting.
 */
package br.jus.stf.stfoffice.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Inicia o STFOffice como os seus usuários: processos java separados, com a sua própria pasta do usuário.
 */
public class STFOfficeContextTest {

    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    private static String[] argumentos(File home, String documento) {
        // Builds the same five arguments as a normal request. The jars are read directly from
        // target/stubs, and the output file is inside the given home.
        return new String[] {"urlDownloadLib=" + new File("target/stubs").toURI(), "stfOfficeClientJar=stfoffice-client.jar",
                "pluginJar=stfoffice-plugin.jar", "saida=" + new File(home, "saida.txt"), "documento=" + documento};
    }

    private Process inicia(File home, String documento) throws Exception {
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        // Uses the running JVM's java binary and classpath, and points user.home at the test
        // folder so that .stfoffice is created there.
        ProcessBuilder processo = new ProcessBuilder(java, "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
                STFOfficeContext.class.getName());
        processo.command().addAll(Arrays.asList(argumentos(home, documento)));
        // stdout and stderr are merged into one log file per document, so the child process never
        // waits on an unread pipe.
        return processo.redirectErrorStream(true).redirectOutput(new File(home, "processo-" + documento + ".log")).start();
    }

    private static void aguardaConteudo(File arquivo, String conteudo) throws Exception {
        // Polls every 100 ms, up to 600 times (about 60 seconds), until the file exists and
        // contains the text. On timeout the final assertion names the missing text.
        for (int i = 0; i < 600 && !(arquivo.exists()
                && FileUtils.readFileToString(arquivo, StandardCharsets.UTF_8).contains(conteudo)); i++) {
            Thread.sleep(100);
        }
        assertTrue(conteudo, FileUtils.readFileToString(arquivo, StandardCharsets.UTF_8).contains(conteudo));
    }

    @Test
    public void primeiraInstanciaProcessaARequisicaoEASegundaARepassa() throws Exception {
        File home = pasta.getRoot();
        File saida = new File(home, "saida.txt");
        Process primeira = inicia(home, "1");
        try {
            aguardaConteudo(saida, "documento=1");
            // Checks that startup created the log file and copied the default properties file into
            // the new home.
            assertTrue(new File(home, ".stfoffice/stfoffice.log").isFile());
            assertTrue(new File(home, ".stfoffice/stfoffice.properties").isFile());

            Process segunda = inicia(home, "2");
            // The second process must exit within 60 seconds, and its document must still show up
            // in the shared output file.
            assertTrue(segunda.waitFor(60, TimeUnit.SECONDS));
            aguardaConteudo(saida, "documento=2");
        } finally {
            primeira.destroy();
            primeira.waitFor();
        }
    }

    @Test
    public void requisicaoRecebidaDuranteAInicializacaoDaPrimeiraInstanciaEhProcessada() throws Exception {
        File home = pasta.getRoot();
        Process primeira = inicia(home, "1");
        try {
            Socket socket = null;
            // Retries every 10 ms until a connection is accepted, and stops retrying if the first
            // process exits.
            while (socket == null && primeira.isAlive()) {
                try {
                    socket = new Socket("localhost", 19678);
                } catch (ConnectException e) {
                    Thread.sleep(10);
                }
            }
            // With autoflush, each println sends its line at once.
            PrintWriter requisicao = new PrintWriter(socket.getOutputStream(), true);
            for (String argumento : argumentos(home, "2")) {
                requisicao.println(argumento);
            }
            // After the arguments the test sends this fixed line and then expects the single reply
            // line "^^OK^^".
            requisicao.println("^!@#$%&*^");
            assertEquals("^^OK^^", new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
            socket.close();
            // The request sent over the socket must reach the plugin, which writes documento=2.
            aguardaConteudo(new File(home, "saida.txt"), "documento=2");
        } finally {
            primeira.destroy();
            primeira.waitFor();
        }
    }
}
