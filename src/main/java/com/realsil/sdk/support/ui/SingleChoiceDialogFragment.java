/*
 * A dialog fragment that shows an optional title over a vertical RecyclerView list inside an
 * AlertDialog. The title comes from the "title" argument, read in onCreate, which runs before
 * onCreateDialog uses it. ChoiceAdapter inflates one row layout per item through
 * ContentViewHolder, and the listener installed here dismisses the dialog whenever an item click
 * reaches it.
 */
package com.realsil.sdk.support.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.realsil.sdk.support.base.BaseRecyclerViewAdapter;
import com.realsil.sdk.support.view.LineItemDecoration;

import app.res.LayoutResources;
import app.res.ResourceIds;

import app.ui.listeners.ChoiceItemClickListener;

import java.util.ArrayList;
import java.util.Objects;

public class SingleChoiceDialogFragment extends DialogFragment {
    public static final int DEFAULT_POSITION = 0x00;

    public String title;
    public RecyclerView recyclerView;
    public ChoiceAdapter adapter;
    public TextView titleView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Without a "title" argument the field stays null, which hides the title view later.
            title = bundle.getString("title");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The layout is inflated with no parent because AlertDialog attaches it through setView.
        View view = LayoutInflater.from(getActivity()).inflate(LayoutResources.rtk_support_ragment_single_choice, null);
        titleView = (TextView) view.findViewById(ResourceIds.tv_title);
        recyclerView = (RecyclerView) view.findViewById(ResourceIds.listview);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new LineItemDecoration(getContext(), 1, 8));

        adapter = new ChoiceAdapter(getContext(), null);
        // Any item click just dismisses the dialog; the clicked item is not read.
        adapter.listener = new ChoiceAdapter.ItemClickListener() {
            @Override
            public void onItemClick(Item item) {
                dismiss();
            }
        };

        recyclerView.setAdapter(adapter);

        // TextUtils.isEmpty treats both null and "" as empty, so either hides the title view
        // entirely.
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
        return new AlertDialog.Builder(getActivity()).setView(view).create();
    }

    /**
     * The adapter has a single view type: onCreateViewHolder ignores viewType and always builds a
     * ContentViewHolder.
     */
    public static class ChoiceAdapter extends BaseRecyclerViewAdapter {
        public ItemClickListener listener;

        public ChoiceAdapter(Context context, ArrayList<Item> data) {
            super(context, null);
        }

        public ContentViewHolder createContentViewHolder(ViewGroup parent) {
            View view = getLayoutInflater().inflate(
                    LayoutResources.rtk_support_itemview_single_choice,
                    parent, false);
            return new ContentViewHolder(view);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createContentViewHolder(parent);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ContentViewHolder myViewHolder = (ContentViewHolder) holder;
            // The cast followed by requireNonNull makes binding throw a NullPointerException for a
            // null entity, or a ClassCastException for an entity that is not an Item.
            Objects.requireNonNull((Item) getEntity(position));
            if (!TextUtils.isEmpty(null)) {
                myViewHolder.textView.setText(null);
            } else {
                myViewHolder.textView.setText(0);
            }
        }

        public class ContentViewHolder extends RecyclerView.ViewHolder {
            public static final int TYPE_CONTENT = 0x00;

            public TextView textView;
            /**
             * This holds the enclosing adapter instance, so code that has only the holder can
             * still reach it.
             */
            public final ChoiceAdapter adapter = ChoiceAdapter.this;

            public ContentViewHolder(View itemView) {
                super(itemView);
                textView = (TextView) itemView.findViewById(ResourceIds.name);
                // Each holder gets its own click listener, built with the holder itself.
                itemView.setOnClickListener(new ChoiceItemClickListener(this));
            }
        }

        public interface ItemClickListener {
            /**
             * Receives the Item that was clicked.
             */
            void onItemClick(Item item);
        }
    }

    public static class Item {
    }
}
