package telvero.example.gse.keolislecteurv1.spirtechStarterPack.calypso;

/**
 * Classe réceptionnant les réponses
 */
public class ResponseListener {

    static {
        "0123456789ABCDEF".toCharArray();
    }

    /**
     * Methode appelée sur reception d'une réponse
     *
     * @param s chaine decrivant une réponse
     */
    public void onResponse(String s){
        // The base method throws on every call. CardChannel calls it only when a listener is set
        // and the status is 9000.
        throw new NullPointerException();
    }
}
