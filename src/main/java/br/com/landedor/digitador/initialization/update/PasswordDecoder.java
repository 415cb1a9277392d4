package br.com.landedor.digitador.initialization.update;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class PasswordDecoder {

    private PasswordDecoder() {
    }

    // A senha de cfg/user.xml fica em Base64 (UTF-8)
    public static String decode(String encoded) {
        return new String(Base64.getDecoder().decode(encoded.trim()), StandardCharsets.UTF_8);
    }

}
