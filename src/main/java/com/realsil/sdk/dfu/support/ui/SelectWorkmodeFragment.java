/*
 * Shows a bottom sheet that lists OtaModeInfo entries as work modes and reports the one the user
 * taps. getInstance stores the mode list and listener on a new sheet. onCreateView inflates the
 * layout and hands it to initViews, which wires up the toolbar, the vertical list and MyAdapter. A
 * row tap goes from the view holder to the adapter's OnAdapterListener, which forwards the mode to
 * onListViewItemClick and then dismisses; cancelling the sheet calls onCancel instead. Each row
 * shows a string resource that DfuHelperImpl picks from the mode's workmode value.
 */
package com.realsil.sdk.dfu.support.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.realsil.sdk.dfu.model.OtaModeInfo;
import com.realsil.sdk.dfu.support.DfuHelperImpl;
import com.realsil.sdk.dfu.support.R;
import com.realsil.sdk.support.base.BaseRecyclerViewAdapter;
import com.realsil.sdk.support.view.LineItemDecoration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.HashMap;

public final class SelectWorkmodeFragment extends BottomSheetDialogFragment {
    public static final String TAG = "SelectWorkmodeFragment";
    public static final Companion Companion = new Companion();
    public RecyclerView recyclerView;
    /**
     * Built in initViews from otaModeInfos, so getInstance must have set the list before the view
     * is created.
     */
    public MyAdapter adapter;
    public Toolbar toolbar;
    public BottomSheetBehavior<View> behavior;
    public ArrayList<OtaModeInfo> otaModeInfos;
    /**
     * Receives either the tapped mode or the cancel; both call sites check it for null first.
     */
    public com.realsil.sdk.dfu.support.ui.SelectWorkmodeFragment.OnDialogListener listener;

