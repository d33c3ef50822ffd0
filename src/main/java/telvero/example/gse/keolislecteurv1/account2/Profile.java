/*
 * Plain immutable value of three strings, fixed at construction and exposed only through getters.
 */
package telvero.example.gse.keolislecteurv1.account2;

/**
 * One holder profile of a card, as listed by ProfileListAdapter.
 */
public class Profile {
    private String title;
    private String description;
    /**
     * Kept as the text given; no date parsing happens here.
     */
    private String date;

    public Profile(String title, String description, String date) {
        this.title = title;
        this.description = description;
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getDate() {
        return date;
    }
}
