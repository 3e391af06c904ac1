package com.talvovo.myapplication.models

/**
 * Messages match by chatId; equal ids with unequal contents are redrawn in place.
 */
class ChatMessageDiffCallback : DiffUtilParent<ChatObject.ChatMessage>() {
    override fun getOldListSize() = oldList.size

    override fun getNewListSize() = newList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) = oldList[oldItemPosition].chatId == newList[newItemPosition].chatId

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) = oldList[oldItemPosition] == newList[newItemPosition]
}
