/*
 * Shows a bottom sheet that lists file content types, lets the user toggle each one on or off, and
 * reports the choice as a single int bitmask. getInstance builds the sheet and stores the list and
 * listener on it. onViewCreated wraps the list in MyAdapter, and a row click flips that item's
 * selected flag in place. The toolbar's submit action folds the flags into the mask, passes it to
 * onSubmit and closes the sheet; cancelling the sheet calls onCancel instead. Views are looked up
 * through a per-fragment cache that is emptied when the view is destroyed.
 */
package com.realsil.sdk.dfu.support.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.realsil.sdk.dfu.model.FileTypeInfo;
import com.realsil.sdk.dfu.support.R;
import com.realsil.sdk.support.base.BaseRecyclerViewAdapter;
import com.realsil.sdk.support.view.LineItemDecoration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.HashMap;

public final class SelectFileContentTypeFragment extends BottomSheetDialogFragment {
    public static final String TAG = "SelectFileContentTypeFragment";
    public static final Companion Companion = new Companion();
    /**
     * Receives either the result mask or the cancel; every call site checks it for null first.
     */
    public com.realsil.sdk.dfu.support.ui.SelectFileContentTypeFragment.OnDialogListener listener;
    /**
     * Built in onViewCreated and null before that, which lets setFileTypeInfos skip the adapter
     * update on an early call.
     */
    public MyAdapter adapter;
    /**
     * Read once when the adapter is built, so later changes must go through setFileTypeInfos to
     * reach the list.
     */
    public ArrayList<FileTypeInfo> fileTypeInfos;
    public Toolbar toolbar;

