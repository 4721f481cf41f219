/*
 * STAND-IN do plugin que o servidor de jars entrega (pluginJar).
 * Não é o plugin real: acrescenta cada argumento da requisição, numa linha nome=valor, ao arquivo do argumento saida.
 */
package stub.plugin;

import br.jus.stf.stfoffice.bootstrap.ArgumentosRequisicao;
import br.jus.stf.stfoffice.bootstrap.exception.ErroProcessamentoRequisicaoException;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import stub.cliente.ClienteSTFOffice;

public class PluginSTFOffice implements ClienteSTFOffice.Plugin {

    public void processa(ArgumentosRequisicao argumentos) throws ErroProcessamentoRequisicaoException {
        String saida = argumentos.getArgumentos().get("saida");
        try {
            Writer arquivo = new FileWriter(saida, true);
            try {
                for (Map.Entry<String, String> argumento : argumentos.getArgumentos().entrySet()) {
                    arquivo.write(argumento.getKey() + "=" + argumento.getValue() + System.getProperty("line.separator"));
                }
            } finally {
                arquivo.close();
            }
        } catch (IOException e) {
            throw new ErroProcessamentoRequisicaoException("Não foi possível gravar em " + saida, e);
        }
    }
}
