/*
 * Base for list adapters: subclasses supply getItem, getCount and bindView, while this class
 * handles inflation and view lookup. Each getView call inflates a fresh row from getLayoutRes,
 * stores it in currentView, then calls bindView. The find, show, hide and setVisibility helpers
 * all act on currentView, so they only reach the row being built when called from bindView.
 * bindView can call markViewHidden to swap the row for an empty View.
 */
package telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

/**
 *
 * base adapter for array adapters to simplify writing instances
 *
 * */
public abstract class ItemListAdapter<Array,  Item> extends BaseAdapter {
    //fields
    protected Context context;
    protected int layoutId;
    public Array items;
    protected View currentView=null;
    private boolean viewHidden = false;
    //constructor
    public ItemListAdapter(Context context, Array items, int layoutId) {
        this.context = context;
        this.items = items;
        this.layoutId=layoutId;

    }
    //tools
    protected int getLayoutRes(int position) {
        return(layoutId);

    }

    /**
     * The context must be an Activity, or the cast throws.
     */
    public Activity getActivity(){return (Activity)context;}


    public  CardView findCardView(Integer id){return(   (CardView)currentView.findViewById(id));}

    /**
     * convertView is not reused, so every row is inflated anew, and the hidden flag is reset for
     * each row.
     */
    protected void inflateView(int position, View convertView, ViewGroup parent) {
        this.currentView=
                ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(getLayoutRes(position), parent, false);
        viewHidden = false;
    }

    /**
     * Each id must exist in the current row, because the result of findViewById is used without a
     * check.
     */
    public void setVisibility(int visibility, Integer... ids) {
        if(ids==null){return;}
        for(int i=0;i<ids.length;i++){
            currentView.findViewById(ids[i]).setVisibility(visibility);
        }
    }

    /**
     * Replaces the backing container and tells the list to redraw.
     */
    public void setItems(Array items){
        this.items=items;
        notifyDataSetChanged();
    }
    public void bindView(Item item, int pos, View view){

    }
    public void hide(Integer... ids) {setVisibility(View.GONE, ids);}


    // ------ find utils --------------

    public CheckBox findCheckBox(Integer id){
        return (CheckBox)currentView.findViewById(id);
    }

    public long getItemId(int position) {
        return position;
    }
    public Array getItems(){
        return(this.items);
    }

    public abstract Item getItem(int position);
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        inflateView(position, convertView, parent);

        // The third argument is the original convertView, which may be null, not the newly
        // inflated row. bindView should reach the row through currentView.
        bindView(getItem(position), position, convertView);
        if(viewHidden) {
            return new View(context);
        } else {
            return currentView;
        }
    }

    // ------- show & hide elements --------
    public void show(Integer... ids) {
        setVisibility(View.VISIBLE, ids);
    }

    public void markViewHidden() {
        viewHidden = true;
    }

    // ------ find utils --------------

    public ImageView findImageView(Integer id){
        return (ImageView)currentView.findViewById(id);
    }

    public LinearLayout findLinearLayout(Integer id){
        return (LinearLayout)currentView.findViewById(id);
    }

    public TextView findTextView(Integer id){
        return (TextView)currentView.findViewById(id);
    }
}
