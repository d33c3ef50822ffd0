/*
 * Acts on the entry chosen in a card's options popup, using the activity, dump data and card held
 * by the FavoriteOptionsClickListener it was given. Every branch returns true, marking the click
 * as consumed.
 */
package telvero.example.gse.keolislecteurv1.adapter;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import telvero.example.gse.keolislecteurv1.FavoritesActivity;
import telvero.example.gse.keolislecteurv1.R;

    class FavoriteOptionsMenuListener implements PopupMenu.OnMenuItemClickListener {

        final FavoriteOptionsClickListener clickListener;

        FavoriteOptionsMenuListener(FavoriteOptionsClickListener clickListener) {
            this.clickListener = clickListener;
         }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()){
                case R.id.edit_fav_cancel :
                    return true;
                case R.id.edit_fav_edit_fav:
                    // Editing passes the dump's JSON and the card to the activity together with
                    // the edit item's id; the last argument is null.
                    clickListener.activity.performFavoriteAction(clickListener.dump.data, R.id.edit_fav_edit_fav, clickListener.card, null);
                    return true;
                case R.id.edit_fav_delete_fav:
                    // The confirmation message is shown before the delete and the refresh run.
                    clickListener.activity.showMessage("Carte Supprimée");
                    // Deletes this card. The adapter's context must be a FavoritesActivity for the
                    // refresh.
                    clickListener.card.delete();
                    ((FavoritesActivity) clickListener.cardListAdapter.getActivity()).onDataRefresh();
                    return true;
                default:
                    return true;
            }
        }
    }
