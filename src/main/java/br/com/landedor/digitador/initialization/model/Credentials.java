package br.com.landedor.digitador.initialization.model;

public class Credentials {

    public String user;

    public String password;

    public Credentials(String user, String password) {
        this.user = user;
        this.password = password;
    }

    // Apenas o usuário: a senha nunca vai para o log
    @Override
    public String toString() {
        return user;
    }

}
