/*
 * Holds a root view and finds views inside it by id. The factories inflate a layout into it, and
 * each lookup goes through the root's findViewById. The caller's assignment casts the generic
 * result, so a wrong type fails there.
 */
package com.zendelix.framework.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputLayout;

/**
 * An inflated layout and the views in it.
 */
public class ViewFinder {

    private final View rootView;

    public ViewFinder(View rootView) {
        this.rootView = rootView;
    }

    public static ViewFinder inflate(@LayoutRes int layout, LayoutInflater inflater, @Nullable ViewGroup container) {
        // With attachToRoot false the container only lends its layout parameters, and the caller
        // still has to add the root.
        return new ViewFinder(inflater.inflate(layout, container, false));
    }

    public static ViewFinder create(@LayoutRes int layout, Context context, @Nullable ViewGroup container) {
        return inflate(layout, LayoutInflater.from(context), container);
    }

    public <T extends View> T bind(@IdRes int id) {
        return rootView.findViewById(id);
    }

    public View root() {
        return rootView;
    }

    public <T extends View> T find(@IdRes int id) {
        return rootView.findViewById(id);
    }

    public View getRootView() {
        return rootView;
    }

    public <T extends View> T findViewById(@IdRes int id) {
        return rootView.findViewById(id);
    }

    /**
     * The text field inside the floating-label field with the id.
     */
    public EditText findFloatingEditText(@IdRes int id) {
        // The id must belong to a TextInputLayout: another view type fails the cast, and a missing
        // id fails when getEditText is called on null.
        return ((TextInputLayout) rootView.findViewById(id)).getEditText();
    }

    public View getRoot() {
        return rootView;
    }
}
