/*
 * Locates and prepares local folders under the user's home: a .stfoffice folder, a lib subfolder
 * for downloaded jars, and a log file. Every getter recomputes the path from the current user.home
 * property and creates missing folders, so changing that property redirects all of them.
 * limpaArquivosAntigos deletes cached jars whose modification time is more than 30 days old.
 */
package br.jus.stf.stfoffice.support;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.log4j.Logger;

/**
 * Gerencia a pasta local do STFOffice (.stfoffice na pasta do usuário) e o cache de jars (lib/).
 */
public class STFOfficeFileManager {

    private static final int DIAS_SEM_USO_PARA_REMOVER_JAR = 30;

    private static final Logger logger = Logger.getLogger(STFOfficeFileManager.class);

    private static final STFOfficeFileManager instancia = new STFOfficeFileManager();

    private STFOfficeFileManager() {
    }

    public static STFOfficeFileManager getInstancia() {
        return instancia;
    }

    public File getDiretorioSTFOffice() {
        // Reads user.home on every call and does not cache it.
        return criaDiretorio(new File(System.getProperty("user.home"), ".stfoffice"));
    }

    /**
     * @return a pasta dos jars baixados (cache local).
     */
    public File getDiretorioLib() {
        return criaDiretorio(new File(getDiretorioSTFOffice(), "lib"));
    }

    private static File criaDiretorio(File diretorio) {
        // The result of mkdirs is ignored; the folder is returned whether it already existed or
        // was just created.
        diretorio.mkdirs();
        return diretorio;
    }

    public File getArquivoDeLog() throws IOException {
        File arquivoDeLog = new File(getDiretorioSTFOffice(), "stfoffice.log");
        // touch creates an empty file when it is absent and otherwise only updates its
        // modification time.
        FileUtils.touch(arquivoDeLog);
        return arquivoDeLog;
    }

    /**
     * Apaga os jars do cache local que não foram usados nos últimos dias.
     */
    public void limpaArquivosAntigos() {
        // The cutoff is now minus 30 × 86,400,000 ms.
        long limite = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(DIAS_SEM_USO_PARA_REMOVER_JAR);
        // ageFileFilter accepts files last modified at or before the cutoff. A jar untouched for
        // 31 days is deleted, and one untouched for 29 days stays.
        File[] jarsAntigos = getDiretorioLib().listFiles((FileFilter) FileFilterUtils.and(
                FileFilterUtils.suffixFileFilter(".jar"), FileFilterUtils.ageFileFilter(limite)));
        for (File jar : jarsAntigos) {
            logger.info(String.format("Apagando o jar [%s], sem uso há mais de %s dias...", jar, DIAS_SEM_USO_PARA_REMOVER_JAR));
            // deleteQuietly does not throw, so one jar that cannot be deleted does not stop the
            // loop.
            FileUtils.deleteQuietly(jar);
        }
    }
}
