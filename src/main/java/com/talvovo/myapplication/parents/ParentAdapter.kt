/*
 * Base RecyclerView adapter backed by a mutable list that callers such as PagingUtil edit
 * directly. Subclasses choose a layout per view type and fill each row in setViewHolderUI. Binding
 * also wires optional click targets to overridable hooks that do nothing by default.
 */
package com.talvovo.myapplication.parents

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.imageview.ShapeableImageView
import com.talvovo.myapplication.R

abstract class ParentAdapter<ListType>(
    val context: Context?,
    var list: MutableList<ListType>
) : RecyclerView.Adapter<ParentViewHolder>() {
    /**
     * Resource id to inflate for viewType. viewType is 0 for every row unless a subclass overrides
     * getItemViewType.
     */
    @LayoutRes
    abstract fun getLayoutId(viewType: Int) : Int

    open fun onItemClicked(item: ListType, holder: ParentViewHolder){}

    open fun onChatImageClicked(item: ListType, holder: ParentViewHolder){}

    open fun onWalkingNowClicked(item: ListType, holder: ParentViewHolder){}

    open fun onJoinWalkClicked(item: ListType, holder: ParentViewHolder){}

    abstract fun setViewHolderUI(item: ListType, holder: ParentViewHolder, position: Int)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParentViewHolder {
        val layoutId = getLayoutId(viewType)
        val itemView = LayoutInflater.from(context).inflate(layoutId, parent, false)
        return ParentViewHolder(itemView)
    }

    /**
     * Replaces all items within the same list object and rebinds every row, with no per-item
     * animation.
     */
    open fun refreshList(newList: List<ListType>) {
        list.clear()
        list.addAll(newList)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Each lookup uses ?., so a layout without container, imageLeft, labelContainer or join gets
     * no listener for that hook. The listeners read list[position] when clicked.
     */
    override fun onBindViewHolder(holder: ParentViewHolder, position: Int) {
        holder.containerView.findViewById<ConstraintLayout>(R.id.container)?.apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    onItemClicked(list[position], holder)
                }
            })
        }

        // setViewHolderUI runs after the container listener is set, so it can replace that one.
        // Listeners it sets on imageLeft, labelContainer or join are replaced by the lines below.
        setViewHolderUI(list[position], holder, position)
        holder.containerView.findViewById<ShapeableImageView>(R.id.imageLeft)?.apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    onChatImageClicked(list[position], holder)
                }
            })
        }
        holder.containerView.findViewById<ConstraintLayout>(R.id.labelContainer)?.apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    onWalkingNowClicked(list[position], holder)
                }
            })
        }
        holder.containerView.findViewById<MaterialButton>(R.id.join)?.apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    onJoinWalkClicked(list[position], holder)
                }
            })
        }
    }
}
