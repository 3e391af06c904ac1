package com.talvovo.myapplication.models

/**
 * Chats match by id; equal ids with unequal contents are redrawn in place.
 */
class ChatObjectDiffCallback : DiffUtilParent<ChatObject>() {
    override fun getOldListSize() = oldList.size

    override fun getNewListSize() = newList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) = oldList[oldItemPosition].id == newList[newItemPosition].id

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) = oldList[oldItemPosition] == newList[newItemPosition]
}
