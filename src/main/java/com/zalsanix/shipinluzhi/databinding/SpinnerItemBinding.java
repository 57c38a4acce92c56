/*
 * Wraps the spinner_item layout, whose root is a single TextView. bind does no child lookups, and
 * the root itself is the only view exposed.
 */
package com.zalsanix.shipinluzhi.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.zalsanix.shipinluzhi.R;

/**
 * View Binding 类 —— spinner_item（TextView，无子视图）。
 */
public final class SpinnerItemBinding implements ViewBinding {

    // spinner_item 根节点就是 TextView 本身
    private final TextView root;

    private SpinnerItemBinding(TextView textView) { this.root = textView; }

    @Override
    public TextView getRoot() { return root; }

    public static SpinnerItemBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static SpinnerItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Added to parent only on request, which then needs parent to be non-null.
        View view = inflater.inflate(R.layout.spinner_item, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    /**
     * 绑定：内容视图本身就是 TextView
     */
    public static SpinnerItemBinding bind(View content) {
        // A null view is rejected with a NullPointerException; any non-TextView root fails at the
        // cast with ClassCastException instead.
        if (content == null) throw new NullPointerException("rootView");
        return new SpinnerItemBinding((TextView) content);
    }
}
