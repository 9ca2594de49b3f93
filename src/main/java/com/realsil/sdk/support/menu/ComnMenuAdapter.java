/*
 * Binds a list of MenuEntity rows into a RecyclerView and reports row clicks. onCreateViewHolder
 * inflates the item layout, and ContentViewHolder looks up its title, icon and description views
 * once. onBindViewHolder then fills those views from the entity at the position, hiding the icon
 * when there is none or it cannot be loaded. A click resolves the entity at the holder's current
 * position and hands it to itemClickListener. The listener is read at click time, so it can be set
 * or replaced after the adapter is built.
 */
package com.realsil.sdk.support.menu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;
import app.res.LayoutResources;
import app.res.ResourceIds;

import com.realsil.sdk.support.base.BaseRecyclerViewAdapter;

import entity.MenuEntity;

import java.util.ArrayList;

public final class ComnMenuAdapter extends BaseRecyclerViewAdapter {
    /**
     * Null means clicks are ignored; nothing in this adapter sets it.
     */
    public OnItemClickListener itemClickListener;

    public ComnMenuAdapter(Context context, ArrayList arrayList) {
        super(context, arrayList);
        // The Kotlin Intrinsics checks throw when a required argument is null, so a null context
        // fails here after the superclass constructor has already run.
        Intrinsics.checkParameterIsNotNull(context, "context");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        ContentViewHolder contentViewHolder = (ContentViewHolder) holder;
        Intrinsics.checkParameterIsNotNull(contentViewHolder, "holder");
        // A null entity leaves the holder's views as they are.
        MenuEntity menuEntity = (MenuEntity) getEntity(i);
        if (menuEntity != null) {
            contentViewHolder.titleView.setText(menuEntity.title);
            contentViewHolder.descView.setText(menuEntity.desc);
            // -1 means the entry has no icon
            if (menuEntity.iconRes == -1) {
                // Visibility is set on every path because holders are reused. INVISIBLE keeps the
                // icon's space so rows stay aligned.
                contentViewHolder.iconView.setVisibility(View.INVISIBLE);
                return;
            }
            // setImageResource throws when the id does not resolve to a drawable, and that case is
            // handled like a missing icon instead of failing the bind.
            try {
                contentViewHolder.iconView.setImageResource(menuEntity.iconRes);
                contentViewHolder.iconView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                contentViewHolder.iconView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        Intrinsics.checkParameterIsNotNull(viewGroup, "parent");
        // attachToRoot is false because RecyclerView adds the item view to the parent itself; the
        // parent is passed only so layout params are resolved.
        View inflate = getLayoutInflater().inflate(LayoutResources.rtk_support_itemview_menu, viewGroup, false);
        Intrinsics.checkExpressionValueIsNotNull(inflate, "layoutInflater.inflate(\n…rent, false\n            )");
        return new ContentViewHolder(inflate);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
        ContentViewHolder contentViewHolder = (ContentViewHolder) viewHolder;
        Intrinsics.checkParameterIsNotNull(contentViewHolder, "holder");
        super.onViewRecycled(contentViewHolder);
    }

    /**
     * Inner rather than static, so it can reach the adapter's getEntity and itemClickListener.
     */
    public final class ContentViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final ImageView iconView;
        public final TextView descView;

        public ContentViewHolder(View view) {
            super(view);
            Intrinsics.checkParameterIsNotNull(view, "itemView");
            View findViewById = view.findViewById(ResourceIds.tvName);
            Intrinsics.checkExpressionValueIsNotNull(findViewById, "itemView.findViewById(R.id.tvName)");
            this.titleView = (TextView) findViewById;
            View findViewById2 = view.findViewById(ResourceIds.ivHeader);
            Intrinsics.checkExpressionValueIsNotNull(findViewById2, "itemView.findViewById(R.id.ivHeader)");
            this.iconView = (ImageView) findViewById2;
            View findViewById3 = view.findViewById(ResourceIds.tvDesc);
            Intrinsics.checkExpressionValueIsNotNull(findViewById3, "itemView.findViewById(R.id.tvDesc)");
            this.descView = (TextView) findViewById3;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // The position is read when the click happens rather than captured at bind
                    // time, since items can move after binding.
                    int adapterPosition = ContentViewHolder.this.getAdapterPosition();
                    MenuEntity menuEntity = (MenuEntity) ComnMenuAdapter.this.getEntity(adapterPosition);
                    // Both the entity lookup and the listener must be non-null; otherwise the
                    // click does nothing.
                    if (menuEntity != null && ComnMenuAdapter.this.itemClickListener != null) {
                        OnItemClickListener listener = ComnMenuAdapter.this.itemClickListener;
                        Intrinsics.checkNotNull(listener);
                        listener.onItemClick(menuEntity);
                    }
                }
            });
        }
    }

    public interface OnItemClickListener {
        void onItemClick(MenuEntity menuEntity);
    }
}
