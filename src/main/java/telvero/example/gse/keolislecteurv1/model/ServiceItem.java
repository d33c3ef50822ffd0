/*
 * Immutable value for one service entry. iconRes is a resource id passed through as given and not
 * checked here.
 */
package telvero.example.gse.keolislecteurv1.model;

/**
 * One entry of the services screen: a name, a short indication and an icon drawable.
 */
public class ServiceItem {

    private String name;
    private String indication;
    private int iconRes;

    public ServiceItem(String name, String indication, int iconRes) {
        this.name = name;
        this.indication = indication;
        this.iconRes = iconRes;
    }

    public String getName() {
        return name;
    }

    public String getIndication() {
        return indication;
    }

    public int getIconRes() {
        return iconRes;
    }
}