    @Override
    public void onCancel(@NotNull DialogInterface dialog) {
        Intrinsics.checkNotNullParameter(dialog, "dialog");
        // Runs only when the sheet is cancelled by a back press or a touch outside. The dismiss
        // after submit does not come here, so one close reports either onSubmit or onCancel.
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancel();
        }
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
        // Inflated without attaching, because the dialog places the returned root itself.
        View rootView = inflater.inflate(R.layout.rtk_dfu_dialog_file_content, container, false);
        View findViewById = rootView.findViewById(R.id.toolbar_actionbar);
        Intrinsics.checkNotNullExpressionValue(findViewById, "rootView.findViewById(R.id.toolbar_actionbar)");
        toolbar = (Toolbar) findViewById;
        toolbar.setTitle(R.string.rtk_dfu_title_file_content);
        // The menu supplies the action_submit item handled in the listener below.
        toolbar.inflateMenu(R.menu.menu_file_content);
        toolbar.setOnMenuItemClickListener(new androidx.appcompat.widget.Toolbar.OnMenuItemClickListener() {

            @Override
            public final boolean onMenuItemClick(MenuItem item) {
                Intrinsics.checkNotNullExpressionValue(item, "item");
                if (item.getItemId() == R.id.action_submit) {
                    MyAdapter mBaseAdapter = (MyAdapter) adapter;

                    // Reads the items back from the adapter, because their selected flags are what
                    // the row clicks have been toggling.
                    ArrayList<FileTypeInfo> mEntityList = (ArrayList<FileTypeInfo>) mBaseAdapter.getEntityList();

                    // Each selected type sets the bit at its bit number
                    int fileContentType = 0;
                    // With types at bit numbers 0 and 17 selected, the mask is 1 | 131072 =
                    // 131073. With none selected, or an empty or null list, it stays 0, and 0 is
                    // still submitted.
                    if (mEntityList != null) {
                        if (mEntityList.size() > 0) {
                            for (FileTypeInfo fileTypeInfo : mEntityList) {
                                Intrinsics.checkNotNullExpressionValue(fileTypeInfo, "fileTypeInfo");
                                if (fileTypeInfo.isSelected()) {
                                    // Java uses only the low five bits of an int shift count, so
                                    // only bit numbers 0 to 31 map to distinct bits.
                                    fileContentType |= 1 << fileTypeInfo.getBitNumber();
                                }
                            }
                        }
                    }
                    if (listener != null) {
                        listener.onSubmit(fileContentType);
                    }
                    // Closes the sheet whether or not a listener was set.
                    dismiss();
                }
                // Returning false reports the click as not consumed; the submit work has already
                // run by this point.
                return false;
            }
        });
        return rootView;
    }

    @Override
    public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Goes through the view cache. getView already returns the root here, because
        // onViewCreated runs after onCreateView has returned it.
        RecyclerView mRecyclerView = (RecyclerView) findCachedViewById(R.id.mRecyclerView);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addItemDecoration(new LineItemDecoration(getContext(), DividerItemDecoration.VERTICAL, 8));
        // The adapter takes whatever fileTypeInfos holds at this moment, as set by getInstance or
        // by an earlier setFileTypeInfos.
        adapter = getContext() != null ?
                new MyAdapter(getContext(), fileTypeInfos) : null;
        // The callback is a no-op, because row clicks already update the item and redraw inside
        // the adapter.
        adapter.setOnAdapterListener(new MyAdapter.OnAdapterListener() {
            @Override
            public void onDataSetChanged() {
            }
        });
        mRecyclerView.setAdapter(adapter);
    }

    /**
     * Before the view exists, only the field changes and onViewCreated picks it up; after that,
     * the adapter is updated as well.
     */
    public final void setFileTypeInfos(@NotNull ArrayList<FileTypeInfo> fileTypeInfos) {
        Intrinsics.checkNotNullParameter(fileTypeInfos, "fileTypeInfos");
        this.fileTypeInfos = fileTypeInfos;
        if (adapter != null) {
            adapter.setEntityList(fileTypeInfos);
        }
    }

    /**
     * Delegates to Companion.getInstance, so both entry points build the same sheet.
     */
    public static final SelectFileContentTypeFragment getInstance(@Nullable Bundle args, @NotNull ArrayList<FileTypeInfo> fileTypeInfos, @NotNull OnDialogListener listener) {
        return Companion.getInstance(args, fileTypeInfos, listener);
    }

    public static final class MyAdapter extends BaseRecyclerViewAdapter<FileTypeInfo, MyAdapter.MyViewHolder> {
        public OnAdapterListener adapterListener;

        public MyAdapter(Context context, ArrayList<FileTypeInfo> entityList) {
            super(context, entityList);
        }

        public final void setOnAdapterListener(@NotNull OnAdapterListener listener) {
            Intrinsics.checkNotNullParameter(listener, "listener");
            adapterListener = listener;
        }

        @Override
        public void onBindViewHolder(@NotNull MyViewHolder holder, int position) {
            Intrinsics.checkNotNullParameter(holder, "holder");
            FileTypeInfo fileTypeInfo = getEntity(position);
            Intrinsics.checkNotNull(fileTypeInfo);
            // Bit numbers 16 and up get a " (Bank 1)" suffix: bit 3 shows the bare name, while bit
            // 19 shows the name plus the suffix.
            if (fileTypeInfo.getBitNumber() >= 16) {
                holder.getTvName().setText(fileTypeInfo.getName() + " (Bank 1)");
            } else {
                holder.getTvName().setText(fileTypeInfo.getName());
            }

            // INVISIBLE rather than GONE keeps the icon's space, so names stay aligned whether or
            // not an item is selected.
            if (fileTypeInfo.isSelected()) {
                holder.getIvStatus().setVisibility(View.VISIBLE);
            } else {
                holder.getIvStatus().setVisibility(View.INVISIBLE);

            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
            Intrinsics.checkNotNullParameter(parent, "parent");
            // The parent supplies layout params but the row is not attached; RecyclerView attaches
            // it itself.
            View itemView = getLayoutInflater().inflate(R.layout.itemview_file_indicator,
                    parent,
                    false
            );
            return new MyViewHolder(itemView);
        }

        public final class MyViewHolder extends RecyclerView.ViewHolder {
            public final TextView tvName;
            public final ImageView ivStatus;

            public final TextView getTvName() {
                return this.tvName;
            }

            public final ImageView getIvStatus() {
                return this.ivStatus;
            }

            public MyViewHolder( @NotNull View itemView) {
                super(itemView);
                Intrinsics.checkNotNullParameter(itemView, "itemView");
                View findViewById = itemView.findViewById(R.id.name);
                Intrinsics.checkNotNullExpressionValue(findViewById, "itemView.findViewById(R.id.name)");
                this.tvName = (TextView) findViewById;
                View findViewById2 = itemView.findViewById(R.id.status);
                Intrinsics.checkNotNullExpressionValue(findViewById2, "itemView.findViewById(R.id.status)");
                this.ivStatus = (ImageView) findViewById2;
                // The position is read at click time, so a recycled holder acts on whichever item
                // it currently shows.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {

                        int adapterPosition;
                        adapterPosition = getAdapterPosition();
                        FileTypeInfo fileTypeInfo = getEntity(adapterPosition);
                        if (fileTypeInfo != null) {
                            // Flips the flag on the item object itself, and submit later reads
                            // these flags back.
                            fileTypeInfo.setSelected(fileTypeInfo.isSelected() ? false : true);
                            // Redraws every row so each status icon follows its item's current
                            // flag.
                            SelectFileContentTypeFragment.MyAdapter.this.notifyDataSetChanged();
                        }
                    }
                });
            }
        }

        public interface OnAdapterListener {
            void onDataSetChanged();
        }
    }

    public static final class Companion {

        /**
         * @param args               arguments for the fragment, may be null
         * @param fileTypeInfos      file types to choose from
         * @param listener           for call back
         */
        public final SelectFileContentTypeFragment getInstance(@Nullable Bundle args, @NotNull ArrayList<FileTypeInfo> fileTypeInfos, @NotNull OnDialogListener listener) {
            Intrinsics.checkNotNullParameter(fileTypeInfos, "modeInfos");
            Intrinsics.checkNotNullParameter(listener, "listener");
            // Only args are kept in the fragment's saved state. The list and listener live in
            // plain fields, which is why a recreated sheet closes itself in onCreate.
            SelectFileContentTypeFragment instance = new SelectFileContentTypeFragment();
            if (args != null) {
                instance.setArguments(args);
            }
            instance.fileTypeInfos = fileTypeInfos;
            instance.listener = listener;
            return instance;
        }

        public Companion() {
        }
    }

    public interface OnDialogListener {

        void onCancel();

        void onSubmit(int fileContentType);
    }

    public HashMap findViewCache;

    /**
     * Returns null while the fragment has no view. Otherwise it looks each id up once and then
     * reuses the cached View, so the cache must be cleared when the view goes away.
     */
    public View findCachedViewById(int id) {
        if (this.findViewCache == null) {
            this.findViewCache = new HashMap();
        }

        // A cached null counts as a miss, so an id that was not found is searched for again on the
        // next call.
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
        // Drops the views of the destroyed hierarchy, so a later view does not get stale entries
        // back from the cache.
        this.clearFindViewByIdCache();
    }


}
