/*
 * Builds a chat list adapter as an anonymous ParentAdapter over a mutable list of ChatMessage. The
 * row layout depends on whether the message id matches the current user's id. Each bind fills in
 * the text or attachment, the walk-request controls, timestamps, the sender's avatar and the names
 * of users who joined the walk. Tapping a chat image looks the user up through ChatViewModel,
 * stores the result in the detail and chat view models, then calls onClick with a title bundle.
 * refreshList drops messages with repeated chatId, diffs against the shown list, swaps its
 * contents in place and dispatches the updates.
 */
package com.talvovo.myapplication.parents

import android.content.Context
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.os.bundleOf
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil

import com.bumptech.glide.RequestManager
import com.bumptech.glide.signature.ObjectKey
import com.google.android.material.button.MaterialButton
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.textview.MaterialTextView
import com.talvovo.myapplication.R
import com.talvovo.myapplication.chat.ChatFragment.Companion.CURRENT_USER
import com.talvovo.myapplication.chat.ChatFragment.Companion.OTHER_USER
import com.talvovo.myapplication.chat.vm.ChatViewModel
import com.talvovo.myapplication.models.ChatObject.ChatMessage
import com.talvovo.myapplication.models.MessageDiffCallback
import com.talvovo.myapplication.models.UserPreference
import com.talvovo.myapplication.user.detail.vm.UserDetailViewModel
import com.talvovo.myapplication.user.vm.UserViewModel
import com.talvovo.myapplication.utils.Utils

import timber.log.Timber

/**
 * fragment is used only to show and hide progress, and a null fragment skips that. list is the
 * adapter's backing list and is refilled in place by refreshList.
 */
