package telvero.example.gse.keolislecteurv1.account;

import telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base.BaseClickActivity;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.view.BaseViewFinder;

/**
 * Base for one step of a flow driven by the AccountFragment given through setController.
 */
public abstract class BaseStepFragment<A extends BaseClickActivity> extends BaseViewFinder<A> {
    public AccountFragment controller = null;
    public boolean attached = false;

    /**
     * Returns this so the call can be chained after construction.
     */
    public BaseStepFragment setController(AccountFragment controller) {
        this.controller = controller;
        return this;
    }

    /**
     * Refreshes the controller's page. A step restored with its screen (a rotation) has no
     * controller, and its restored text refreshes nothing.
     */
    void refreshPageUi() {
        if (controller != null)
            controller.refreshPageUi();
    }

    public abstract void onStepStart();

    public abstract boolean hasErrors();
}
