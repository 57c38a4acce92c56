/*
 * Binds one row of the item_video layout, made up of a checkbox, three text views and a button, to
 * typed fields. inflate creates the row and hands it to bind. bind looks up the five children in
 * alphabetical id order and throws a NullPointerException naming the first one not found.
 */
package com.zalsanix.shipinluzhi.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalsanix.shipinluzhi.R;

public final class ItemVideoBinding implements ViewBinding {

    private final LinearLayout root;

    public final CheckBox cbSel;
    public final TextView tvName, tvMeta, tvUpload;
    public final Button btnReup;

    /**
     * Constructor arguments follow id order, with btn_reup first, not field order. Three adjacent
     * TextViews mean a swap among them would still compile.
     */
    private ItemVideoBinding(LinearLayout root, Button btnReup, CheckBox cbSel, TextView tvMeta, TextView tvName,
            TextView tvUpload) {
        this.root = root;
        this.btnReup = btnReup;
        this.cbSel = cbSel;
        this.tvMeta = tvMeta;
        this.tvName = tvName;
        this.tvUpload = tvUpload;
    }

    @Override
    public LinearLayout getRoot() { return root; }

    public static ItemVideoBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The row is inflated against parent only for layout parameters. Passing true adds it
     * immediately and requires parent to be non-null.
     */
    public static ItemVideoBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(R.layout.item_video, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    public static ItemVideoBinding bind(View root) {
        // id of the first required view that is missing
        int id;
        missingId: {
            // Each id is stored before its lookup so the failure path below reports the right
            // view.
            id = R.id.btn_reup;
            Button btnReup = ViewBindings.findChildViewById(root, id);
            if (btnReup == null) break missingId;

            id = R.id.cb_sel;
            CheckBox cbSel = ViewBindings.findChildViewById(root, id);
            if (cbSel == null) break missingId;

            id = R.id.tv_meta;
            TextView tvMeta = ViewBindings.findChildViewById(root, id);
            if (tvMeta == null) break missingId;

            id = R.id.tv_name;
            TextView tvName = ViewBindings.findChildViewById(root, id);
            if (tvName == null) break missingId;

            id = R.id.tv_upload;
            TextView tvUpload = ViewBindings.findChildViewById(root, id);
            if (tvUpload == null) break missingId;

            // The cast fails with ClassCastException if the row's root is not a LinearLayout.
            return new ItemVideoBinding((LinearLayout) root, btnReup, cbSel, tvMeta, tvName, tvUpload);
        }
        String resourceName = root.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
