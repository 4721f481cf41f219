/*
 * Tests for the support classes, each run with a fresh temporary user.home. They cover removing
 * jars by age, the default properties file and turning a flag off, the startup dialog's jar check,
 * and the scanner's failure when no folder exists.
 */
package br.jus.stf.stfoffice.support;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.jus.stf.stfoffice.bootstrap.exception.BrOfficeNaoInstaladoException;
import br.jus.stf.stfoffice.bootstrap.startup.STFOfficeStartupDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class STFOfficeSupportTest {

    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    @Before
    public void defineHome() throws Exception {
        // STFOfficeFileManager reads user.home on every call, so each test's .stfoffice folder is
        // created in its own temporary home.
        System.setProperty("user.home", pasta.newFolder("home").getAbsolutePath());
    }

    @Test
    public void limpaArquivosAntigosApagaSoOsJarsSemUsoHaMaisDe30Dias() throws Exception {
        File lib = STFOfficeFileManager.getInstancia().getDiretorioLib();
        File antigo = new File(lib, "antigo.jar");
        File recente = new File(lib, "recente.jar");
        FileUtils.touch(antigo);
        FileUtils.touch(recente);
        // 31 and 29 days lie on either side of the 30-day limit, each a full day away from it, so
        // the milliseconds that pass before cleanup runs cannot change the outcome.
        antigo.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(31));
        recente.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(29));

        STFOfficeFileManager.getInstancia().limpaArquivosAntigos();

        assertFalse(antigo.exists());
        assertTrue(recente.exists());
    }

    @Test
    public void arquivoDePropriedadesPadraoConfereOsPreRequisitosEPodeDesativar() throws Exception {
        STFOfficePropertiesFileManager propriedades = STFOfficePropertiesFileManager.getInstancia();
        // In a fresh home the file is copied from the classpath default, which must set
        // conferirPreRequisitos to true.
        assertTrue(propriedades.isPropriedadeAtivada("conferirPreRequisitos"));

        // Overwrites the file. The next call reads it again, so the flag turns off without a
        // restart.
        FileUtils.writeStringToFile(propriedades.getArquivoDePropriedades(), "conferirPreRequisitos=false\n",
                StandardCharsets.UTF_8);
        assertFalse(propriedades.isPropriedadeAtivada("conferirPreRequisitos"));
    }

    @Test
    public void dialogoConfereOsJarsDoBrOfficeInstalado() {
        STFOfficeStartupDialog dialogo = new STFOfficeStartupDialog();
        // Needs a display, and an office installation with the UNO jars in one of the scanner's
        // fixed paths.
        dialogo.mostrar();
        assertTrue(dialogo.isInstalacaoOK());
        dialogo.dispose();
    }

    @Test(expected = BrOfficeNaoInstaladoException.class)
    public void scannerSemNenhumaPastaDeInstalacaoFalha() throws Exception {
        // Uses the package-private constructor with a single folder that does not exist, so the
        // search finds nothing and throws.
        new BrOfficeInstallationScanner(new File(pasta.getRoot(), "inexistente").getPath()).getCaminhoBrOffice();
    }
}
