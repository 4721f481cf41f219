/*
 * Holds the arguments that are left after ArgumentosBuilder has removed the three plugin
 * arguments.
 */
package br.jus.stf.stfoffice.bootstrap;

import java.util.Map;

/**
 * Argumentos (nome e valor) de uma requisição que são repassados ao client.
 */
public class ArgumentosRequisicao {

    private final Map<String, String> argumentos;

    ArgumentosRequisicao(Map<String, String> argumentos) {
        this.argumentos = argumentos;
    }

    /**
     * @return os argumentos da requisição, na ordem em que foram informados.
     */
    public Map<String, String> getArgumentos() {
        // Returns the stored map itself and not a copy, so any change made through it is seen by
        // every holder.
        return argumentos;
    }
}
