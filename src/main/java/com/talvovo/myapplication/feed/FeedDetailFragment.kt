/*
 * Shows the feed message selected in the shared FeedViewModel: the author's name and avatar, the
 * HTML message text, a link preview, an attachment image and a comment list. It also lets the user
 * post text or rich-content comments. initItems fills the views from model.selectedFeedMessage and
 * then calls initAdapter, which builds a chat-style adapter with the comments sorted newest first.
 * Both posting paths go through model.addComment with onCommentCallback, which loads the returned
 * comments into the adapter and scrolls to position 0. The view models are state-backed shared
 * instances, so the selected message comes from them and the selected user is handed on through
 * them.
 */
package com.talvovo.myapplication.feed

import android.content.ClipDescription
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.os.bundleOf
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.RequestManager
import com.bumptech.glide.signature.ObjectKey
import com.talvovo.myapplication.R
import com.talvovo.myapplication.chat.vm.ChatViewModel
import com.talvovo.myapplication.feed.vm.FeedViewModel
import com.talvovo.myapplication.models.ChatObject
import com.talvovo.myapplication.models.FeedMessage
import com.talvovo.myapplication.parents.ParentAdapter
import com.talvovo.myapplication.parents.ParentFragment
import com.talvovo.myapplication.parents.createChatAdapter
import com.talvovo.myapplication.user.detail.vm.UserDetailViewModel
import com.talvovo.myapplication.user.vm.UserViewModel
import com.talvovo.myapplication.utils.Utils
import com.talvovo.myapplication.utils.smoothSnapToPosition
import com.talvovo.myapplication.widgets.GifEditText
import kotlinx.android.synthetic.main.feed_message_details.*
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.stateSharedViewModel
import timber.log.Timber

class FeedDetailFragment : ParentFragment<FeedViewModel>() {
    override val model: FeedViewModel by stateSharedViewModel()
    val chatViewModel: ChatViewModel by stateSharedViewModel()
    private val userModel: UserViewModel by stateSharedViewModel()
    private val glideManager: RequestManager by inject()
    lateinit var adapter: ParentAdapter<ChatObject.ChatMessage>
    val userDetailModel: UserDetailViewModel by stateSharedViewModel()

    override fun getLayoutId() = R.layout.feed_message_details

    override fun setListeners() {
        userImage.setOnClickListener {
            model.selectedFeedMessage.value?.user?.let {
                // Tapping your own avatar does nothing. For any other user, the user is stored in
                // the detail and chat models before navigating, so the detail screen can read it
                // from there.
                if (userModel.currentUser.value?.id != it.id) {
                    userDetailModel.selectedUserPreference.value = it
                    userDetailModel.hideCurrentRegionShowLocation = false
                    chatViewModel.selectChatUser(mapOf(it.id to it))
                    val bundle = bundleOf("title" to it.name)
                    onNavigating(
                        R.id.action_feedDetailFragment_to_userDetailFragment,
                        bundle
                    )
                }
            }
        }
        linkContainer.setOnClickListener {
            // Opens the message's url in a Custom Tab with default styling.
            val builder = CustomTabsIntent.Builder()
            val customTabsIntent = builder.build()
            customTabsIntent.launchUrl(requireContext(), Uri.parse(model.selectedFeedMessage.value?.url))
        }
        send.setOnClickListener {
            // Empty text posts nothing, but the keyboard is still hidden below.
            if (input.text.toString().isNotEmpty()) {
                model.addComment(
                    userModel.currentUser.value!!,
                    model.selectedFeedMessage.value,
                    input.text.toString(),
                    null,
                    ::onCommentCallback
                )
                input.text?.clear()
            }
            // If the fragment has no activity, the listener returns early and the keyboard is left
            // alone.
            Utils.hideKeyboard(activity ?: return@setOnClickListener)
        }
        // Content the keyboard inserts into the GifEditText is posted as a comment with null text
        // and the content URI as a string.
        input.setOnRichContentListener(object :
            GifEditText.OnRichContentListener {
            override fun onRichContent(contentUri: Uri?, description: ClipDescription) {
                model.addComment(
                    userModel.currentUser.value!!,
                    model.selectedFeedMessage.value,
                    null,
                    contentUri.toString(),
                    ::onCommentCallback
                )
                Utils.hideKeyboard(activity ?: return)
            }
        })
    }

