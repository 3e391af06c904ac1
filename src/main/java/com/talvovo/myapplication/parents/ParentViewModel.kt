/*
 * Shared base for screen view models: subclasses report errors, a busy flag and navigation targets
 * through three LiveData streams that a hosting screen observes. Errors are logged and then
 * posted. A navigation target stays held until clearNavigate empties it, so an observer should
 * clear it after acting on it.
 */
package com.talvovo.myapplication.parents

import androidx.annotation.IdRes
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import timber.log.Timber

open class ParentViewModel : ViewModel() {

    val errorLiveData: MutableLiveData<Exception> = MutableLiveData()
    val processingData: MutableLiveData<Boolean> = MutableLiveData()
    val navigationLiveData: MutableLiveData<Int?> = MutableLiveData()

    /**
     * Does nothing by default; subclasses override it to keep their own state.
     */
    open fun saveState() {}

    fun onError(e: Exception) {
        Timber.e(e.message)
        errorLiveData.postValue(e)
    }

    fun onProcessing(processing: Boolean) {
        processingData.postValue(processing)
    }

    /**
     * postValue delivers the value on the main thread later, so this can be called from background
     * work.
     */
    fun startNewFragmentNavigation(@IdRes navigateTo: Int) {
        navigationLiveData.postValue(navigateTo)
    }

    /**
     * Assigning value directly needs the main thread, unlike the posting methods above.
     */
    fun clearNavigate() {
        navigationLiveData.value = null
    }

    companion object {
        const val USER_COMPLETED_REGISTRATION: String = "USER_COMPLETED_REGISTRATION"
        const val WALK_TOGETHER_JOINED: String = "WALK_TOGETHER_JOINED"
        const val WALK_TOGETHER_CREATED: String = "WALK_TOGETHER_CREATED"
        const val WALK_TOGETHER_UNJOINED: String = "WALK_TOGETHER_UNJOINED"
        const val CLICKED_USER_PROFILE: String = "CLICKED_USER_PROFILE"
        const val NEW_FEED_POST: String = "NEW_FEED_POST"
        const val FEEDS_SECTION_OPENED: String = "FEEDS_SECTION_OPENED"
        const val USER_COMPLETED_TEXT_REGISTRATION: String = "USER_COMPLETED_TEXT_REGISTRATION"
        const val NEW_CHAT_MESSAGE: String = "NEW_CHAT_MESSAGE"
        const val GIPHY_USED: String = "GIPHY_USED"

        const val NEW_WALK_NOW_SUBMITTED: String = "NEW_WALK_NOW_SUBMITTED"

    }
}
