/*
 * Runs the chat screen for the selected chat. It lists the messages in a bottom-anchored
 * RecyclerView, sends text, GIF and keyboard rich-content attachments through ChatViewModel, and
 * offers a walk request with a six-hour cooldown kept in preferences. onResume attaches observers
 * to three LiveData streams and then asks the model for messages, and onPause removes the model's
 * listeners and those observers. Both new messages and older pages pass through updateChat, which
 * merges them into the adapter list and dispatches a DiffUtil result. Scrolling upward triggers
 * pagination, which is gated by the isLoading and isLastPage flags.
 */
package com.talvovo.myapplication.chat

import android.content.ClipDescription
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.RequestManager
import com.talvovo.myapplication.R
import com.talvovo.myapplication.chat.vm.ChatViewModel
import com.talvovo.myapplication.models.ChatMessageDiffCallback
import com.talvovo.myapplication.models.ChatObject
import com.talvovo.myapplication.models.UserPreference
import com.talvovo.myapplication.parents.ParentAdapter
import com.talvovo.myapplication.parents.ParentFragment
import com.talvovo.myapplication.parents.createChatAdapter
import com.talvovo.myapplication.user.detail.vm.UserDetailViewModel
import com.talvovo.myapplication.user.vm.UserViewModel
import com.talvovo.myapplication.utils.ChatPaginationListener
import com.talvovo.myapplication.utils.PreferenceHelper
import com.talvovo.myapplication.utils.Utils
import com.talvovo.myapplication.utils.smoothSnapToPosition
import com.talvovo.myapplication.widgets.GifEditText
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.android.synthetic.main.fragment_chat.*
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.stateSharedViewModel

class ChatFragment : ParentFragment<ChatViewModel>() {


  override val model: ChatViewModel by stateSharedViewModel()

  private val userModel: UserViewModel by stateSharedViewModel()
  private val userDetailModel: UserDetailViewModel by stateSharedViewModel()

  private val preferenceHelper: PreferenceHelper by inject()

  val glideManager: RequestManager by inject()

  lateinit var adapter: ParentAdapter<ChatObject.ChatMessage>

  /**
   * Called at the end of initItems, after the layout manager is set, so updateChat ignores updates
   * until this has run.
   */
  private fun initAdapter() {
    adapter = createChatAdapter(
      this.context,
      model,
      userModel,
      userDetailModel,
      glideManager,
      this,
      ::onChatUserClicked
    )
    recyclerView.adapter = adapter
  }

  override fun setListeners() {
    listenToBadgeScoreChanged(userModel)
    send.setOnClickListener {
      val inputText = "${input.text}"
      // The timestamp of the newest loaded message goes to the model as previousMessageTime, and
      // it is null when no messages are loaded.
      val theLastMessage = model.chatMessagesLiveData.value?.lastOrNull()
      val theLastTimeStamp = theLastMessage?.timeStamp
      if (inputText.isNotEmpty()) {
        // Throws if the current user has not been loaded yet.
        val currentUser = userModel.currentUser.value!!
        model.sendChatMessage(
          context = this.context,
          currentUser = currentUser,
          message = inputText,
          previousMessageTime = theLastTimeStamp
        )
        input.text?.clear()
      }
    }
    requireView().findViewById<View>(R.id.back).setOnClickListener {
      activity?.onBackPressed()
    }
    giphy.setOnClickListener { v ->
      activity?.apply {
        Utils.hideKeyboard(this)
      }
      showGiphy()
    }
    input.setOnRichContentListener(object : GifEditText.OnRichContentListener {
      override fun onRichContent(contentUri: Uri?, description: ClipDescription) {
        sendAttachment(contentUri.toString())
      }
    })
    // Returning false lets the touch still reach the EditText, so it keeps its normal focus and
    // cursor handling.
    input.setOnTouchListener { v, event ->
      moreContainer.setVisibility(View.GONE)
      false
    }
    more.setOnClickListener {
      // hoursLeft is negative during the cooldown, and the label shows it negated; for example, a
      // result of -4 displays "4h".
      val hoursLeft = howManyHoursLeftToStartWalkAgain()
      val isEnabled = isStartWalkEnabled()
      startWalkDisabled.visibility = if (isEnabled) View.GONE else View.VISIBLE
      startWalkDisabled.text = "${-hoursLeft}h"
      moreContainer.apply {
        visibility = if (this.visibility == View.VISIBLE) View.GONE else View.VISIBLE
      }
      activity?.apply {
        Utils.hideKeyboard(this)
      }
    }

    startWalk.setOnClickListener {
      // The cooldown is checked again at click time because time may have passed since the panel
      // was opened.
      if (isStartWalkEnabled()) {
        moreContainer.setVisibility(View.GONE)
        val currentUser = userModel.currentUser.value!!
        model.createWalkToJoin(
          this.context,
          currentUser,
          message = getString(R.string.request_to_approve_our_walk_message),
          successCallback = ::onWalkCreated
        )
      }
    }
  }

