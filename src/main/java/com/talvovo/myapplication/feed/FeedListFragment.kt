/*
 * Shows two paged lists of feed posts, one with every post and one with the current user's own
 * posts, inside a ViewSwitcher that two tab buttons flip between. initItems builds a PagingUtil
 * for each list from a FeedViewModel reference, a shared diff callback and a list transformer that
 * toggles the empty-state view. The anonymous adapter fills each row, sends likes through
 * FeedViewModel.likeAMessage, and stores the tapped post in selectedFeedMessage before navigating
 * to the edit or detail screen. onDestroyView unregisters both PagingUtils.
 */
package com.talvovo.myapplication.feed

import android.view.View
import android.widget.Button
import android.widget.ViewSwitcher
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.HtmlCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.RequestManager
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import com.talvovo.myapplication.R
import com.talvovo.myapplication.feed.vm.FeedViewModel
import com.talvovo.myapplication.models.FeedMessage
import com.talvovo.myapplication.models.FeedMessageDiffCallback
import com.talvovo.myapplication.parents.PagingUtil
import com.talvovo.myapplication.parents.ParentAdapter
import com.talvovo.myapplication.parents.ParentFragment
import com.talvovo.myapplication.parents.ParentViewHolder
import com.talvovo.myapplication.user.vm.UserViewModel
import com.talvovo.myapplication.utils.PreferenceHelper
import com.talvovo.myapplication.utils.Utils
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.stateSharedViewModel

class FeedListFragment : ParentFragment<FeedViewModel>() {

    /**
     * Both view models come from Koin's stateSharedViewModel, so they are shared with the host
     * activity, and selectedFeedMessage set here is read by the screens this fragment opens.
     */
    override val model: FeedViewModel by stateSharedViewModel()
    private val userModel: UserViewModel by stateSharedViewModel()
    private val glideManager by inject<RequestManager>()
    /**
     * Both are null until initItems runs, and myAdapterUtil stays null if there was no current
     * user at that point.
     */
    private var allAdapterUtil: PagingUtil<FeedMessage>? = null
    private var myAdapterUtil: PagingUtil<FeedMessage>? = null

    private val preferenceHelper by inject<PreferenceHelper>()


    override fun getLayoutId(): Int {
        return R.layout.fragment_feed_list
    }

    override fun setListeners() {


        // This is evaluated once, when listeners are set, so a later change to currentUser does
        // not show or hide the button.
        requireView().findViewById<MaterialButton>(R.id.newFeed).isVisible =
            userModel.currentUser.value != null && userModel.currentUser.value!!.canCreateNewPosts

        requireView().findViewById<MaterialButton>(R.id.newFeed).setOnClickListener {
            onNavigating(R.id.action_feedListFragment_to_newFeedFragment)
        }
        requireView().findViewById<AppCompatButton>(R.id.allPosts).setOnClickListener {
            // A tap on the tab that is already selected is ignored, so toggle runs only on a real
            // switch and the tab flags stay in step with the switcher's visible child.
            if (!it.isSelected) toggle()
        }
        requireView().findViewById<AppCompatButton>(R.id.myPosts).setOnClickListener {
            if (!it.isSelected) toggle()
        }
    }

    /**
     * Flips both selected flags and advances the switcher. This relies on exactly one tab being
     * selected beforehand (initItems selects allPosts) and on the switcher's first child being the
     * all-posts list; with two children, showNext alternates between them.
     */
    private fun toggle() {
        requireView().findViewById<Button>(R.id.allPosts).isSelected =
            !requireView().findViewById<Button>(R.id.allPosts).isSelected
        requireView().findViewById<Button>(R.id.myPosts).isSelected =
            !requireView().findViewById<Button>(R.id.myPosts).isSelected
        requireView().findViewById<ViewSwitcher>(R.id.switcher).showNext()
    }

    override fun getTitleText(): String? {
        return getString(R.string.home_footer_feed)
    }