fun <K : ParentViewModel, T : ParentFragment<K>> createChatAdapter(
    context: Context?,
    model: ChatViewModel,
    userModel: UserViewModel,
    userDetailModel: UserDetailViewModel,
    glideManager: RequestManager,
    fragment: T?,
    onClick: (Bundle) -> Unit,
    list: MutableList<ChatMessage> = mutableListOf(),
    currentUserLayout: Int = R.layout.chat_row_current_user,
    otherUserLayout: Int = R.layout.chat_row_other_user
) = object :
    ParentAdapter<ChatMessage>(context, list) {

    override fun onChatImageClicked(item: ChatMessage, holder: ParentViewHolder) {
        // A message without an id does nothing, and no progress is shown.
        if (item.id != null) {
            fragment?.showProgress()
            // The lookup uses the message's id and takes the first returned user document, if any.
            model.findUserById(item.id).get().addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val result = task.result
                    val doc = result?.firstOrNull()
                    val userPreference = doc?.toObject(UserPreference::class.java)
                    // If no document came back or it could not be mapped, progress is hidden and
                    // onClick is not called.
                    if (userPreference != null) {
                        // The selected user is stored in both view models before onClick runs, so
                        // the values are in place when the callback fires.
                        userDetailModel.selectedUserPreference.value = userPreference
                        userDetailModel.hideCurrentRegionShowLocation = false
                        model.selectChatUser(mapOf(userPreference.id to userPreference))
                        val bundle = bundleOf("title" to userPreference.name)
                        model.userClickedOnUserProfile()
                        fragment?.hideProgress()
                        onClick.invoke(bundle)
                    } else fragment?.hideProgress()
                } else {
                    // A failed lookup reports the unknown_error string through the model and logs
                    // the task exception.
                    model.onError(Exception(context?.resources?.getString(R.string.unknown_error)))
                    Timber.e("onChatImageClicked failed", task.exception)
                    fragment?.hideProgress()
                }
            }
        }
    }

    override fun onItemClicked(item: ChatMessage, holder: ParentViewHolder) = Unit

    override fun onJoinWalkClicked(item: ChatMessage, holder: ParentViewHolder) {
        // The !! requires a current user; it throws if currentUser has no value.
        model.joinCreatedWalk(userModel.currentUser.value!!, item)
    }

    // View type CURRENT_USER is a message sent by the current user; every other value uses the
    // other-user layout.
    override fun getLayoutId(viewType: Int): Int = when {
        viewType == CURRENT_USER -> currentUserLayout
        else -> otherUserLayout
    }

    override fun getItemViewType(position: Int): Int = when {
        // The message id is compared with the current user's id. A message whose id matches is
        // rendered with the current-user layout.
        list[position].id == userModel.currentUser.value!!.id -> CURRENT_USER
        else -> OTHER_USER
    }

    override fun setViewHolderUI(item: ChatMessage, holder: ParentViewHolder, position: Int) {
        // A null walkingNowRequest counts as false. joined is true only for walk requests whose
        // walkingNowUsers contains the current user's id.
        val walkingNow = item.walkingNowRequest == true
        val joined = walkingNow && item.walkingNowUsers?.contains(userModel.currentUser.value!!.id) == true
        holder.containerView.findViewById<MaterialTextView>(R.id.text).isGone = walkingNow
        holder.containerView.findViewById<View>(R.id.join_walk_layout)?.isVisible = walkingNow
        holder.containerView.findViewById<MaterialTextView>(R.id.createdBy)?.text =
            item.currentMessageUser
        holder.containerView.findViewById<MaterialTextView>(R.id.walkTime)?.text =
            Utils.getDisplayDateDateTime(item.timeStamp, context)

        // The same join button shows the cancel label once the current user has joined, and the
        // join label otherwise.
        if (joined) {
            holder.containerView.findViewById<MaterialButton>(R.id.join)?.text = context?.getString(R.string.cancel)
        } else {
            holder.containerView.findViewById<MaterialButton>(R.id.join)?.text = context?.getString(R.string.join)
        }

        // getOrNull keeps row 0 in range. Its previous id is null, so any non-null sender shows
        // the date there. For senders A, A, B, the date shows on rows 0 and 2.
        val previousMessage = list.getOrNull(position - 1)
        val senderChanged = item.id != previousMessage?.id
        holder.containerView.findViewById<MaterialTextView>(R.id.date)?.isVisible =
            senderChanged

        // The date text is set even when the view is hidden.
        holder.containerView.findViewById<MaterialTextView>(R.id.date)?.text =
            Utils.getFormattedOperationDateString(item.timeStamp, context)
        holder.containerView.findViewById<MaterialTextView>(R.id.time)?.text =
            Utils.getDisplayDateDateTime(item.timeStamp, context, DateUtils.FORMAT_SHOW_TIME)

        showTextMessageOrAttachment(item, holder)
        setImage(holder.containerView, item)
        setUsersWalking(holder.containerView, item)
    }

    private fun setUsersWalking(containerView: View, item: ChatMessage) {
        // Maps each joined user id to a name through item.users, skipping ids that are missing or
        // unnamed. For walkingNowUsers [u1, u2] with only u1 named Ann, this shows Ann.
        val joined = mutableListOf<String>()
        item.walkingNowUsers?.forEach {
            val userPref = item.users?.get(it)
            userPref?.name?.let {
                joined.add(it)
            }
        }
        containerView.findViewById<MaterialTextView>(R.id.joinedUsers)?.text = joined.joinToString(", ")
    }

    private fun showTextMessageOrAttachment(item: ChatMessage?, holder: ParentViewHolder) {
        // A non-null attachment wins: it is loaded into the image view and the text is hidden.
        // Otherwise the image is hidden and the message text is shown.
        if (item?.attachment != null) {
            holder.containerView.findViewById<MaterialTextView>(R.id.text)?.isVisible = false
            holder.containerView.findViewById<AppCompatImageView>(R.id.image)?.isVisible = true
            holder.containerView.findViewById<AppCompatImageView>(R.id.image)?.let {
                glideManager.load(item.attachment).into(it)
            }
        } else {
            holder.containerView.findViewById<AppCompatImageView>(R.id.image)?.isVisible = false
            holder.containerView.findViewById<MaterialTextView>(R.id.text)?.isVisible = true
            holder.containerView.findViewById<MaterialTextView>(R.id.text)?.text = item?.message
        }
    }

    private fun setImage(container: View, item: ChatMessage?) {
        // Layouts without an imageLeft view skip both the avatar and the name.
        if (container.findViewById<ShapeableImageView>(R.id.imageLeft) == null) {
            return
        }
        item?.users?.forEach {
            // Only the users entry whose id equals the message id sets the avatar and the name.
            if (item.id != null && item.id == it.value.id) {
                // imageVersion is the Glide cache signature, so a new version loads a fresh image
                // instead of the cached one.
                glideManager.load(it.value.image).signature(ObjectKey(it.value.imageVersion))
                    .into(container.findViewById<ShapeableImageView>(R.id.imageLeft))
                container.findViewById<MaterialTextView>(R.id.nameOther)?.text = it.value.name
            }
        }
    }

    override fun refreshList(newList: List<ChatMessage>) {
        val seenChatIds = mutableSetOf<String>()

        // Set.add returns false for a chatId already seen, so only the first message per chatId is
        // kept. For chatIds [a, b, a], this keeps [a, b].
        val uniqueList =  newList.filter {
            seenChatIds.add(it.chatId) // Add each id, if it is not already in the set
        }.toMutableList()

        // The diff is calculated while list still holds the old rows. Clearing first would make it
        // compare against an empty list.
        val diffs = MessageDiffCallback(list, uniqueList)
        val diffResult = DiffUtil.calculateDiff(diffs)
        list.clear()
        list.addAll(uniqueList)
        // Updates are dispatched after list holds the new rows, so binds triggered by the
        // notifications read the new items.
        diffResult.dispatchUpdatesTo(this)
    }
}
