/*
 * Keeps one selected Integer chosen from subclass-supplied options, starting at the first option,
 * and reports each change through onValueChanged.
 */
package telvero.example.gse.keolislecteurv1.spirtechStarterPack.view;

import telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base.BaseClickActivity;

public abstract class SelectionBase<A extends BaseClickActivity> extends BaseViewFinder<A> {

    private Integer selectedValue = 0;
    /**
     * Runs during construction, before subclass field initializers, so getValueOptions must not
     * depend on subclass fields; a non-null result must be non-empty.
     */
    Integer[] defaultValues = getValueOptions();

    public SelectionBase() {
        if (defaultValues != null)
            selectedValue = defaultValues[0];
    }

    protected abstract void onValueChanged(Integer newValue);

    public Integer getSelectedValue() {
        return this.selectedValue;
    }

    public void setSelectedValue(Integer value) {

        this.selectedValue = value;
        this.onValueChanged(this.selectedValue);
    }

    public abstract Integer[] getValueOptions();

}