    override fun initItems() {
        super.initItems()
        listenToBadgeScoreChanged(userModel)

        requireView().findViewById<Button>(R.id.allPosts).isSelected = true
        // One diff callback instance is shared by both adapters and both PagingUtils.
        val diffUtil = FeedMessageDiffCallback()
        allAdapterUtil = PagingUtil(
            context, model.getFeedReference(), initAdapter(false, diffUtil),
            requireView().findViewById<RecyclerView>(R.id.recyclerViewAllPosts),
            LinearLayoutManager(context),
            FeedMessage::class.java, diffUtil, objectListTransformer = this::allFeedTransformer
        ).also {
            it.enablePagingAdapter()
        }
        // The my-posts list is built only when a user is already loaded; otherwise its
        // RecyclerView gets no adapter.
        userModel.currentUser.value?.let { user ->
            myAdapterUtil = PagingUtil(
                context, model.getMyFeedReference(user), initAdapter(true, diffUtil),
                requireView().findViewById<RecyclerView>(R.id.recyclerViewYourPosts),
                LinearLayoutManager(context),
                FeedMessage::class.java, diffUtil, objectListTransformer = this::myFeedTransformer
            ).also {
                it.enablePagingAdapter()
            }
        }
    }

    companion object {
        const val TIME_SCORE_TODAY = 5
    }

    /**
     * Shows or hides the all-posts empty view for each loaded list, then returns the list sorted
     * by descending score.
     */
    private fun allFeedTransformer(list: List<FeedMessage>): List<FeedMessage> {
        hideContainerWithDelay(
            list.isNullOrEmpty(),
            requireView().findViewById<View>(R.id.emptyContainerFeed)
        )

        // Most liked and most recent posts first; each post's time stamp is stored under its id
        return list.sortedByDescending {
            // While computing the sort key, each post's time stamp is saved in preferences under
            // its id, but only when both values are non-null. The key is likes.size minus
            // Utils.howFarHoursInThePast of the time stamp. For example, 10 likes with a value of
            // 3 score 7 and come before 2 likes with a value of 0, which score 2.
            it.timeStamp?.let { timeStamp -> it.id?.let { id -> preferenceHelper.saveString(id, timeStamp) } }

            ((it.likes.size) - ((Utils.howFarHoursInThePast(it.timeStamp))))
        }
    }

    /**
     * Posts in the my-posts list keep the order in which they arrive; only the empty view is
     * updated.
     */
    private fun myFeedTransformer(list: List<FeedMessage>): List<FeedMessage> {
        hideContainerWithDelay(
            list.isNullOrEmpty(),
            requireView().findViewById<View>(R.id.emptyContainerMyFeed)
        )

        return list
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The safe calls cover a view destroyed before initItems ran, or one where no my-posts
        // list was ever made.
        allAdapterUtil?.unregister()
        myAdapterUtil?.unregister()

    }

