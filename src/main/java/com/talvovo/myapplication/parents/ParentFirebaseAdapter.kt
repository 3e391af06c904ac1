/*
 * Base adapter for FirebaseUI Firestore paging, where the library loads the pages and hands each
 * item to onBindViewHolder already converted. Subclasses supply one layout for all rows and fill
 * each row in setViewHolderUI. A tap on the row's container view calls onItemClicked.
 */
package com.talvovo.myapplication.parents

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.constraintlayout.widget.ConstraintLayout
import com.firebase.ui.firestore.paging.FirestorePagingAdapter
import com.firebase.ui.firestore.paging.FirestorePagingOptions
import com.talvovo.myapplication.R

abstract class ParentFirebaseAdapter<ListType>(
    val context: Context?,
    options: FirestorePagingOptions<ListType>
) : FirestorePagingAdapter<ListType, ParentViewHolder>(options) {
    @LayoutRes
    abstract fun getLayoutId(): Int

    open fun onItemClicked(item: ListType, holder: ParentViewHolder) {}
    abstract fun setViewHolderUI(
        item: ListType,
        holder: ParentViewHolder,
        position: Int
    )
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParentViewHolder {
        val itemView =
            LayoutInflater.from(context).inflate(getLayoutId(), parent, false)
        return ParentViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return super.getItemCount()
    }

    /**
     * Uses the item the paging library passes in rather than a local list. The click listener
     * captures that item, and a layout without a container id gets no listener.
     */
    override fun onBindViewHolder(holder: ParentViewHolder, position: Int, item: ListType) {
        holder.containerView.findViewById<ConstraintLayout>(R.id.container)?.apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    onItemClicked(item, holder)
                }
            })
        }

        setViewHolderUI(item, holder, position)
    }

}
