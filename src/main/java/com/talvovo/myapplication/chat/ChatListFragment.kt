package com.talvovo.myapplication.chat

import android.view.View
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.RequestManager
import com.bumptech.glide.signature.ObjectKey
import com.google.android.material.button.MaterialButton
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.textview.MaterialTextView
import com.talvovo.myapplication.R
import com.talvovo.myapplication.chat.vm.ChatViewModel
import com.talvovo.myapplication.models.ChatObject
import com.talvovo.myapplication.models.ChatObjectDiffCallback
import com.talvovo.myapplication.parents.PagingUtil
import com.talvovo.myapplication.parents.ParentAdapter
import com.talvovo.myapplication.parents.ParentFragment
import com.talvovo.myapplication.parents.ParentViewHolder
import com.talvovo.myapplication.user.vm.UserViewModel
import com.talvovo.myapplication.utils.PreferenceHelper
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.stateSharedViewModel

class ChatListFragment : ParentFragment<ChatViewModel>() {

    override fun getLayoutId(): Int = R.layout.fragment_chat_list

    private val userModel: UserViewModel by stateSharedViewModel()

    override val model: ChatViewModel by stateSharedViewModel()

    private val chatViewModel: ChatViewModel by stateSharedViewModel()

    val glideManager: RequestManager by inject()

    private val preferenceHelper: PreferenceHelper by inject()

    override fun setListeners() {
        requireView().findViewById<MaterialButton>(R.id.newChat).setOnClickListener {
            onNavigating(R.id.action_chatListFragment_to_selectChatMembersFragment)
        }
    }

    private fun updateChatList(empty: Boolean) {
        requireView().findViewById<View>(R.id.emptyContainer).isVisible = empty
        requireView().findViewById<RecyclerView>(R.id.recyclerView).isVisible = !empty
        requireView().findViewById<MaterialTextView>(R.id.newChatTitle).isVisible = !empty
        requireView().findViewById<MaterialButton>(R.id.newChat).isVisible = !empty
    }

    var adapterUtil: PagingUtil<ChatObject>? = null

    override fun initItems() {
        super.initItems()
        cancelAllNotifications()
        requireView().findViewById<View>(R.id.emptyContainer).findViewById<MaterialTextView>(R.id.emptyText).text = getString(R.string.no_messages)
        adapterUtil = PagingUtil(
            context = context,
            query = model.requestAllCurrentUsersChatQuery(userModel.currentUser.value!!),
            adapter = createAdapter(),
            recyclerView = requireView().findViewById(R.id.recyclerView),
            manager = LinearLayoutManager(context),
            type = ChatObject::class.java,
            diffCallback = ChatObjectDiffCallback(),
            objectListTransformer = ::chatListTransformer
        )

        adapterUtil?.enablePagingAdapter()
    }

    private fun cancelAllNotifications() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
        adapterUtil?.unregister()
    }

    private fun chatListTransformer(currentList: List<ChatObject>): List<ChatObject> {
        updateChatList(currentList.isEmpty())
        return currentList.sortedByDescending { it.lastMessage?.timeStamp }
    }

    private fun createAdapter() = object : ParentAdapter<ChatObject>(
        context,
        ArrayList(),
    ) {

        override fun getLayoutId(viewType: Int) = R.layout.chat_list_row

        override fun onItemClicked(item: ChatObject, holder: ParentViewHolder) {

            chatViewModel.selectChatUser(item.users)
            val bundle = bundleOf("title" to item.users.values.joinToString())
            onNavigating(R.id.action_chatListFragment_to_chatFragment, bundle)
        }

        override fun setViewHolderUI(
            item: ChatObject,
            holder: ParentViewHolder,
            position: Int
        ) {
            val names = ArrayList<String>()
            holder.containerView.findViewById<ShapeableImageView>(R.id.image1)?.isVisible = false
            holder.containerView.findViewById<ShapeableImageView>(R.id.image2)?.isVisible = false
            item.getAllUsersExceptMyUser(userModel.currentUser.value!!.id).forEachIndexed { index, user ->
                names.add(user.name)
                if (index == 0) {
                    holder.containerView.findViewById<ShapeableImageView>(R.id.image)
                        ?.also {
                            glideManager.load(user.image)
                                .signature(ObjectKey(user.imageVersion)).into(it)
                        }

                } else if (index == 1) {
                    holder.containerView.findViewById<ShapeableImageView>(R.id.image1)
                        ?.also {
                            glideManager.load(user.image)
                                .signature(ObjectKey(user.imageVersion)).into(it)
                            it.isVisible = true
                        }
                } else if (index == 2) {
                    holder.containerView.findViewById<ShapeableImageView>(R.id.image2)
                        ?.also {
                            glideManager.load(user.image)
                                .signature(ObjectKey(user.imageVersion)).into(it)
                            it.isVisible = true
                        }
                }

            }
            holder.containerView.findViewById<MaterialTextView>(R.id.name)?.text =
                names.joinToString()
            holder.containerView.findViewById<MaterialTextView>(R.id.description)?.text =
                item.lastMessage?.message ?: item.lastMessage?.attachment
            val id = item.id
            val lastMessageId = item.lastMessage?.chatId
            holder.containerView.findViewById<View>(R.id.indicator)?.isVisible =
                id != null && lastMessageId != null && preferenceHelper.getStringOrEmpty(id) != lastMessageId
        }
    }

    override fun getTitleText(): String? = getString(R.string.chat_history)
}
