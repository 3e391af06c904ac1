/*
 * Wires up the activity-wide pieces. A broadcast receiver hands refreshed tokens to UserViewModel.
 * Footer taps drive the NavController. A chat message carried by a notification intent is held in
 * pendingChatMessage until a destination under parentHomeFragment is shown, and is then opened
 * through ChatViewModel. The footer shows only on destinations whose parent graph is
 * parentHomeFragment. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.talvovo.myapplication

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.navOptions
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.talvovo.myapplication.chat.vm.ChatViewModel
import com.talvovo.myapplication.models.ChatObject
import com.talvovo.myapplication.service.FirebaseTokenMessagingService.Companion.NOTIFICATION_CHAT_MESSAGE_DATA
import com.talvovo.myapplication.service.FirebaseTokenMessagingService.Companion.TOKEN_ACTION
import com.talvovo.myapplication.service.FirebaseTokenMessagingService.Companion.TOKEN_KEY
import com.talvovo.myapplication.user.vm.UserViewModel
import org.koin.androidx.viewmodel.ext.android.stateViewModel

/**
 * Hosts the navigation graph, the shared top bar views that ParentFragment looks up and the footer,
 * which leads to the home list, feed, chats and profile once the user is signed in.
 */
class MainActivity : AppCompatActivity() {

    private val userModel: UserViewModel by stateViewModel()
    private val chatModel: ChatViewModel by stateViewModel()
    private lateinit var navController: NavController
    // The chat message of a tapped notification, opened once the user is signed in.
    private var pendingChatMessage: ChatObject.ChatMessage? = null

    private val tokenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            userModel.updateUserToken(intent.getStringExtra(TOKEN_KEY))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        pendingChatMessage = intent.getParcelableExtra(NOTIFICATION_CHAT_MESSAGE_DATA)
        // Paired with unregisterReceiver in onDestroy; each broadcast with TOKEN_ACTION passes its
        // TOKEN_KEY extra, possibly null, to the user model.
        registerReceiver(tokenReceiver, IntentFilter(TOKEN_ACTION))
        navController = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        val footer = findViewById<BottomNavigationView>(R.id.footer)
        // popUpTo(homeListFragment) clears the back stack above the home list, keeping the home
        // list itself since inclusive is not set, so back from any tab lands there.
        // launchSingleTop reuses the top entry when it is already the target. Returning true marks
        // the tapped item selected.
        footer.setOnItemSelectedListener { item ->
            navController.navigate(item.itemId, null, navOptions {
                popUpTo(R.id.homeListFragment) {}
                launchSingleTop = true
            })
            true
        }
        // My profile draws the own regions, which a profile has only once it is completed.
        userModel.currentUser.observe(this) {
            footer.menu.findItem(R.id.yourProfileFragment).isVisible = it?.profileCompleted == true
        }
        // A message from a cold-start notification is opened here, on the first destination inside
        // parentHomeFragment, so signing in happens before the chat screen opens.
        navController.addOnDestinationChangedListener { _, destination, _ ->
            val signedIn = destination.parent?.id == R.id.parentHomeFragment
            footer.isVisible = signedIn
            if (signedIn) openPendingChat()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        pendingChatMessage = intent.getParcelableExtra(NOTIFICATION_CHAT_MESSAGE_DATA)
        // When the user is already on a signed-in screen, no destination change follows the new
        // intent, so the chat is opened directly; otherwise it waits for the listener.
        if (navController.currentDestination?.parent?.id == R.id.parentHomeFragment) openPendingChat()
    }

    private fun openPendingChat() {
        val message = pendingChatMessage ?: return
        // Cleared before navigating: navigate() fires the destination listener, which calls this
        // method again, and would otherwise open the same chat a second time.
        pendingChatMessage = null
        // The chat's users are set on the model before the chat screen is shown.
        chatModel.selectChatUser(message.users)
        navController.navigate(R.id.chatFragment)
    }

    override fun onDestroy() {
        unregisterReceiver(tokenReceiver)
        super.onDestroy()
    }
}
