/*
 * Sets up the app process at startup: it turns on Facebook app event logging, builds and starts a
 * Koin dependency graph, configures the Giphy SDK and reads the Firebase instance ID token. The
 * Koin module registers one shared instance each of the Firebase, Google sign-in, location,
 * geocoding and image-loading clients and the app's repositories. It also registers view model
 * definitions whose SavedStateHandle is passed in by the caller. The graph is started from
 * onCreate, so it exists before any activity can inject from it.
 */
package com.talvovo.myapplication

import android.app.Application
import com.bumptech.glide.Glide
import com.facebook.CallbackManager
import com.facebook.appevents.AppEventsLogger
import com.firebase.ui.auth.AuthUI
import com.giphy.sdk.ui.Giphy
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.location.LocationServices
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.storage.FirebaseStorage
import com.talvovo.myapplication.chat.repository.ChatRepository
import com.talvovo.myapplication.chat.vm.ChatViewModel
import com.talvovo.myapplication.common.VectorToBitmap
import com.talvovo.myapplication.feed.repository.FeedRepository
import com.talvovo.myapplication.feed.vm.FeedViewModel
import com.talvovo.myapplication.footer.repository.ParentHomeRepository
import com.talvovo.myapplication.footer.vm.ParentHomeViewModel
import com.talvovo.myapplication.home.repository.HomeListRepository
import com.talvovo.myapplication.home.vm.HomeListViewModel
import com.talvovo.myapplication.user.completed.vm.UserPreferenceCompletedViewModel
import com.talvovo.myapplication.user.detail.vm.UserDetailViewModel
import com.talvovo.myapplication.user.repository.UserRepository
import com.talvovo.myapplication.user.vm.UserViewModel
import com.talvovo.myapplication.utils.PreferenceHelper
import android.location.Geocoder
import androidx.lifecycle.SavedStateHandle
import java.util.Locale
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.startKoin
import org.koin.dsl.module
import timber.log.Timber

class MyWalkApp : Application() {

    companion object {
        const val PARAM_ID = "PARAM_ID"
    }

    override fun onCreate() {
        // Application subclasses must call through to the framework implementation before doing
        // their own setup.
        super.onCreate()
        AppEventsLogger.activateApp(this)
        setKoin()
        setGiphy()

        val instanceID = FirebaseInstanceId.getInstance()
        Timber.e("ID ========= ${instanceID.token}")

    }

    private fun setGiphy() {
        Giphy.configure(this, "YOUR_GIPHY_API_KEY", true)
    }

    /**
     * Each get() inside a definition is resolved by the parameter type it fills, from the
     * definitions in this same module or from the context that androidContext supplies.
     */
    private fun setKoin() {
        val depModule = module {
            // get() here resolves the application Context registered by androidContext below.
            single { FirebaseAnalytics.getInstance(get()) }
            single { HomeListRepository() }
            // The RequestManager is tied to the application rather than to an activity, so every
            // injected user shares it for the whole process.
            single { Glide.with(this@MyWalkApp) }
            single { FirebaseStorage.getInstance() }
            single { UserRepository(get()) }
            single { PreferenceHelper(get()) }
            single { ChatRepository() }
            single { FeedRepository() }
            single { ParentHomeRepository() }
            single { contentResolver }
            single { VectorToBitmap(this@MyWalkApp, 2) }
            single {
                GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .build()
            }

            single { LocationServices.getFusedLocationProviderClient(this@MyWalkApp) }

            single {
                // get() resolves the GoogleSignInOptions singleton above, so the client requests
                // the user's email.
                GoogleSignIn.getClient(this@MyWalkApp, get())
            }

            single { CallbackManager.Factory.create() }
            single { FirebaseAuth.getInstance() }
            single { AuthUI.getInstance() }
            // Locale.ENGLISH fixes the language of returned addresses whatever the device locale
            // is.
            single { Geocoder(this@MyWalkApp, Locale.ENGLISH) }

            // The SavedStateHandle must be supplied as a parameter at injection time. The
            // remaining arguments are resolved by type from the singletons above.
            viewModel { (handle: SavedStateHandle) -> UserViewModel(handle, get(), get(), get(), get(), get()) }
            viewModel { (handle: SavedStateHandle) -> HomeListViewModel(handle, get(), get(), get()) }
            viewModel { (handle: SavedStateHandle) -> UserPreferenceCompletedViewModel(handle) }
            viewModel { (handle: SavedStateHandle) -> UserDetailViewModel(handle) }
            viewModel { (handle: SavedStateHandle) -> ChatViewModel(handle, get(), get()) }
            viewModel { (handle: SavedStateHandle) -> ParentHomeViewModel(handle, get()) }
            viewModel { (handle: SavedStateHandle) -> FeedViewModel(handle, get(), get(), get()) }
        }
        // Koin can be started only once per process. Application.onCreate runs once per process,
        // which keeps this call from repeating.
        startKoin {
            androidContext(this@MyWalkApp)
            modules(depModule)
        }
    }
}
