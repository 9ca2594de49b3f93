/*
 * Generic list adapter whose backing list may be null until something is appended, in which case
 * getItemCount reports 0. Items are read and changed through bounds-checked helpers that notify
 * RecyclerView. setEntityList and both append methods refresh the whole list. removeEntity reports
 * a single removal, and setItemEntities swaps the list without notifying.
 */
package com.realsil.sdk.support.base;

import android.content.Context;
import android.view.LayoutInflater;

import androidx.annotation.Keep;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public abstract class BaseRecyclerViewAdapter<D, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    @Keep
    private Context context;
    @Keep
    private final LayoutInflater layoutInflater;
    @Keep
    private ArrayList<D> itemEntities;

    public BaseRecyclerViewAdapter(Context context, ArrayList<D> entities) {
        super();
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        this.itemEntities = entities;
        LayoutInflater inflater = LayoutInflater.from(context);
        Intrinsics.checkNotNullExpressionValue(inflater, "LayoutInflater.from(context)");
        this.layoutInflater = inflater;
    }

    /**
     * Made once from the constructor's context; setContext changes getContext only, not this
     * inflater.
     */
    public final LayoutInflater getLayoutInflater() {
        return this.layoutInflater;
    }

    public final Context getContext() {
        return this.context;
    }

    public final void setContext(Context context) {
        Intrinsics.checkNotNullParameter(context, "<set-?>");
        this.context = context;
    }

    public final ArrayList<D> getItemEntities() {
        return this.itemEntities;
    }

    public final void setItemEntities(ArrayList<D> itemEntities) {
        this.itemEntities = itemEntities;
    }

    public final ArrayList<D> getEntityList() {
        return this.itemEntities;
    }

    public final void setEntityList(ArrayList<D> entityList) {
        this.itemEntities = entityList;
        this.notifyDataSetChanged();
    }

    /**
     * Null items and items already present (by equals) are ignored. Example: with [a], appending a
     * changes nothing; appending b gives [a, b] and a full refresh.
     */
    public final void appendEntity(D entity) {
        if (entity == null) {
            return;
        }
        if (this.itemEntities == null) {
            this.itemEntities = new ArrayList<>();
        }

        ArrayList<D> entities = this.itemEntities;
        Intrinsics.checkNotNull(entities);
        if (!entities.contains(entity)) {
            ArrayList<D> currentEntities = this.itemEntities;
            Intrinsics.checkNotNull(currentEntities);
            currentEntities.add(entity);
            this.notifyDataSetChanged();
        }

    }

    /**
     * Unlike appendEntity, duplicates are not filtered; a null list is ignored.
     */
    public final void appendEntityList(ArrayList<D> entityList) {
        if (entityList != null) {
            if (this.itemEntities == null) {
                this.itemEntities = new ArrayList<>();
            }

            ArrayList<D> entities = this.itemEntities;
            Intrinsics.checkNotNull(entities);
            entities.addAll(entityList);
            this.notifyDataSetChanged();
        }

    }

    /**
     * A missing list or a negative or too-large index returns null. Example: with size 3, index 3
     * gives null.
     */
    public final D getEntity(int index) {
        if (this.itemEntities != null && index >= 0) {
            ArrayList<D> entities = this.itemEntities;
            Intrinsics.checkNotNull(entities);
            if (index < entities.size()) {
                ArrayList<D> currentEntities = this.itemEntities;
                Intrinsics.checkNotNull(currentEntities);
                return currentEntities.get(index);
            }
        }

        return null;
    }

    /**
     * Invalid indexes are ignored; a valid one removes the item and reports just that position.
     */
    public final void removeEntity(int index) {
        ArrayList<D> entities = this.itemEntities;
        if (entities != null) {
            entities = this.itemEntities;
            Intrinsics.checkNotNull(entities);
            if (index >= 0 && index < entities.size()) {
                entities = this.itemEntities;
                Intrinsics.checkNotNull(entities);
                entities.remove(index);
                this.notifyItemRemoved(index);
            }
        }

    }

    @Override
    public int getItemCount() {
        return this.itemEntities == null ? 0 : this.itemEntities.size();
    }

    @Override
    public void onViewRecycled(VH holder) {
        super.onViewRecycled(holder);
    }
}
