/*
 * Tells a list differ that two UserPreference rows are the same item when their ids match, and
 * unchanged when the whole objects are equal; payloads come from the parent.
 */
package com.talvovo.myapplication.models

class UserDiffCallback: DiffUtilParent<UserPreference>() {
    override fun getOldListSize() = oldList.size

    override fun getNewListSize() = newList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) = oldList[oldItemPosition].id == newList[newItemPosition].id

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) = oldList[oldItemPosition] == newList[newItemPosition]

    override fun getChangePayload(oldPosition: Int, newPosition: Int): Any? = super.getChangePayload(oldPosition, newPosition)
}
