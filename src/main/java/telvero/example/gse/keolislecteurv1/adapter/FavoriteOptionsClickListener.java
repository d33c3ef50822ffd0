/*
 * Handles taps on a card row's options icon by showing a popup menu from pp_menu_edit_fav anchored
 * to that icon. It keeps the adapter, activity, dump and card so that FavoriteOptionsMenuListener
 * can act on the chosen entry.
 */
package telvero.example.gse.keolislecteurv1.adapter;

import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import java.lang.reflect.Field;

import base.common.android.app.utils.ErrorLogger;
import telvero.example.gse.keolislecteurv1.R;
import telvero.example.gse.keolislecteurv1.database.records.CardRecord;
import telvero.example.gse.keolislecteurv1.database.records.DumpRecord;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base.BaseActivity;

class FavoriteOptionsClickListener implements View.OnClickListener {

    final CardListAdapter cardListAdapter;
    final BaseActivity activity;
    final DumpRecord dump;
    final CardRecord card;

    FavoriteOptionsClickListener(CardListAdapter cardListAdapter, BaseActivity activity, DumpRecord dump, CardRecord card){
        this.cardListAdapter = cardListAdapter;
        this.activity = activity;
        this.dump = dump;
        this.card = card;

    }
    @Override
    public void onClick(View view) {

        PopupMenu popup = new PopupMenu(view.getContext(), view);
        //inflating menu from xml resource
        popup.setGravity(Gravity.END);
        popup.getMenuInflater().inflate(R.menu.pp_menu_edit_fav, popup.getMenu());

        // Force the popup to show the menu item icons
        try {
            // Reads PopupMenu's private mPopup field by reflection and calls its
            // setForceShowIcon(true). If any reflective step fails, the menu is still shown but
            // the method returns before the item listener is attached, so choosing an entry then
            // triggers nothing from this class.
            Field mFieldPopup = null;
            mFieldPopup = PopupMenu.class.getDeclaredField("mPopup");
            mFieldPopup.setAccessible(true);
            Object mPopupField = mFieldPopup.get(popup);
            Class [] classParams = {boolean.class};
            mPopupField.getClass()
                    .getDeclaredMethod("setForceShowIcon", classParams)
                    .invoke(mPopupField, true);

        }catch (Exception e){
            ErrorLogger.log("openOptionMenu", FavoriteOptionsClickListener.class, e);
            popup.show();

            return;
        }
        // The menu listener reads this object's fields to reach the activity, dump and card.
        popup.setOnMenuItemClickListener(new FavoriteOptionsMenuListener(this));

        popup.show();
    }
}
