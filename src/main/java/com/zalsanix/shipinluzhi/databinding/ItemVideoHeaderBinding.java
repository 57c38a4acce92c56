/*
 * Binds the item_video_header layout, a group checkbox and two text views, held in final public
 * fields. inflate delegates to bind, which checks cb_group, tv_header_meta and tv_header_title in
 * that order. It throws a NullPointerException with the resource name of the first one missing.
 */
package com.zalsanix.shipinluzhi.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalsanix.shipinluzhi.R;

public final class ItemVideoHeaderBinding implements ViewBinding {

    private final LinearLayout root;

    public final CheckBox cbGroup;
    public final TextView tvHeaderTitle, tvHeaderMeta;

    /**
     * Meta comes before title here, following id order, while the fields list title first. Both
     * are TextViews, so a swap would compile silently.
     */
    private ItemVideoHeaderBinding(LinearLayout root, CheckBox cbGroup, TextView tvHeaderMeta,
            TextView tvHeaderTitle) {
        this.root = root;
        this.cbGroup = cbGroup;
        this.tvHeaderMeta = tvHeaderMeta;
        this.tvHeaderTitle = tvHeaderTitle;
    }

    @Override
    public LinearLayout getRoot() { return root; }

    public static ItemVideoHeaderBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflation never attaches by itself. The view is added to parent only when attachToParent is
     * true, which then needs a non-null parent.
     */
    public static ItemVideoHeaderBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(R.layout.item_video_header, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    public static ItemVideoHeaderBinding bind(View root) {
        // id of the first required view that is missing
        int id;
        missingId: {
            id = R.id.cb_group;
            CheckBox cbGroup = ViewBindings.findChildViewById(root, id);
            if (cbGroup == null) break missingId;

            id = R.id.tv_header_meta;
            TextView tvHeaderMeta = ViewBindings.findChildViewById(root, id);
            if (tvHeaderMeta == null) break missingId;

            id = R.id.tv_header_title;
            TextView tvHeaderTitle = ViewBindings.findChildViewById(root, id);
            if (tvHeaderTitle == null) break missingId;

            // Casts the root, so a header layout whose top view is not a LinearLayout fails with
            // ClassCastException.
            return new ItemVideoHeaderBinding((LinearLayout) root, cbGroup, tvHeaderMeta, tvHeaderTitle);
        }
        String resourceName = root.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