    /**
     * enableEdit is true only for the my-posts adapter and allows the edit screen on item click.
     * diffCallback is used only as a non-null check before a liked item is written back.
     */
    private fun initAdapter(
        enableEdit: Boolean,
        diffCallback: FeedMessageDiffCallback? = null
    ): ParentAdapter<FeedMessage> {
        return object : ParentAdapter<FeedMessage>(context, ArrayList()) {
            override fun setViewHolderUI(
                item: FeedMessage,
                holder: ParentViewHolder,
                position: Int,
            ) {
                // A null promoted counts as not promoted. Both branches set the background and the
                // label, because recycled holders would otherwise keep the previous row's look.
                if (item.promoted == true) {
                    holder.containerView.findViewById<ConstraintLayout>(R.id.container)
                        .setBackground(resources.getDrawable(R.drawable.round_corner_yellow_background))
                    holder.containerView.findViewById<MaterialTextView>(R.id.promotedText).visibility =
                        View.VISIBLE
                } else {
                    holder.containerView.findViewById<ConstraintLayout>(R.id.container)
                        .setBackground(resources.getDrawable(R.drawable.round_corner_white_background))
                    holder.containerView.findViewById<MaterialTextView>(R.id.promotedText).visibility =
                        View.GONE
                }


                // The link block is shown only when urlImage is non-null, while the title and
                // description below are always assigned.
                holder.containerView.findViewById<ConstraintLayout>(R.id.linkContainer).isVisible =
                    item.urlImage != null
                glideManager.load(item.urlImage).fitCenter()
                    .into(holder.containerView.findViewById<AppCompatImageView>(R.id.image))

                holder.containerView.findViewById<MaterialTextView>(R.id.linkTitle).text =
                    item.urlTitle
                holder.containerView.findViewById<MaterialTextView>(R.id.linkDescription).text =
                    item.urlDescription

                val attachment = item.attachment
                holder.containerView.findViewById<AppCompatImageView>(R.id.attachment).isVisible =
                    attachment != null
                glideManager.load(attachment).fitCenter()
                    .into(holder.containerView.findViewById<AppCompatImageView>(R.id.attachment))

                // The message is parsed as HTML in legacy mode; a null message clears the text of
                // a reused row.
                holder.containerView.findViewById<MaterialTextView>(R.id.description).text =
                    if (item.message != null) HtmlCompat.fromHtml(
                        item.message!!,
                        HtmlCompat.FROM_HTML_MODE_LEGACY
                    ) else null
                holder.containerView.findViewById<MaterialTextView>(R.id.name).text =
                    item.user?.name
                // Exactly one comment uses the singular string; 0, 2 or more use the plural, e.g.
                // "0 comments".
                val commentCount = item.comments.size
                if (commentCount == 1) {
                    holder.containerView.findViewById<MaterialTextView>(R.id.comments)
                        .setText("$commentCount ${getString(R.string.comment)}")
                } else {
                    holder.containerView.findViewById<MaterialTextView>(R.id.comments)
                        .setText("$commentCount ${getString(R.string.comments)}")
                }

                // When the time stamp is null the post time is cleared, so a recycled row does not
                // keep an older date.
                item.timeStamp?.let { timeStamp ->
                    holder.containerView.findViewById<MaterialTextView>(R.id.postTime)
                        ?.let {
                            it.text =
                                Utils.getFormattedOperationDateString(
                                    timeStamp,
                                    context
                                )
                        }
                } ?: run {
                        holder.containerView.findViewById<MaterialTextView>(R.id.postTime)?.let {
                            it.text =
                                null
                        }
                    }

                // Repeated user ids in likes count once, and zero shows no number. The sort in
                // allFeedTransformer uses the raw likes.size instead.
                val distinctCount = item.likes.distinct().size
                val text = if (distinctCount != 0) distinctCount.toString() else null
                holder.containerView.findViewById<Button>(R.id.heartCount).text = text

                holder.containerView.findViewById<MaterialButton>(R.id.heartCount)
                    .setOnClickListener {
                        // This stays unclickable until the like callback returns.
                        holder.containerView.findViewById<Button>(R.id.heartCount).isClickable =
                            false
                        // The click only disables the button; onHeartClicked or its callback must
                        // make it clickable again.
                        onHeartClicked(item, holder, position)
                    }

            }

            /**
             * Checks that a user is present and is not the post's author, then asks the model to
             * like the post and re-enables the button when the result comes back.
             */
            private fun onHeartClicked(
                item: FeedMessage,
                holder: ParentViewHolder,
                position: Int,
            ) {

                // Users cannot like their own post, and nothing is liked without a current user.
                if (userModel.currentUser.value?.id == item.user?.id || userModel.currentUser.value == null) {
                    // No model call follows on this path, so the button is re-enabled here.
                    holder.containerView.findViewById<Button>(R.id.heartCount).isClickable = true
                    return
                }

                // Inside the callback, item and position are the values returned by the model and
                // hide the outer parameters.
                userModel.currentUser.value?.id?.let { userId ->
                    model.likeAMessage(item, userId, position) { success, item, position ->
                        holder.containerView.findViewById<Button>(R.id.heartCount).isClickable =
                            true
                        if (success && item != null && diffCallback != null) {
                            // On success the returned item replaces the one at that position in
                            // the all-posts list's PagingUtil.
                            allAdapterUtil?.updateItem(position, item)
                        }
                    }
                }
            }

            override fun onItemClicked(item: FeedMessage, holder: ParentViewHolder) {
                super.onItemClicked(item, holder)
                // The post is stored before navigating so the destination screen can read it from
                // the shared view model.
                model.selectedFeedMessage.value = item
                // Only the author's own post, opened from the my-posts adapter, goes to the edit
                // screen; every other click opens the detail screen.
                if (userModel.currentUser.value?.id == item.user?.id) {
                    if (item.user?.id != null && enableEdit) { // check if it's the items in my items screen or in all items screen
                        onNavigating(R.id.action_feedListFragment_to_editFeedFragment)
                        return
                    }
                }
                onNavigating(R.id.action_feedListFragment_to_feedDetailFragment)
            }

            override fun getLayoutId(viewType: Int): Int {
                return R.layout.feed_list_row
            }
        }
    }
}
