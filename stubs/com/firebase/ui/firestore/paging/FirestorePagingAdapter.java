// Stand-in for FirebaseUI's FirestorePagingAdapter: a RecyclerView adapter over its (here never filled) items.
package com.firebase.ui.firestore.paging;

import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.List;

public abstract class FirestorePagingAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private final List<T> items = new ArrayList<>();

    /**
     * The options are ignored, so no items ever load and the count stays 0.
     */
    public FirestorePagingAdapter(FirestorePagingOptions<T> options) {}

    @Override
    public int getItemCount() { return items.size(); }

    @Override
    public void onBindViewHolder(VH holder, int position) { onBindViewHolder(holder, position, items.get(position)); }

    protected abstract void onBindViewHolder(VH holder, int position, T model);

    public void stopListening() {}
}