    /**
     * Receives the addComment result. A failure is only logged. On success, a null message or null
     * comments list leaves the displayed list unchanged. Otherwise the comments are re-sorted, so
     * timestamps 5, 9 and 7 are shown as 9, 7, 5.
     */
    fun onCommentCallback(success: Boolean, message: FeedMessage?) {
        if (success.not()) {
            Timber.e("Comment failed")
            return
        }
        val comments =
            message?.comments?.sortedByDescending { it.timeStamp }?.toMutableList()
                ?: return
        // adapter is lateinit and set in initAdapter, so this callback relies on initItems having
        // run first.
        adapter.refreshList(comments)
        scrollToTop()
    }

    override fun getTitleText(): String? {
        return model.selectedFeedMessage.value?.user?.name
    }

    override fun initItems() {
        super.initItems()
        listenToBadgeScoreChanged(userModel)
        // The preview container depends only on urlImage. The title and description are set even
        // when the container is hidden.
        linkContainer.visibility =
            if (model.selectedFeedMessage.value?.urlImage != null) {
                View.VISIBLE
            } else {
                View.GONE
            }
        glideManager.load(model.selectedFeedMessage.value?.urlImage)
            .fitCenter()
            .into(image)
        linkTitle.text = model.selectedFeedMessage.value?.urlTitle
        linkDescription.text = model.selectedFeedMessage.value?.urlDescription
        val attachment = model.selectedFeedMessage.value?.attachment
        // this.attachment is the view; the local val attachment above shadows it and holds the
        // attachment source.
        this.attachment.visibility =
            if (attachment != null) {
                View.VISIBLE
            } else {
                View.GONE
            }
        glideManager.load(attachment)
            .fitCenter()
            .into(this.attachment)
        description.text =
            model
                .selectedFeedMessage
                .value
                ?.message
                ?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY) }
        name.text = model.selectedFeedMessage.value?.user?.name
        val user = model.selectedFeedMessage.value?.user
        // A new layout manager is created on each initItems call, replacing any earlier one.
        val manager = LinearLayoutManager(context)
        recyclerComments.layoutManager = manager
        recyclerComments.itemAnimator = DefaultItemAnimator()
        // stackFromEnd anchors the items to the bottom of the list when they do not fill the
        // screen.
        manager.stackFromEnd = true
        // The avatar request is keyed by imageVersion, so a changed version loads a fresh image
        // instead of the cached one.
        user?.let { preference ->
            glideManager.load(preference.image)
                .signature(ObjectKey(preference.imageVersion))
                .into(userImage)
        }
        initAdapter()
    }

    private fun initAdapter() {
        // A missing message or missing comments gives an empty, mutable list, so the adapter can
        // still be created and later refreshed.
        val comments =
            model.selectedFeedMessage.value?.comments?.sortedByDescending { it.timeStamp }
                ?.toMutableList() ?: mutableListOf()
        adapter =
            createChatAdapter(
                context,
                chatViewModel,
                userModel,
                userDetailModel,
                glideManager,
                this,
                ::onChatUserClicked,
                comments,
                R.layout.comments_current_user,
                R.layout.comments_row_other_user
            )
        // The adapter is attached before scrollToTop so that position 0 exists once the delayed
        // scroll runs.
        recyclerComments.adapter = adapter
        scrollToTop()
    }

    private fun onChatUserClicked(bundle: Bundle) {
        onNavigating(
            R.id.action_feedDetailFragment_to_userDetailFragment,
            bundle
        )
    }

    /**
     * Waits 500 ms before scrolling. The safe calls skip the scroll if the view is destroyed
     * before the callback or before the delay ends. Position 0 is the newest comment because lists
     * are sorted by timeStamp, newest first.
     */
    private fun scrollToTop() {
        recyclerComments?.postDelayed(
            {
                recyclerComments?.smoothSnapToPosition(0)
            },
            500
        )
    }
    override fun onDestroyView() {
        super.onDestroyView()
        // Hides the keyboard when the view is torn down. It is skipped if the fragment is no
        // longer attached to an activity.
        Utils.hideKeyboard(activity ?: return)
    }
}
