/*
 * Shows a bottom sheet that lists flash content types as rows the user taps to check or uncheck,
 * and reports the choice to an OnDialogListener. getInstance hands the type list and the listener
 * to the fragment as fields, and onViewCreated builds the adapter over that list. Each row click
 * flips that entry's selected flag and redraws the list. The toolbar submit action ORs together
 * the bit numbers of the selected entries, joins their names with "|", calls onSubmit and
 * dismisses the sheet. Closing the sheet any other way goes through onCancel. Views are looked up
 * through a per-fragment id cache that onDestroyView empties.
 */
package com.realsil.sdk.dfu.quality.dump;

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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.dfu.quality.dump.core.FlashTypeInfo;
import com.realsil.sdk.support.base.BaseRecyclerViewAdapter;
import com.realsil.sdk.support.view.LineItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;

public final class SelectDumpFragment extends BottomSheetDialogFragment {
    public static final String TAG = "SelectDumpFragment";
    public static final SelectDumpFragment.Companion Companion = new SelectDumpFragment.Companion();
    public Toolbar mToolbar;
    public OnDialogListener listener;
    public SelectDumpFragment.MyAdapter mAdapter;
    public ArrayList<FlashTypeInfo> mFileTypeInfos;
    /**
     * Maps view ids to views of the current root view. findCachedViewById builds it lazily, and it
     * is emptied when the view is destroyed.
     */
    public HashMap<Integer, View> viewCache;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Emptied here so that views of the destroyed hierarchy are not returned once a new view
        // is created.
        clearFindViewByIdCache();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (listener == null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rtk_dfu_quality_dialog_dump, container, false);
        this.mToolbar = (Toolbar) view.findViewById(R.id.toolbar_actionbar);

        mToolbar.setTitle(R.string.rtk_dfu_quality_title_dump_content);
        mToolbar.inflateMenu(R.menu.rtk_dfu_quality_menu_dump);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public final boolean onMenuItemClick(MenuItem item) {
                // Only the submit item is acted on; any other menu item falls through to return
                // false.
                if (item.getItemId() == R.id.action_submit) {
                    StringBuilder dumpDescription = new StringBuilder();

                    // With nothing selected, or an empty list, the listener still receives mask 0
                    // and an empty description.
                    int dumpBitmask = 0;
                    ArrayList<FlashTypeInfo> entityList = mAdapter.getEntityList();
                    if (entityList != null && entityList.size() > 0) {
                        for (FlashTypeInfo fileTypeInfo : entityList) {
                            if (fileTypeInfo.isSelected()) {
                                // The getBitNumber value is ORed in as it is. For example,
                                // selected entries with values 0x01 and 0x04 and names A and B
                                // give mask 0x05 and the description "A|B".
                                dumpBitmask |= fileTypeInfo.getBitNumber();
                                // The separator goes only between names, never before the first
                                // one.
                                if (dumpDescription.length() > 0) {
                                    dumpDescription.append("|");
                                }

                                dumpDescription.append(fileTypeInfo.getName());
                            }
                        }
                    }

                    if (listener != null) {
                        OnDialogListener dialogListener = listener;
                        String description = dumpDescription.toString();
                        dialogListener.onSubmit(dumpBitmask, description);
                    }

                    // The listener runs before the sheet is dismissed.
                    SelectDumpFragment.this.dismiss();
                }

                return false;
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Context context = this.getContext();
        LinearLayoutManager manager = new LinearLayoutManager(context);
        // 1 is LinearLayoutManager.VERTICAL.
        manager.setOrientation(1);
        int mRecyclerView = R.id.mRecyclerView;

        // getView already returns the inflated root here, because onViewCreated runs after
        // onCreateView returns, so the cached lookup finds the list.
        RecyclerView recyclerView = (RecyclerView) this.findCachedViewById(mRecyclerView);
        recyclerView.setLayoutManager(manager);
        ((RecyclerView) this.findCachedViewById(mRecyclerView)).setHasFixedSize(true);
        recyclerView = (RecyclerView) this.findCachedViewById(mRecyclerView);

        context = this.getContext();
        recyclerView.addItemDecoration(new LineItemDecoration(context, 1, 8));
        context = this.getContext();
        SelectDumpFragment.MyAdapter adapter;
        if (context != null) {
            ArrayList<FlashTypeInfo> fileTypeInfos = this.mFileTypeInfos;
            // The adapter gets the list handed in by getInstance, or the one from a
            // setFileTypeInfos call made before the view was created.
            adapter = new SelectDumpFragment.MyAdapter(context, fileTypeInfos);
        } else {
            adapter = null;
        }

        this.mAdapter = adapter;
        // This adapter listener does nothing; row clicks redraw through the adapter itself.
        adapter.setOnAdapterListener(new SelectDumpFragment.MyAdapter.OnAdapterListener() {
            @Override
            public void onDataSetChanged() {
            }
        });

        recyclerView = (RecyclerView) this.findCachedViewById(mRecyclerView);
        recyclerView.setAdapter(this.mAdapter);

    }