  override fun onGiphySelected(url: String) {
    model.firebaseAnalytics.logEvent("GIPHY_USED", null)
    moreContainer.setVisibility(View.GONE)
    sendAttachment(url)
  }

  private fun sendAttachment(url: String?) {
    val currentUser = userModel.currentUser.value!!
    model.sendChatMessage(
      this.context,
      currentUser,
      attachment = url
    )
  }

  /**
   * Subtracts the six-hour window from what Utils.howFarHoursInThePast returns for the saved
   * timestamp; for example, 7 gives 1 and 2 gives -4.
   */
  private fun howManyHoursLeftToStartWalkAgain(): Int {
    val theLastTimeWalkWasRequested =
      preferenceHelper.getStringOrEmpty(PREFERENCE_WALK_CREATED_KEY)
    val howFarHours = Utils.howFarHoursInThePast(
      theLastTimeWalkWasRequested,
      HOW_OFTEN_CAN_POST_WALK_TOGETHER_SIX_HOURS
    )
    return howFarHours - HOW_OFTEN_CAN_POST_WALK_TOGETHER_SIX_HOURS
  }

  private fun isStartWalkEnabled(): Boolean {
    val hoursLeft = howManyHoursLeftToStartWalkAgain()
    // Enabled once the result reaches zero or more, meaning the cooldown has run out.
    return hoursLeft >= ZERO_HOURS
  }

  fun onWalkCreated(isSuccess: Boolean) {
    // Only a successful creation stores the timestamp, so a failed request does not start the
    // cooldown.
    if (isSuccess) {
      preferenceHelper.saveString(PREFERENCE_WALK_CREATED_KEY, Utils.generateTimestamp())
    }
  }

  override fun initItems() {
    super.initItems()
    val layoutManager = LinearLayoutManager(this.context)
    // Makes the list fill from the bottom, as a chat does.
    layoutManager.stackFromEnd = true
    setChatHeader(model.getSelectedChatUser())
    recyclerView.apply {
      this.layoutManager = layoutManager
      itemAnimator = DefaultItemAnimator()
      // The getters read the fragment's flags on every access, so the listener always sees their
      // current values.
      addOnScrollListener(object : ChatPaginationListener(layoutManager) {
        override fun loadMoreItems() {
          loadMoreChatMessages()
        }

        // The qualified this is needed because the listener has its own isLastPage and isLoading
        // properties.
        override val isLastPage: Boolean get() = this@ChatFragment.isLastPage

        override val isLoading: Boolean get() = this@ChatFragment.isLoading
      })
    }
    initAdapter()
  }

  override fun getLayoutId() = R.layout.fragment_chat

  override fun isTopBarVisible() = false

  override fun onResume() {
    super.onResume()

    // The observers are removed in onPause, so adding them again here does not create duplicates;
    // the message request comes after them so its results are observed.
    model.chatObjectLiveData.observe(viewLifecycleOwner, Observer {
      updateChatUserInfo(it)
    })
    model.chatMessagesLiveData.observe(viewLifecycleOwner, Observer {
      if (it != null) {
        // Live updates add at the end and may scroll down to show new messages.
        updateChat(it.filterNotNull(), true)
      }
    })
    model.loadMoreOldChatMessagesLiveData.observe(viewLifecycleOwner, Observer {
      // An older page arriving ends the loading state; it is prepended and never scrolls.
      isLoading = false
      updateChat(it?.filterNotNull(), false, true)
    })
    model.requestChatMessagesForUsers(
      userModel.currentUser.value!!
    )
  }

  override fun onPause() {
    super.onPause()
    // Each listener is nullable on the model, so a listener that was never set is skipped.
    model.chatObjectListener?.remove()
    model.chatMessageListener?.remove()
    model.chatNewMessageListener?.remove()
    // The observers are added again in onResume.
    model.chatObjectLiveData.removeObservers(viewLifecycleOwner)
    model.chatMessagesLiveData.removeObservers(viewLifecycleOwner)
    model.loadMoreOldChatMessagesLiveData.removeObservers(viewLifecycleOwner)
  }

  /**
   * Uses the oldest shown message's timestamp as the paging cursor; first() throws if the adapter
   * list is empty.
   */
  private fun loadMoreChatMessages() {
    isLoading = true
    val currentUser = userModel.currentUser.value!!
    model.loadMoreChatMessages(
      currentUser,
      adapter.list.first().timeStamp,
      object : ChatViewModel.LoadingCallback {
        override fun noMoreToLoad(value: Boolean) {
          isLastPage = value
        }

        override fun onLoading(value: Boolean) {
          isLoading = value
        }
      }
    )
  }

  private fun showEmptyChatScreen() {
  }

  private var verticalScrollOffset = AtomicInteger()
  private var openedFirst = true