    /**
     * Called from onCreateView with the freshly inflated root. getView is not set yet at that
     * point, so views are found on rootView directly rather than through findCachedViewById.
     */
    public final void initViews(View rootView) {
        View findViewById1 = rootView.findViewById(R.id.toolbar_actionbar);
        Intrinsics.checkNotNullExpressionValue(findViewById1, "rootView.findViewById(R.id.toolbar_actionbar)");
        this.toolbar = (Toolbar) findViewById1;
        View findViewById2 = rootView.findViewById(R.id.mRecyclerView);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "rootView.findViewById(R.id.mRecyclerView)");
        this.recyclerView = (RecyclerView) findViewById2;
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new LineItemDecoration(getContext(), DividerItemDecoration.VERTICAL, 8));
        // Built only when the fragment has a Context. The checkNotNull below then throws a
        // NullPointerException at this point instead of passing a null adapter further on.
        com.realsil.sdk.dfu.support.ui.SelectWorkmodeFragment.MyAdapter adapter =
                (getContext() != null) ? new MyAdapter(getContext(), otaModeInfos) : null;
        this.adapter = adapter;
        Intrinsics.checkNotNull(adapter);
        adapter.setOnAdapterListener(new MyAdapter.OnAdapterListener() {
            @Override
            public void onItemClick(@NotNull OtaModeInfo otaModeInfo) {
                // The mode is reported first and the sheet closes after; closing through dismiss
                // does not reach onCancel.
                Intrinsics.checkNotNullParameter(otaModeInfo, "otaModeInfo");
                if (listener != null) {
                    listener.onListViewItemClick(otaModeInfo);
                }
                dismiss();
            }
        });
        this.recyclerView.setAdapter((RecyclerView.Adapter<?>) this.adapter);
    }

    @Override
    public void onCancel(@NotNull DialogInterface dialog) {
        Intrinsics.checkNotNullParameter(dialog, "dialog");
        super.onCancel(dialog);
        OnDialogListener listener = this.listener;
        if (listener != null) {
            Intrinsics.checkNotNull(listener);
            listener.onCancel();
        }
    }

    private BottomSheetBehavior.BottomSheetCallback mBottomSheetCallback =
            new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    Intrinsics.checkNotNullParameter(bottomSheet, "bottomSheet");
                    if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                        Intrinsics.checkNotNull(behavior);
                        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }
                }

                @Override
                public void onSlide(View bottomSheet, float slideOffset) {
                    Intrinsics.checkNotNullParameter(bottomSheet, "bottomSheet");
                }
            };

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * The list and the listener are handed in only by getInstance. A sheet that the system
     * recreates, after rotation or process restore, has neither, so it closes itself.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (listener == null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // Inflated without attaching, because the dialog attaches the returned root.
        View rootView = inflater.inflate(R.layout.rtk_dfu_dialog_work_mode, container, false);
        if (rootView != null) {
            this.initViews(rootView);
            // The title is set after initViews because initViews is what assigns toolbar.
            this.toolbar.setTitle(R.string.rtk_dfu_title_work_mode);
        }

        return rootView;
    }

    /**
     * Delegates to Companion.getInstance, so both entry points build the same sheet.
     */
    public static final SelectWorkmodeFragment getInstance(@Nullable Bundle args, @NotNull ArrayList<OtaModeInfo> modeInfos, @NotNull OnDialogListener listener) {
        return Companion.getInstance(args, modeInfos, listener);
    }

    public static final class MyAdapter extends BaseRecyclerViewAdapter<OtaModeInfo, MyAdapter.MyViewHolder> {
        public OnAdapterListener adapterListener;

        public MyAdapter(Context context, ArrayList<OtaModeInfo> entityList) {
            super(context, entityList);
        }

        public final void setOnAdapterListener(@NotNull OnAdapterListener listener) {
            Intrinsics.checkNotNullParameter(listener, "listener");
            this.adapterListener = listener;
        }

        @Override
        public void onBindViewHolder(@NotNull MyViewHolder holder, int position) {
            Intrinsics.checkNotNullParameter(holder, "holder");
            OtaModeInfo modeInfo = getEntity(position);
            Context context = getContext();
            Intrinsics.checkNotNull(modeInfo);
            // The mode's workmode value selects a string resource id through DfuHelperImpl, and
            // the row shows the resolved text.
            String modeName = context.getString(DfuHelperImpl.getWorkModeNameResId(modeInfo.getWorkmode()));
            Intrinsics.checkNotNullExpressionValue(modeName, "context.getString(DfuHel…sId(modeInfo!!.workmode))");
            holder.getTvName().setText(modeName);
        }

        @Override
        public MyViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
            Intrinsics.checkNotNullParameter(parent, "parent");
            View itemView = getLayoutInflater().inflate(R.layout.itemview_work_mode,
                    parent,
                    false
            );
            return new MyViewHolder(itemView);
        }

        public final class MyViewHolder extends RecyclerView.ViewHolder {
            public final TextView tvName;

            public final TextView getTvName() {
                return this.tvName;
            }

            public MyViewHolder(@NotNull View itemView) {
                super(itemView);
                Intrinsics.checkNotNullParameter(itemView, "itemView");
                View findViewById = itemView.findViewById(R.id.name);
                Intrinsics.checkNotNullExpressionValue(findViewById, "itemView.findViewById(R.id.name)");
                this.tvName = (TextView) findViewById;
                // Looks up the item by adapter position at click time, and does nothing unless
                // both the item and the adapter listener exist.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        int position;
                        position = getAdapterPosition();
                        OtaModeInfo modeInfo = getEntity(position);
                        if (modeInfo != null && adapterListener != null) {
                            OnAdapterListener onAdapterListener = adapterListener;
                            Intrinsics.checkNotNull(onAdapterListener);
                            onAdapterListener.onItemClick(modeInfo);
                        }

                    }
                });
            }
        }

        public interface OnAdapterListener {

            void onItemClick(@NotNull OtaModeInfo otaModeInfo);
        }
    }

    public static final class Companion {
        @NotNull
        public final SelectWorkmodeFragment getInstance(@Nullable Bundle args, @NotNull ArrayList<OtaModeInfo> modeInfos, @NotNull OnDialogListener listener) {
            Intrinsics.checkNotNullParameter(modeInfos, "modeInfos");
            Intrinsics.checkNotNullParameter(listener, "listener");
            SelectWorkmodeFragment instance = new SelectWorkmodeFragment();
            if (args != null) {
                instance.setArguments(args);
            }
            instance.otaModeInfos = modeInfos;
            instance.listener = listener;
            return instance;
        }


        public Companion() {
        }


    }

    public interface OnDialogListener {

        void onCancel();

        void onListViewItemClick(@NotNull OtaModeInfo info);
    }

    public HashMap findViewCache;

    /**
     * Caches views per id from getView and returns null while the fragment has no view. A cached
     * null counts as a miss and is looked up again on the next call.
     */
    public View findCachedViewById(int id) {
        if (this.findViewCache == null) {
            this.findViewCache = new HashMap();
        }

        View view = (View) this.findViewCache.get(id);
        if (view == null) {
            View rootView = this.getView();
            if (rootView == null) {
                return null;
            }

            view = rootView.findViewById(id);
            this.findViewCache.put(id, view);
        }

        return view;
    }

    public void clearFindViewByIdCache() {
        if (this.findViewCache != null) {
            this.findViewCache.clear();
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Emptied together with the view hierarchy, so cached views never outlive it.
        this.clearFindViewByIdCache();
    }


}