    /**
     * Before the view exists, only the field is set, and onViewCreated picks it up. Afterwards,
     * the adapter's list is replaced as well.
     */
    public final void setFileTypeInfos(ArrayList<FlashTypeInfo> fileTypeInfos) {
        mFileTypeInfos = fileTypeInfos;
        if (mAdapter != null) {
            SelectDumpFragment.MyAdapter adapter = mAdapter;
            adapter.setEntityList(fileTypeInfos);
        }

    }

    /**
     * Static shortcut to Companion.getInstance.
     */
    public static final SelectDumpFragment getInstance(Bundle bundle, ArrayList<FlashTypeInfo> modeInfos,
            OnDialogListener listener) {
        return Companion.getInstance(bundle, modeInfos, listener);
    }

    public void clearFindViewByIdCache() {
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    // Looks up a view of the fragment's root by id, caching the result
    public View findCachedViewById(int viewId) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = viewCache.get(viewId);
        if (view == null) {
            View rootView = getView();
            // Before onCreateView returns, or after the view is destroyed, there is no root, so
            // the method returns null and caches nothing.
            if (rootView == null) {
                return null;
            }
            view = rootView.findViewById(viewId);
            // An id missing from the layout caches null, so that id is searched again on the next
            // call.
            viewCache.put(viewId, view);
        }
        return view;
    }

    /**
     * This static accessor and the next one read and write the fragment's list and adapter fields.
     */
    public static final ArrayList getFileTypeInfos(SelectDumpFragment fragment) {
        return fragment.mFileTypeInfos;
    }

    public static final void setAdapter(SelectDumpFragment fragment, SelectDumpFragment.MyAdapter adapter) {
        fragment.mAdapter = adapter;
    }

    public static final class Companion {
        public final SelectDumpFragment getInstance(Bundle bundle, final ArrayList<FlashTypeInfo> modeInfos, final OnDialogListener listener) {
            SelectDumpFragment fragment = new SelectDumpFragment();
            // Arguments are attached only when a bundle is given; the list and the listener are
            // never put into it.
            if (bundle != null) {
                fragment.setArguments(bundle);
            }

            fragment.mFileTypeInfos = modeInfos;
            fragment.listener = listener;
            return fragment;
        }

        public Companion() {
        }
    }

    /**
     * Callbacks for the two ways the sheet closes: cancel, or submit with the combined mask and
     * the "|"-joined names.
     */
    public interface OnDialogListener {
        void onCancel();

        void onSubmit(int dumpBitmask, String dumpDescription);
    }

    public static final class MyAdapter extends BaseRecyclerViewAdapter<FlashTypeInfo, MyAdapter.MyViewHolder> {
        public OnAdapterListener adapterListener;

        public final void setOnAdapterListener(OnAdapterListener listener) {
            adapterListener = listener;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            FlashTypeInfo entity = this.getEntity(position);
            TextView tvName = holder.getTvName();
            tvName.setText(entity.getName());
            // The status icon is hidden with INVISIBLE rather than GONE, so it keeps its space and
            // the row text does not shift when toggled.
            if (entity.isSelected()) {
                holder.getIvStatus().setVisibility(View.VISIBLE);
            } else {
                holder.getIvStatus().setVisibility(View.INVISIBLE);
            }

        }

        @Override
        public SelectDumpFragment.MyAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = this.getLayoutInflater().inflate(R.layout.rtk_dfu_quality_itemview_dump, parent, false);
            return new MyViewHolder(view);
        }

        public MyAdapter(Context context, ArrayList<FlashTypeInfo> entityList) {
            super(context, entityList);
        }

        public final class MyViewHolder extends RecyclerView.ViewHolder {
            public final TextView tvName;
            public final ImageView ivStatus;

            public final TextView getTvName() {
                return tvName;
            }

            public final ImageView getIvStatus() {
                return ivStatus;
            }

            public MyViewHolder(final View itemView) {
                super(itemView);
                View nameView = itemView.findViewById(R.id.name);
                this.tvName = (TextView) nameView;
                View statusView = itemView.findViewById(R.id.status);
                this.ivStatus = (ImageView) statusView;
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // The position can be RecyclerView.NO_POSITION while the list is being
                        // laid out, so the selection is flipped only when getEntity returns an
                        // entry.
                        int position = MyViewHolder.this.getAdapterPosition();
                        FlashTypeInfo entity = MyAdapter.this.getEntity(position);
                        if (entity != null) {
                            // The selected flag is kept on the entity, and the submit action reads
                            // isSelected from the adapter's entity list. notifyDataSetChanged
                            // redraws every row so that the icon follows the flag.
                            entity.setSelected(!entity.isSelected());
                            MyAdapter.this.notifyDataSetChanged();
                        }

                    }
                });
            }
        }

        public interface OnAdapterListener {
            void onDataSetChanged();
        }
    }
}
