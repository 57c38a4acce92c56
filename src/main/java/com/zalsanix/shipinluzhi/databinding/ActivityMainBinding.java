/*
 * Holds typed references to the views of the activity_main layout so callers avoid repeated id
 * lookups. Control runs from inflate to bind to the private constructor. inflate builds the view
 * tree. bind finds each of the 24 required children by id and fails on the first absent one. The
 * constructor stores them in final public fields. A view that is already inflated can go straight
 * to bind. The fields are set once and never reassigned, so a different view tree needs a new
 * binding object.
 */
package com.zalsanix.shipinluzhi.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalsanix.shipinluzhi.R;

public final class ActivityMainBinding implements ViewBinding {

    /**
     * The top-level view that bind casts to LinearLayout, so getRoot returns the same view that
     * was passed to bind.
     */
    private final LinearLayout rootView;

    public final TextView tvDir;
    public final Button btnLiveStart, btnLiveStop;
    public final Spinner spLiveCourt, spLiveSlice;
    public final LinearLayout llLive;
    public final TextureView preview;
    public final TextView tvLiveRoom, tvLiveState;
    /**
     * Declared as a plain View, so only base View methods are available on it without a cast.
     */
    public final View dot;
    public final TextView tvMsg;
    public final TextView tvTimer, tvStat;
    public final TextView tvSession;
    public final TextView tvTeams;
    public final TextView tvScore;
    public final TextView tvUpState;
    public final Button btnQueryGroup, btnVideos, btnUpdate, btnLog;
    public final EditText etGroup, etHost;
    public final LinearLayout llScore;

    /**
     * Arguments arrive in alphabetical order of their ids, not in field declaration order. Several
     * share a type, so swapping two Buttons or TextViews would still compile. The call in bind
     * must keep this exact order.
     */
    private ActivityMainBinding(LinearLayout rootView, Button btnLiveStart, Button btnLiveStop, Button btnLog,
            Button btnQueryGroup, Button btnUpdate, Button btnVideos, View dot, EditText etGroup, EditText etHost,
            LinearLayout llLive, LinearLayout llScore, TextureView preview, Spinner spLiveCourt, Spinner spLiveSlice,
            TextView tvDir, TextView tvLiveRoom, TextView tvLiveState, TextView tvMsg, TextView tvScore,
            TextView tvSession, TextView tvStat, TextView tvTeams, TextView tvTimer, TextView tvUpState) {
        this.rootView = rootView;
        this.btnLiveStart = btnLiveStart;
        this.btnLiveStop = btnLiveStop;
        this.btnLog = btnLog;
        this.btnQueryGroup = btnQueryGroup;
        this.btnUpdate = btnUpdate;
        this.btnVideos = btnVideos;
        this.dot = dot;
        this.etGroup = etGroup;
        this.etHost = etHost;
        this.llLive = llLive;
        this.llScore = llScore;
        this.preview = preview;
        this.spLiveCourt = spLiveCourt;
        this.spLiveSlice = spLiveSlice;
        this.tvDir = tvDir;
        this.tvLiveRoom = tvLiveRoom;
        this.tvLiveState = tvLiveState;
        this.tvMsg = tvMsg;
        this.tvScore = tvScore;
        this.tvSession = tvSession;
        this.tvStat = tvStat;
        this.tvTeams = tvTeams;
        this.tvTimer = tvTimer;
        this.tvUpState = tvUpState;
    }

    @Override
    public LinearLayout getRoot() { return rootView; }

