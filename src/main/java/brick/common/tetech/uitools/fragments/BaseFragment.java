/*
 * Gives subclasses a fixed lifecycle. onCreateView inflates the layout and keeps it in rootView,
 * onActivityCreated then passes that view to the onViewCreated2 hook, and setUserVisibleHint
 * forwards every visibility change to onVisibilityChanged. rootView is what findView and
 * setClickListeners search, so both need onCreateView to have run first.
 */
package brick.common.tetech.uitools.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Base fragment: inflates getLayoutId() into rootView, reports visibility changes and gives typed
 * access to its host activity. Clicks registered through setClickListeners go to onClick.
 */
public abstract class BaseFragment<A extends Activity> extends Fragment implements View.OnClickListener {

    /**
     * Null until onCreateView runs; replaced each time the view is recreated.
     */
    protected View rootView;

    protected abstract int getLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onViewCreated2(rootView, savedInstanceState);
    }

    /**
     * Hook called once the host activity is created, with the inflated root view.
     */
    public void onViewCreated2(View view, Bundle savedInstanceState) {
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        onVisibilityChanged(isVisibleToUser);
    }

    /**
     * Hook called whenever the fragment is shown to or hidden from the user (setUserVisibleHint).
     */
    public void onVisibilityChanged(boolean isVisible) {
    }

    /**
     * May be null when the fragment is not attached.
     */
    @SuppressWarnings("unchecked")
    public A getHostActivity() {
        return (A) getActivity();
    }

    /**
     * Each id is looked up in rootView and given this fragment as listener, so the subclass's
     * onClick receives the click and tells the views apart by id.
     */
    protected void setClickListeners(int... ids) {
        if (ids == null) {
            return;
        }
        for (int id : ids) {
            findView(id).setOnClickListener(this);
        }
    }

    public View findView(int id) {
        return rootView.findViewById(id);
    }
}
