/*
 * Reads boolean flags from a properties file in the .stfoffice folder. On first use the file is
 * created by copying a classpath resource of the same name. Each isPropriedadeAtivada call finds
 * or creates the file and reads it again in full, so changes made on disk take effect at the next
 * call.
 */
package br.jus.stf.stfoffice.support;

import br.jus.stf.stfoffice.bootstrap.exception.STFOfficePropertiesFileException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Gerencia o arquivo de propriedades do STFOffice (stfoffice.properties na pasta do STFOffice).
 */
public class STFOfficePropertiesFileManager {

    private static final String NOME_ARQUIVO_DE_PROPRIEDADES = "stfoffice.properties";

    private static final STFOfficePropertiesFileManager instancia = new STFOfficePropertiesFileManager();

    private STFOfficePropertiesFileManager() {
    }

    public static STFOfficePropertiesFileManager getInstancia() {
        return instancia;
    }

    /**
     * @return o arquivo de propriedades, criado com as propriedades padrão quando não existe.
     */
    public File getArquivoDePropriedades() throws STFOfficePropertiesFileException {
        File arquivo = new File(STFOfficeFileManager.getInstancia().getDiretorioSTFOffice(), NOME_ARQUIVO_DE_PROPRIEDADES);
        // Copies only when the file is absent, so a file the user has edited is never replaced by
        // the default.
        if (!arquivo.exists()) {
            try {
                // The leading '/' makes the resource name absolute, at the classpath root, rather
                // than relative to this class's package.
                FileUtils.copyURLToFile(getClass().getResource("/" + NOME_ARQUIVO_DE_PROPRIEDADES), arquivo);
            } catch (IOException e) {
                throw new STFOfficePropertiesFileException("Não foi possível criar o arquivo " + arquivo, e);
            }
        }
        return arquivo;
    }

    public boolean isPropriedadeAtivada(String nome) throws STFOfficePropertiesFileException {
        File arquivo = getArquivoDePropriedades();
        Properties propriedades = new Properties();
        InputStream entrada = null;
        try {
            entrada = FileUtils.openInputStream(arquivo);
            propriedades.load(entrada);
        } catch (IOException e) {
            throw new STFOfficePropertiesFileException("Não foi possível ler o arquivo " + arquivo, e);
        } finally {
            // closeQuietly accepts null, so this also runs safely when opening the stream failed.
            IOUtils.closeQuietly(entrada);
        }
        // parseBoolean is true only for "true", in any letter case. A missing key gives null and
        // therefore false, and so do "yes" and "1".
        return Boolean.parseBoolean(propriedades.getProperty(nome));
    }
}