    /**
     * Shortcut with no parent and no attaching; the returned root has no parent until the caller
     * adds it.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates with attachToRoot false so the parent only supplies layout parameters, then adds
     * the view itself when asked. attachToParent true with a null parent therefore throws at
     * addView. Either way bind runs, so a layout missing a required view fails here.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    /**
     * Each step first stores the id it is about to look for, so when a lookup returns null and
     * breaks out of the labeled block, id names exactly that missing view.
     */
    public static ActivityMainBinding bind(View view) {
        // id of the first required view that is missing
        int id;
        missingId: {
            // Checks run in this fixed alphabetical order and stop at the first gap. If both
            // btn_log and tv_msg were absent, the break comes at btn_log and only its name reaches
            // the message.
            id = R.id.btn_live_start;
            Button btnLiveStart = ViewBindings.findChildViewById(view, id);
            if (btnLiveStart == null) break missingId;

            id = R.id.btn_live_stop;
            Button btnLiveStop = ViewBindings.findChildViewById(view, id);
            if (btnLiveStop == null) break missingId;

            id = R.id.btn_log;
            Button btnLog = ViewBindings.findChildViewById(view, id);
            if (btnLog == null) break missingId;

            id = R.id.btn_query_group;
            Button btnQueryGroup = ViewBindings.findChildViewById(view, id);
            if (btnQueryGroup == null) break missingId;

            id = R.id.btn_update;
            Button btnUpdate = ViewBindings.findChildViewById(view, id);
            if (btnUpdate == null) break missingId;

            id = R.id.btn_videos;
            Button btnVideos = ViewBindings.findChildViewById(view, id);
            if (btnVideos == null) break missingId;

            id = R.id.dot;
            View dot = ViewBindings.findChildViewById(view, id);
            if (dot == null) break missingId;

            id = R.id.et_group;
            EditText etGroup = ViewBindings.findChildViewById(view, id);
            if (etGroup == null) break missingId;

            id = R.id.et_host;
            EditText etHost = ViewBindings.findChildViewById(view, id);
            if (etHost == null) break missingId;

            id = R.id.ll_live;
            LinearLayout llLive = ViewBindings.findChildViewById(view, id);
            if (llLive == null) break missingId;

            id = R.id.ll_score;
            LinearLayout llScore = ViewBindings.findChildViewById(view, id);
            if (llScore == null) break missingId;

            id = R.id.preview;
            TextureView preview = ViewBindings.findChildViewById(view, id);
            if (preview == null) break missingId;

            id = R.id.sp_live_court;
            Spinner spLiveCourt = ViewBindings.findChildViewById(view, id);
            if (spLiveCourt == null) break missingId;

            id = R.id.sp_live_slice;
            Spinner spLiveSlice = ViewBindings.findChildViewById(view, id);
            if (spLiveSlice == null) break missingId;

            id = R.id.tv_dir;
            TextView tvDir = ViewBindings.findChildViewById(view, id);
            if (tvDir == null) break missingId;

            id = R.id.tv_live_room;
            TextView tvLiveRoom = ViewBindings.findChildViewById(view, id);
            if (tvLiveRoom == null) break missingId;

            id = R.id.tv_live_state;
            TextView tvLiveState = ViewBindings.findChildViewById(view, id);
            if (tvLiveState == null) break missingId;

            id = R.id.tv_msg;
            TextView tvMsg = ViewBindings.findChildViewById(view, id);
            if (tvMsg == null) break missingId;

            id = R.id.tv_score;
            TextView tvScore = ViewBindings.findChildViewById(view, id);
            if (tvScore == null) break missingId;

            id = R.id.tv_session;
            TextView tvSession = ViewBindings.findChildViewById(view, id);
            if (tvSession == null) break missingId;

            id = R.id.tv_stat;
            TextView tvStat = ViewBindings.findChildViewById(view, id);
            if (tvStat == null) break missingId;

            id = R.id.tv_teams;
            TextView tvTeams = ViewBindings.findChildViewById(view, id);
            if (tvTeams == null) break missingId;

            id = R.id.tv_timer;
            TextView tvTimer = ViewBindings.findChildViewById(view, id);
            if (tvTimer == null) break missingId;

            id = R.id.tv_up_state;
            TextView tvUpState = ViewBindings.findChildViewById(view, id);
            if (tvUpState == null) break missingId;

            // Reached only when all 24 lookups succeeded; the cast throws ClassCastException if
            // the layout's root is not a LinearLayout.
            return new ActivityMainBinding((LinearLayout) view, btnLiveStart, btnLiveStop, btnLog, btnQueryGroup,
                    btnUpdate, btnVideos, dot, etGroup, etHost, llLive, llScore, preview, spLiveCourt, spLiveSlice,
                    tvDir, tvLiveRoom, tvLiveState, tvMsg, tvScore, tvSession, tvStat, tvTeams, tvTimer, tvUpState);
        }
        // Turns the numeric id into its resource name for the message. The error is an unchecked
        // NullPointerException, so callers need not declare it.
        String resourceName = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
