/*
 * Describes a named field that is a number of bits wide. It carries a type code (named in
 * TypeNames), an enabled flag, and a value with an assigned flag. Setter-style methods return the
 * same instance so calls can be chained.
 */
package telvero.example.gse.keolislecteurv1.spirtechStarterPack.tariff;

public class BitElement {
    public boolean enabled;
    public int code;
    public int size;
    public String label;
    public boolean assigned = false;
    public int value = 0;

    /**
     * Setting a value also enables the element and marks it as assigned.
     */
    public BitElement assignValue(int _value) {
        this.enabled = true;
        this.assigned = true;
        this.value = _value;
        return this;
    }

    public BitElement(String _label, boolean _enabled, int _size, String _numberingType) {
        this.label = _label;
        this.enabled = _enabled;
        this.size = _size;
        // Without an explicit code, a disabled element gets 12357 ("Hexadecimal" in TypeNames) and
        // an enabled one gets 0 ("Bitmap").
        this.code = 12357;
        this.assigned = false;
        if (this.enabled) {
            this.code = 0;
        }
    }

    public BitElement(String _label, boolean _enabled, int _size, String _numberingType, int _code) {
        this.label = _label;
        this.enabled = _enabled;
        this.size = _size;
        this.code = _code;
        this.assigned = false;
    }

    public BitElement withAlignment(int alignment) {
        return this;
    }

    @Override
    public String toString() {
        // Shows the label and width, for example "{Date; 14 bits}".
        return "{" + this.label + "; " + this.size + " bits}";
    }
}
