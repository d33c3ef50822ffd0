/*
 * Keeps one CardManager for the process; getInstance is synchronized so two first calls still
 * create only one.
 */
package telvero.example.gse.keolislecteurv1.spirtechStarterPack.calypso;

/**
 * Process-wide card manager, created on first use.
 */
public class CardManager {
    private static CardManager instance;

    private CardManager() {
    }

    public static synchronized CardManager getInstance() {
        if (instance == null) {
            instance = new CardManager();
        }
        return instance;
    }
}
