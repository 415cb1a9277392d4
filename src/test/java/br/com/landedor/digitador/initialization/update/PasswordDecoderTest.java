/*
 * Checks that decoding reverses Base64 over UTF-8 bytes, with an accented letter and a space that
 * must survive the round trip.
 */
package br.com.landedor.digitador.initialization.update;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class PasswordDecoderTest {

    @Test
    void decodificaSenhaEmBase64Utf8() {
        String pass = Base64.getEncoder().encodeToString("sênha 1".getBytes(StandardCharsets.UTF_8));
        assertEquals("sênha 1", PasswordDecoder.decode(pass));
    }

}
