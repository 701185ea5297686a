/*
 * Template base for plain fragments, with final lifecycle methods that each call one hook in a
 * fixed order. onCreate stores the activity as context, then calls initialize. onCreateView
 * returns whatever createView builds. onActivityCreated then calls setup, after the view exists,
 * so setup can work with views built in createView.
 */
package com.torderio.android.chat.picker;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;


public abstract class BaseFragment extends Fragment {
    protected Context context;
    private View rootView;

    protected abstract View createView(LayoutInflater inflater);

    protected abstract void initialize();

    protected abstract void setup();

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setup();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        initialize();
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = createView(inflater);
        return rootView;
    }
}
