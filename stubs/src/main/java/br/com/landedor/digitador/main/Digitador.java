package br.com.landedor.digitador.main;

import java.util.Arrays;

/**
 * Stand-in da aplicação Digitador, que não está neste repositório: só mostra que foi iniciada, e com quê.
 */
public class Digitador {

    public static void main(String[] args) {
        System.out.println("Digitador iniciado: argumentos " + Arrays.toString(args)
                + ", ABRIR_IMPORTACAO_SANTACRUZ=" + System.getProperty("ABRIR_IMPORTACAO_SANTACRUZ"));
    }

}
