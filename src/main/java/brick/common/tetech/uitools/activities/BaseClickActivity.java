/*
 * Registers the activity itself as the click listener of each given view id, using the cached
 * findView, and subclasses implement onClick.
 */
package brick.common.tetech.uitools.activities;

import android.view.View;

public abstract class BaseClickActivity extends BaseActivity implements View.OnClickListener {
    protected void setClickListeners(int... ids){
        if(ids == null)
        {
            return;
        }
        for(int i = 0; i < (ids.length); i++)
        {
            findView(ids[i]).setOnClickListener(this);
        }
    }
}
