/*
 * Lets the user pick members for a new chat from the people they already share chats with.
 * initItems sets up the list and its adapter, clears any earlier selection in ChatViewModel, and
 * requests the current user's chats. setListeners observes those chats, and updateChatList turns
 * them into a user list with no repeated ids and without the current user. Tapping a row toggles
 * its checkbox and the matching entry in the view model's selection. The newMessage button is
 * enabled only while that selection is non-empty, and it navigates to the chat screen.
 */
package com.talvovo.myapplication.chat

import android.view.View
import android.widget.Button
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.RequestManager
import com.bumptech.glide.signature.ObjectKey
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.textview.MaterialTextView
import com.talvovo.myapplication.R
import com.talvovo.myapplication.chat.vm.ChatViewModel
import com.talvovo.myapplication.models.ChatObject
import com.talvovo.myapplication.models.UserPreference
import com.talvovo.myapplication.parents.ParentAdapter
import com.talvovo.myapplication.parents.ParentFragment
import com.talvovo.myapplication.parents.ParentViewHolder
import com.talvovo.myapplication.user.vm.UserViewModel
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.stateSharedViewModel

class SelectChatMembersFragment : ParentFragment<ChatViewModel>() {
    override val model: ChatViewModel by stateSharedViewModel()
    private val userModel: UserViewModel by stateSharedViewModel()
    val glideManager: RequestManager by inject()

    override fun setListeners() {
        // Null entries are dropped here; a null list still reaches updateChatList and shows the
        // empty container.
        model.allChatLiveData.observe(viewLifecycleOwner, Observer {
            updateChatList(it?.filterNotNull())
        })

        requireView().findViewById<MaterialButton>(R.id.newMessage).setOnClickListener {
            onNavigating(R.id.action_selectChatMembersFragment_to_chatFragment)
        }
    }

    lateinit var adapter: ParentAdapter<UserPreference>

    private fun initAdapter() {
        // The adapter starts with no rows; they arrive through refreshList in updateChatList.
        adapter = object : ParentAdapter<UserPreference>(context, mutableListOf()) {
            override fun setViewHolderUI(item: UserPreference, holder: ParentViewHolder, position: Int) {
                holder.containerView.findViewById<ShapeableImageView>(R.id.image)?.let {
                    glideManager.load(item.image)
                        .signature(ObjectKey(item.imageVersion))
                        .into(it)
                }

                holder.containerView.findViewById<MaterialTextView>(R.id.name)?.let {
                    it.text = item.name
                }
                // The check state is recomputed from the view model's selection on every bind, so
                // a recycled row never keeps the previous item's check.
                holder.containerView.findViewById<MaterialCheckBox>(R.id.checkbox)?.isChecked =
                    model.getSelectedChatUser().containsKey(item.id)
            }

            override fun onItemClicked(item: UserPreference, holder: ParentViewHolder) {
                holder.containerView.findViewById<MaterialCheckBox>(R.id.checkbox)
                    ?.isChecked = holder.containerView.findViewById<MaterialCheckBox>(R.id.checkbox)?.isChecked?.not() ?: true

                // Removing first and re-adding only when checked means the selection never holds a
                // user twice: tapping an unchecked row ends with the user added, and tapping a
                // checked one ends with it removed.
                model.removeSelectedUser(item)

                if (holder.containerView.findViewById<MaterialCheckBox>(R.id.checkbox)?.isChecked == true) {
                    model.addSelectedUser(item)
                }

                setCreateChatButtonState()
            }

            override fun getLayoutId(viewType: Int): Int = R.layout.chat_members_list_row
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }

    private fun setCreateChatButtonState() {
        requireView().findViewById<Button>(R.id.newMessage).isEnabled = model.getSelectedChatUser().isNotEmpty()
    }

    private fun updateChatList(chats: List<ChatObject>?) {
        requireView().findViewById<View>(R.id.emptyContainer).visibility =
            if (chats.isNullOrEmpty().not()) View.GONE else View.VISIBLE

        val allChatUsers = mutableListOf<UserPreference>()
        chats?.map { it.users.values }
            ?.forEach {
                allChatUsers.addAll(it)
            }

        // A user is kept the first time its id appears: a chat with users A and B plus a chat with
        // A and C gives A, B, C.
        val uniqueIds = mutableSetOf<String>()
        var userList = mutableListOf<UserPreference>()
        allChatUsers.forEach {
            if (uniqueIds.add(it.id)) {
                userList.add(it)
            }
        }

        // This needs userModel.currentUser to be loaded, otherwise the !! throws.
        userList = userList.filter { it.id != userModel.currentUser.value!!.id }.toMutableList()

        // A null list leaves the shown rows unchanged, and the isInitialized check skips the
        // refresh if chats arrive before initAdapter has run.
        if (chats != null && this::adapter.isInitialized) {
            adapter.refreshList(userList)
        }
    }

    override fun getTitleText(): String? = getString(R.string.new_chat)

    override fun getLayoutId(): Int = R.layout.fragment_new_chat_members_list

    override fun initItems() {
        super.initItems()

        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()

        initAdapter()

        // The selection lives in the view model rather than in this fragment, so it is cleared
        // here to start the screen with nothing selected.
        model.clearSelectedUsers()

        val currentUser = userModel.currentUser.value!!
        model.requestAllCurrentUsersChats(currentUser)
    }
}
