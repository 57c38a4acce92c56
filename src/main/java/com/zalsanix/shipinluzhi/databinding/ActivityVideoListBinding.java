/*
 * Gives typed access to the nine required views of the activity_video_list layout. inflate builds
 * the tree and always finishes in bind, which finds each child by id. bind stops at the first
 * missing one with a NullPointerException naming it, and otherwise passes all nine to the private
 * constructor. The fields are final and set once, so the object is tied to one inflated tree.
 */
package com.zalsanix.shipinluzhi.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalsanix.shipinluzhi.R;

public final class ActivityVideoListBinding implements ViewBinding {

    private final LinearLayout rootView;

    public final Button btnBack, btnDel, btnAll, btnClear, btnShare;
    public final ListView list;
    public final TextView empty, tvCount, tvTip;

    /**
     * Parameter order follows the alphabetical order of ids, unlike the field declarations. Five
     * Buttons and three TextViews sit side by side here, so a swapped argument would compile and
     * put the wrong view in a field.
     */
    private ActivityVideoListBinding(LinearLayout rootView, Button btnAll, Button btnBack, Button btnClear,
            Button btnDel, Button btnShare, TextView empty, ListView list, TextView tvCount, TextView tvTip) {
        this.rootView = rootView;
        this.btnAll = btnAll;
        this.btnBack = btnBack;
        this.btnClear = btnClear;
        this.btnDel = btnDel;
        this.btnShare = btnShare;
        this.empty = empty;
        this.list = list;
        this.tvCount = tvCount;
        this.tvTip = tvTip;
    }

    @Override
    public LinearLayout getRoot() { return rootView; }

    public static ActivityVideoListBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Parent is used only for layout parameters during inflation. The view is added by hand when
     * attachToParent is true, which then needs a non-null parent.
     */
    public static ActivityVideoListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(R.layout.activity_video_list, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    public static ActivityVideoListBinding bind(View view) {
        // id of the first required view that is missing
        int id;
        missingId: {
            // id is updated before each lookup, so after a break it holds the first absent id in
            // this order, btn_all before btn_back and so on.
            id = R.id.btn_all;
            Button btnAll = ViewBindings.findChildViewById(view, id);
            if (btnAll == null) break missingId;

            id = R.id.btn_back;
            Button btnBack = ViewBindings.findChildViewById(view, id);
            if (btnBack == null) break missingId;

            id = R.id.btn_clear;
            Button btnClear = ViewBindings.findChildViewById(view, id);
            if (btnClear == null) break missingId;

            id = R.id.btn_del;
            Button btnDel = ViewBindings.findChildViewById(view, id);
            if (btnDel == null) break missingId;

            id = R.id.btn_share;
            Button btnShare = ViewBindings.findChildViewById(view, id);
            if (btnShare == null) break missingId;

            id = R.id.empty;
            TextView empty = ViewBindings.findChildViewById(view, id);
            if (empty == null) break missingId;

            id = R.id.list;
            ListView list = ViewBindings.findChildViewById(view, id);
            if (list == null) break missingId;

            id = R.id.tv_count;
            TextView tvCount = ViewBindings.findChildViewById(view, id);
            if (tvCount == null) break missingId;

            id = R.id.tv_tip;
            TextView tvTip = ViewBindings.findChildViewById(view, id);
            if (tvTip == null) break missingId;

            // The root cast requires the layout's top view to be a LinearLayout, otherwise
            // ClassCastException is thrown.
            return new ActivityVideoListBinding((LinearLayout) view, btnAll, btnBack, btnClear, btnDel, btnShare,
                    empty, list, tvCount, tvTip);
        }
        String resourceName = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
