/*
 * Takes both message lists in its constructor, so one instance can go straight to
 * DiffUtil.calculateDiff. It compares as ChatMessageDiffCallback does, and content equality covers
 * every ChatMessage field, including users and changeVersion.
 */
package com.talvovo.myapplication.models

import com.talvovo.myapplication.models.ChatObject.ChatMessage

/**
 * Messages match by chatId; equal ids with unequal contents are redrawn in place.
 */
class MessageDiffCallback(oldItems: List<ChatMessage>, newItems: List<ChatMessage>) : DiffUtilParent<ChatMessage>() {
    init {
        oldList = oldItems
        newList = newItems
    }

    override fun getOldListSize() = oldList.size

    override fun getNewListSize() = newList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) = oldList[oldItemPosition].chatId == newList[newItemPosition].chatId

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) = oldList[oldItemPosition] == newList[newItemPosition]
}
