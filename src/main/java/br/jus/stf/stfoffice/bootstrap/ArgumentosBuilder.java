/*
 * Turns raw request arguments of the form nome=valor into two groups. The three plugin arguments
 * are taken out and checked, and everything else is passed on to the client. Each getter returns a
 * group built once in the constructor.
 */
package br.jus.stf.stfoffice.bootstrap;

import br.jus.stf.stfoffice.bootstrap.exception.ErroProcessamentoRequisicaoException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Separa os argumentos de uma requisição (nome=valor) entre os do plugin e os da requisição.
 */
class ArgumentosBuilder {

    private final ArgumentosPlugin argumentosPlugin;
    private final ArgumentosRequisicao argumentosRequisicao;

    ArgumentosBuilder(String[] args) throws ErroProcessamentoRequisicaoException {
        // LinkedHashMap keeps the order in which arguments were given. A repeated name keeps its
        // first position but takes the last value.
        Map<String, String> argumentos = new LinkedHashMap<String, String>();
        for (String argumento : args) {
            // Splits at the first '=' only: "a=b=c" gives name "a" and value "b=c", and "flag"
            // gives name "flag" with value "".
            String[] nomeValor = argumento.split("=", 2);
            argumentos.put(nomeValor[0], nomeValor.length > 1 ? nomeValor[1] : "");
        }
        // Arguments are checked in this order, so when several are absent the error names
        // urlDownloadLib first.
        argumentosPlugin = new ArgumentosPlugin(retira(argumentos, "urlDownloadLib"),
                retira(argumentos, "stfOfficeClientJar"), retira(argumentos, "pluginJar"));
        // Receives the same map after the three removals, so only the request's own arguments
        // remain.
        argumentosRequisicao = new ArgumentosRequisicao(argumentos);
    }

    private static String retira(Map<String, String> argumentos, String nome) throws ErroProcessamentoRequisicaoException {
        String valor = argumentos.remove(nome);
        if (valor == null) {
            throw new ErroProcessamentoRequisicaoException(String.format("O argumento [%s] não foi informado!", nome));
        }
        return valor;
    }

    ArgumentosPlugin getArgumentosPlugin() {
        return argumentosPlugin;
    }

    ArgumentosRequisicao getArgumentosRequisicao() {
        return argumentosRequisicao;
    }
}
