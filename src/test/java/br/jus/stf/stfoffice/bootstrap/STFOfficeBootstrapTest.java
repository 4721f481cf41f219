/*
 * Integration tests that send requests through STFOfficeBootstrap, serving the client and plugin
 * jars from a temporary folder through a file: URL. Each test gets a fresh home and server folder.
 * The bootstrap is started only once for the whole class.
 */
package br.jus.stf.stfoffice.bootstrap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.jus.stf.stfoffice.bootstrap.exception.STFOfficeBootstrapException;
import br.jus.stf.stfoffice.support.STFOfficeFileManager;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Processa requisições pelo STFOfficeBootstrap, com os jars dos stand-ins (target/stubs) servidos por uma URL file:.
 */
public class STFOfficeBootstrapTest {

    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    private File servidor;
    private File saida;

    @BeforeClass
    public static void iniciaBootstrap() throws Exception {
        STFOfficeBootstrap.start();
    }

    @Before
    public void criaPastas() throws Exception {
        // Set before each test because STFOfficeFileManager reads user.home on every call. This
        // puts the lib cache inside the test's own temporary folder.
        System.setProperty("user.home", pasta.newFolder("home").getAbsolutePath());
        servidor = pasta.newFolder("servidor");
        // Copies only the .jar files from target/stubs.
        FileUtils.copyDirectory(new File("target/stubs"), servidor, FileFilterUtils.suffixFileFilter(".jar"));
        saida = new File(pasta.getRoot(), "saida.txt");
    }

    private void processa(String pluginJar, String documento) throws Exception {
        // Five arguments go in. ArgumentosBuilder removes urlDownloadLib, stfOfficeClientJar and
        // pluginJar, so the plugin receives saida and documento, in that order.
        STFOfficeBootstrap.processaRequisicao(new String[] {"urlDownloadLib=" + servidor.toURI(),
                "stfOfficeClientJar=stfoffice-client.jar", "saida=" + saida, pluginJar, "documento=" + documento});
    }

    @Test
    public void requisicaoGravaOsArgumentosESegundaReusaOClientEOsJars() throws Exception {
        processa("pluginJar=stfoffice-plugin.jar", "1");
        // The file holds only the saida and documento lines, which shows the plugin arguments were
        // removed before the request reached the plugin.
        assertEquals("saida=" + saida + "\ndocumento=1\n", FileUtils.readFileToString(saida, StandardCharsets.UTF_8));

        File[] jars = STFOfficeFileManager.getInstancia().getDiretorioLib().listFiles();
        // Two jars are cached, one for the client and one for the plugin.
        assertEquals(2, jars.length);
        for (File jar : jars) {
            // Setting a fixed modification time lets the test see whether the second request
            // touches these files.
            jar.setLastModified(1000000000000L);
        }
        // With the server folder empty, the second request can only succeed with what was already
        // loaded or cached.
        FileUtils.cleanDirectory(servidor);
        processa("pluginJar=stfoffice-plugin.jar", "2");

        // The plugin appends to the file, so it now holds the lines of both requests; endsWith
        // checks the second request's lines.
        assertTrue(FileUtils.readFileToString(saida, StandardCharsets.UTF_8).endsWith("saida=" + saida + "\ndocumento=2\n"));
        // o client foi reusado: nenhum jar voltou a ser carregado (e marcado como usado)
        for (File jar : jars) {
            assertEquals(1000000000000L, jar.lastModified());
        }
    }

    @Test
    public void requisicaoSemPluginJarFalhaENomeiaOArgumento() throws Exception {
        try {
            // urlDownloadLib and stfOfficeClientJar are present, so pluginJar is the argument that
            // retira reports as missing.
            processa("outro=1", "1");
            fail();
        } catch (STFOfficeBootstrapException e) {
            // The argument name is in the cause's message, which is the
            // ErroProcessamentoRequisicaoException from ArgumentosBuilder.
            assertTrue(e.getCause().getMessage().contains("pluginJar"));
        }
    }

    @Test
    public void jarQueNaoPodeSerBaixadoFalhaENaoDeixaNadaNoCache() throws Exception {
        // The server folder is empty, so no jar can be fetched.
        FileUtils.cleanDirectory(servidor);
        try {
            processa("pluginJar=stfoffice-plugin.jar", "1");
            fail();
        } catch (STFOfficeBootstrapException e) {
            // The failure message must name the client jar.
            assertTrue(e.getMessage().contains("stfoffice-client.jar"));
        }
        // No file, partial or complete, may remain in the cache after the failure.
        assertArrayEquals(new File[0], STFOfficeFileManager.getInstancia().getDiretorioLib().listFiles());
    }
}