  private fun updateChat(
    chatMessages: List<ChatObject.ChatMessage>?,
    tryToScrollToBottom: Boolean,
    addToStart: Boolean = false
  ) {
    // An empty or null batch leaves the current list untouched.
    if (chatMessages.isNullOrEmpty()) {
      showEmptyChatScreen()
    } else {
      if (this::adapter.isInitialized) {
        val messages = adapter.list.toMutableList()
        if (addToStart) {
          messages.addAll(0, chatMessages)
        } else {
          messages.addAll(chatMessages)
        }
        // Keep only the newest version of each message, then order by time
        val messageChanges = messages
          .sortedByDescending { it.changeVersion }
          .distinctBy { it.chatId }
          .sortedBy { it.timeStamp }
          .toMutableList()
        // The diff must be calculated while adapter.list still holds the old items; after that the
        // list is replaced and the updates are dispatched against the new contents. For example,
        // entries with chatId "a" at versions 1 and 2 collapse to version 2.
        diffCallback.oldList = adapter.list
        diffCallback.newList = messageChanges
        val result = DiffUtil.calculateDiff(diffCallback)
        adapter.list.clear()
        adapter.list.addAll(messageChanges)
        result.dispatchUpdatesTo(adapter)
        // The first non-empty update always scrolls to the bottom; later ones do so only when the
        // user is near the end.
        if (openedFirst) {
          openedFirst = false
          scrollToBottom()
        } else {
          if (tryToScrollToBottom) {
            scrollToEndIfNearEnd(chatMessages.last())
          }
        }
      }
    }
  }

  /**
   * One callback is reused, and its old and new lists are reassigned on every update.
   */
  var diffCallback: ChatMessageDiffCallback = ChatMessageDiffCallback()

  private fun updateChatUserInfo(chat: ChatObject?) {
    val chatId = chat?.id
    val lastMessageId = chat?.lastMessage?.chatId
    // Stores the chat's last message id under the chat id. Reposting allChatLiveData's own value
    // makes its observers run again.
    if (chatId != null && lastMessageId != null) {
      preferenceHelper.saveString(chatId, lastMessageId)
      model.allChatLiveData.postValue(model.allChatLiveData.value)
    }
    currentChat = chat
    chat?.let {
      setChatHeader(it.users)
    }
  }

  private var currentChat: ChatObject? = null

  private var isLoading = false
  private var isLastPage = false

  private fun setChatHeader(chatMembers: Map<String, UserPreference>) {
    // Joins the names of every member except the current user with ", "; for example, members Ann,
    // Bo and the current user give "Ann, Bo".
    val chatTitle = chatMembers.values.filter { it.id != userModel.currentUser.value!!.id }
      .map { it.name }.joinToString()
    requireView().findViewById<android.widget.TextView>(R.id.title).text = chatTitle
  }

  private fun onChatUserClicked(bundle: Bundle) {
    onNavigating(R.id.action_chatFragment_to_userDetailFragment, bundle)
  }

  private fun scrollToEndIfNearEnd(lastMessage: ChatObject.ChatMessage) {
    // Near-end test: with 40 items, the first visible at 30 and 5 children, 35 >= 33 (40 - 7), so
    // it scrolls.
    val visibleItemCount = recyclerView.layoutManager!!.childCount
    val totalItemCount = recyclerView.layoutManager!!.itemCount
    val firstVisibleItemPosition = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
    val lastViewedPosition = visibleItemCount + firstVisibleItemPosition
    val bottomThresholdPosition = totalItemCount - RELOAD_THRESHOLD
    val hasReachedBottom = lastViewedPosition >= bottomThresholdPosition
    if (hasReachedBottom) {
      scrollToBottom()
    } else if (lastMessage.id != userModel.currentUser.value?.id) {
      val attachment = lastMessage.attachment ?: ""
      val message = lastMessage.message ?: attachment
      showSnackBarMessageWithAction(
        lastMessage.currentMessageUser + ": " + message,
        R.string.showMessage, View.OnClickListener {
          scrollToBottom()
        })
    }
  }

  private fun scrollToBottom() {
    recyclerView.apply {
      // The item count is captured now, and the snap runs 500 ms later toward that position,
      // giving the layout time to take in the new items.
      val itemCount = recyclerView.layoutManager?.itemCount
      recyclerView.postDelayed({
        itemCount?.let {
          recyclerView?.smoothSnapToPosition(itemCount)
        }
      }, 500)
    }
  }

  companion object {
    const val OTHER_USER = 0
    const val CURRENT_USER = 1
    const val ZERO_HOURS = 0
    /**
     * How many items from the end still count as near the bottom in scrollToEndIfNearEnd.
     */
    const val RELOAD_THRESHOLD = 7
    /**
     * Preference key for the timestamp of the last walk that was created successfully.
     */
    const val PREFERENCE_WALK_CREATED_KEY = "PREFERENCE_WALK_CREATED_KEY"

    const val HOW_OFTEN_CAN_POST_WALK_TOGETHER_SIX_HOURS = 6
  }
}
