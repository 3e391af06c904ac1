/*
 * Base fragment that connects each screen to shared controls owned by the activity (top panel,
 * back, filter and walking buttons, title, snackbar anchors, progress bar, confetti view) and to
 * its ParentViewModel. onCreateView inflates the subclass layout. onViewCreated then finds the
 * activity views, starts observing the model's error, processing and navigation LiveData, and
 * applies the subclass hooks in a fixed order. Subclasses provide the layout, model and listeners,
 * and override open hooks to set the buttons, title and saved query and to react to filter
 * results, GIF picks and navigation. Further helpers handle the location permission, dialogs,
 * snackbars, delayed visibility changes and the badge animation.
 */
package com.talvovo.myapplication.parents

import android.Manifest
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.giphy.sdk.core.models.Media
import com.giphy.sdk.ui.GPHContentType
import com.giphy.sdk.ui.GPHSettings
import com.giphy.sdk.ui.themes.GPHTheme
import com.giphy.sdk.ui.themes.GridType
import com.giphy.sdk.ui.views.GiphyDialogFragment
import com.github.razir.progressbutton.attachTextChangeAnimator
import com.github.razir.progressbutton.bindProgressButton
import com.github.razir.progressbutton.hideProgress
import com.github.razir.progressbutton.showProgress
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.DialogOnDeniedPermissionListener
import com.karumi.dexter.listener.single.PermissionListener
import com.talvovo.myapplication.R
import com.talvovo.myapplication.models.UserQuery
import com.talvovo.myapplication.user.vm.UserViewModel
import com.talvovo.myapplication.utils.Utils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import nl.dionsegijn.konfetti.KonfettiView
import nl.dionsegijn.konfetti.models.Shape
import nl.dionsegijn.konfetti.models.Size
import timber.log.Timber

/**
 * ViewModelType lets each subclass expose its own ParentViewModel subtype through model while the
 * shared observers still use the base members.
 */
abstract class ParentFragment<ViewModelType : ParentViewModel> : Fragment() {

    companion object {
        /**
         * Delay in milliseconds used by both hideContainerWithDelay and hideActionWithDelay.
         */
        const val EMPTY_DELAY: Long = 1000
        /**
         * Stored as the walkingStart view tag. isWalkingActive compares only against
         * WALKING_ACTIVE, so a button that was never tagged reads as inactive.
         */
        const val WALKING_ACTIVE = 1
        const val WALKING_INACTIVE = 0
    }

    /**
     * These views belong to the activity, not to this fragment's layout. findViews fills them on
     * each onViewCreated, and any of them stays null when the activity is missing or lacks that
     * id, which turns every later use into a no-op.
     */
    var panel: View? = null
    var back: AppCompatImageView? = null
    var filter: AppCompatImageView? = null
    var title: TextView? = null
    var walkingStart: AppCompatImageView? = null
    var snackBarPosition: View? = null
    var snackBarDefaultPosition: View? = null
    var containerProgressBar: ContentLoadingProgressBar? = null
    var badgeAnimation: KonfettiView? = null

    /**
     * Inflated by onCreateView.
     */
    @LayoutRes
    abstract fun getLayoutId(): Int

    /**
     * Called after findViews, initItems and setCommonListeners, so the shared views are already
     * set and the subclass can replace their common click listeners.
     */
    abstract fun setListeners()

    /**
     * Read in onViewCreated to attach the observers and in onSaveInstanceState, so it must be
     * usable by the time the view is created.
     */
    abstract val model: ViewModelType

    /**
     * Text shown on the progress button while processingData is true.
     */
    @StringRes
    open fun getProgressButtonText() = R.string.saving

    /**
     * Called again by setProgressButton, showProgress and hideProgress, so it should return the
     * same view each time. Null means the screen has no progress button.
     */
    open fun getProgressButton(): TextView? = null

    open fun initItems() {}

    open fun isWalkingStartEnabled() = false

    open fun getTitleText(): String? = null

    open fun isFilterButtonEnabled() = false

    open fun isBackButtonEnabled() = true

    open fun isTopBarVisible() = true

    /**
     * Drives the filter icon. A null query gives the active icon, and only a query whose text is
     * empty gives the default icon.
     */
    open fun getSavedQuery(): UserQuery? {
        return null
    }

    /**
     * findViews must run first because every later step reads the activity view fields.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        findViews()
        listenToErrors()
        listenToNavigationRequests()
        initItems()
        setCommonListeners()
        setListeners()
        setProgressButton()
        setTopTitle()
        setBackButtonVisibility()
        setFilterButtonVisibility()
        setToolbarVisibility()
        setWalkingStartButtonVisibility(isWalkingStartEnabled())


    }

    /**
     * Examples: no saved query leads to setFilterActive. A query with text "" leads to
     * setFilterDefault. A query whose text is null fails the == true check and leads to
     * setFilterActive.
     */
    private fun setFilterButtonVisibility() {
        filter?.isVisible = isFilterButtonEnabled()
        getSavedQuery()?.let { userQuery ->
            if (userQuery.query?.isEmpty() == true) {
                setFilterDefault()
            } else {
                setFilterActive()
            }
        } ?: setFilterActive()

    }

    /**
     * Does nothing when the fragment has no context.
     */
    fun setFilterActive() {
        context?.let { ctx ->
            filter?.setImageDrawable(
                ContextCompat.getDrawable(
                    ctx, R.drawable.filter_icon_selected
                )
            )
        }
    }

    fun setFilterDefault() {
        context?.let { ctx ->
            filter?.setImageDrawable(
                ContextCompat.getDrawable(
                    ctx, R.drawable.filter_icon
                )
            )
        }
    }

    private fun findViews() {
        panel = activity?.findViewById(R.id.panel)
        back = activity?.findViewById(R.id.back)
        filter = activity?.findViewById(R.id.filter)
        title = activity?.findViewById(R.id.title)
        walkingStart = activity?.findViewById(R.id.walkingStart)
        snackBarPosition = activity?.findViewById(R.id.snackBarPosition)
        snackBarDefaultPosition = activity?.findViewById(R.id.snackBarDefaultPosition)
        containerProgressBar = activity?.findViewById(R.id.containerProgressBar)
        badgeAnimation = activity?.findViewById(R.id.badgeAnimation)
    }

    private fun setBackButtonVisibility() {
        back?.isVisible = isBackButtonEnabled()
    }

    fun setWalkingStartButtonVisibility(visible: Boolean) {
        walkingStart?.isVisible = visible
    }

    /**
     * Both the tag and the icon change only when a context exists, so after detach the state stays
     * as it was.
     */
    fun setWalkingActive(isActive: Boolean) {
        context?.let { ctx ->
            if (isActive) {
                walkingStart?.tag = WALKING_ACTIVE
                walkingStart?.setImageDrawable(
                    ContextCompat.getDrawable(
                        ctx, R.drawable.walking_with_kid_icon_active
                    )
                )
            } else {
                walkingStart?.tag = WALKING_INACTIVE
                walkingStart?.setImageDrawable(
                    ContextCompat.getDrawable(
                        ctx, R.drawable.walking_with_kid_icon_unactive
                    )
                )
            }
        }
    }

    /**
     * The tag holds a boxed Int, and == compares it with equals, so a tag of 1 matches
     * WALKING_ACTIVE.
     */
    fun isWalkingActive(): Boolean {
        return (walkingStart?.tag == WALKING_ACTIVE)
    }

    private fun setToolbarVisibility() {
        panel?.isVisible = isTopBarVisible()
    }

    /**
     * Overrides the visibility set from isTopBarVisible at view creation. hide = true hides the
     * panel.
     */
    fun hideToolbar(hide: Boolean) {
        panel?.isVisible = !hide
    }

    private fun setTopTitle() {
        title?.text = getTitleText()
    }

    fun overwriteTopTitle(titleTxt: String) {
        title?.text = titleTxt
    }

    /**
     * The filter dialog starts from the current getSavedQuery. A null result or a non-empty query
     * selects the active icon, and only an empty query text restores the default. The result then
     * goes to onQueryResult.
     */
    private fun setCommonListeners() {
        back?.setOnClickListener {
            activity?.onBackPressed()
        }

        filter?.setOnClickListener {
            context?.let { ctx ->
                Utils.showFilterDialog(getSavedQuery(), ctx) {
                    if (it?.query?.isEmpty() == true) {
                        setFilterDefault()
                    } else {
                        setFilterActive()
                    }

                    onQueryResult(it)
                }
            }
        }
    }

    open fun onQueryResult(query: UserQuery?) {}

    private fun listenToNavigationRequests() {
        // Bound to viewLifecycleOwner, so observation stops when the view is destroyed. Null
        // values are skipped.
        model.navigationLiveData.observe(viewLifecycleOwner, {
            it?.let { id ->
                onNavigating(id)
            }
        })
    }

    open fun onGiphySelected(url: String) {}

    /**
     * The model's navigation request is cleared before navigating, so a replayed LiveData value
     * after view recreation does not navigate again. Exceptions from navigate are only logged, and
     * only when they carry a message.
     */
    open fun onNavigating(res: Int, bundle: Bundle? = null) {
        // catch not good usage and not crash
        try {
            model.clearNavigate()
            findNavController().navigate(res, bundle)
        } catch (e: Exception) {
            e.message?.let {
                Timber.e(it)
            }
        }
    }

    /**
     * The button is bound to the progress-button library before showProgress or hideProgress
     * change it.
     */
    private fun setProgressButton() {
        getProgressButton()?.let { bindProgressButton(it) }
        getProgressButton()?.attachTextChangeAnimator()
    }

    /**
     * Shows the activity progress bar and turns the button into a white spinner labelled with
     * getProgressButtonText.
     */
    fun showProgress() {
        Timber.e("showProgress")
        containerProgressBar?.show()
        getProgressButton()?.showProgress {
            buttonTextRes = getProgressButtonText()
            progressColor = Color.WHITE
        }
    }

    /**
     * The button text always returns to R.string.submit, whatever the button showed before.
     */
    fun hideProgress() {
        Timber.e("hideProgress")
        containerProgressBar?.hide()
        getProgressButton()?.hideProgress(R.string.submit)
    }

    /**
     * Each error is shown once as a long toast and then reset to null, so a new observer does not
     * receive the same error again.
     */
    private fun listenToErrors() {
        model.errorLiveData.observe(viewLifecycleOwner, {
            if (it != null) {
                Toast.makeText(context, it.message, Toast.LENGTH_LONG).show()
                model.errorLiveData.value = null
            }
        })

        // true shows both progress indicators and false hides them.
        model.processingData.observe(viewLifecycleOwner, {
            if (it) {
                showProgress()
            } else {
                hideProgress()
            }
        })

    }

    /**
     * Called only when the permission is granted. Denial is handled inside
     * checkLocationPermission.
     */
    interface OnLocationPermissionGranted {
        fun onGranted()
    }

    /**
     * Requests ACCESS_FINE_LOCATION through Dexter. When a rationale is due, the request continues
     * at once without its own explanation. On denial, a dialog built from title and subTitle with
     * an OK button is shown.
     */
    fun checkLocationPermission(
        callback: OnLocationPermissionGranted,
        @StringRes title: Int,
        @StringRes subTitle: Int
    ) {
        val dialogPermissionListener: DialogOnDeniedPermissionListener =
            DialogOnDeniedPermissionListener.Builder.withContext(context).withTitle(title)
                .withMessage(subTitle).withButtonText(android.R.string.ok)
                .build()

        Dexter.withActivity(activity)
            .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            .withListener(object : PermissionListener {
                override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                    callback.onGranted()
                }

                override fun onPermissionRationaleShouldBeShown(
                    permission: PermissionRequest?,
                    token: PermissionToken?
                ) {
                    token?.continuePermissionRequest()
                }

                override fun onPermissionDenied(response: PermissionDeniedResponse?) {
                    dialogPermissionListener.onPermissionDenied(response)
                }
            }).check()
    }

    /**
     * The dialog can be cancelled, and its OK button only dismisses it.
     */
    fun showErrorInDialog(errorMsg: String, errorTitle: String) {
        context?.let { ctx ->
            val builder: AlertDialog.Builder =
                AlertDialog.Builder(ctx).setTitle(errorTitle).setMessage(errorMsg)
            builder.setPositiveButton(
                ctx.getString(R.string.action_ok),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        dialog?.dismiss()
                    }
                })
            showDialog(builder)
        }
    }

    /**
     * Both plain messages are anchored to snackBarDefaultPosition, while snackBarPosition is used
     * only for the message with an action.
     */
    fun showSnackBarMessage(@StringRes messageRes: Int) {
        snackBarDefaultPosition?.let {
            Snackbar.make(it, messageRes, Snackbar.LENGTH_LONG).show()
        }
    }

    fun showSnackBarMessage(message: String) {
        snackBarDefaultPosition?.let {
            Snackbar.make(it, message, Snackbar.LENGTH_LONG).show()
        }
    }

    fun showSnackBarMessageWithAction(
        message: String,
        @StringRes actionRes: Int,
        listener: View.OnClickListener
    ) {
        snackBarPosition?.let {
            Snackbar.make(it, message, Snackbar.LENGTH_LONG).setAction(actionRes, listener).show()
        }
    }

    /**
     * Every dialog built here is made cancellable before being shown and returned.
     */
    private fun showDialog(builder: AlertDialog.Builder): AlertDialog {
        val alertDialog: AlertDialog = builder.setCancelable(true).create()
        alertDialog.show()
        return alertDialog
    }

    /**
     * Each call makes a new Main-dispatcher scope that is not tied to the fragment lifecycle.
     * After EMPTY_DELAY (1000 ms) the view's visibility becomes visible, so a true argument shows
     * it. Keep the returned Job to cancel the change.
     */
    fun hideContainerWithDelay(visible: Boolean, view: View?): Job {
        return CoroutineScope(Dispatchers.Main).launch {
            delay(EMPTY_DELAY)
            view?.isVisible = visible
        }
    }

    /**
     * Same timing as hideContainerWithDelay, but after 1000 ms it passes hide to the given
     * function.
     */
    fun hideActionWithDelay(hide: Boolean, function: (hide: Boolean) -> Unit): Job {
        return CoroutineScope(Dispatchers.Main).launch {
            delay(EMPTY_DELAY)
            function.invoke(hide)
        }
    }

    /**
     * A positive button with a null listener still dismisses the dialog. requireContext throws if
     * the fragment is detached.
     */
    fun showInfoDialog(title: String, message: String, okText: String) {
        MaterialAlertDialogBuilder(requireContext()).setTitle(title)
            .setMessage(message)
            .setPositiveButton(okText, null).show()
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(getLayoutId(), container, false)
    }


    /**
     * Opens the GIF picker in a waterfall grid with the light theme, shown under the tag "gifs".
     */
    fun showGiphy() {
        val settings = GPHSettings(
            GridType.waterfall, GPHTheme.Light
        )

        val gifsDialog = GiphyDialogFragment.newInstance(settings)

        gifsDialog.gifSelectionListener = object : GiphyDialogFragment.GifSelectionListener {
            override fun onGifSelected(
                media: Media, searchTerm: String?, selectedContentType: GPHContentType
            ) {
                val url = "https://media.giphy.com/media/" + media.id + "/giphy.gif"
                onGiphySelected(url)
            }

            override fun didSearchTerm(term: String) {}
            override fun onDismissed(selectedContentType: GPHContentType) {}


        }

        gifsDialog.show(parentFragmentManager, "gifs")
    }

    /**
     * Each true value shows one snackbar and one confetti burst, then is reset to false so the
     * same event is not handled again.
     */
    fun listenToBadgeScoreChanged(userModel: UserViewModel) {
        userModel.badgeLiveData.observe(viewLifecycleOwner, {
            if (it) {
                showSnackBarMessage(getString(R.string.new_badge_received))
                showBadgeAnimation()
                userModel.badgeLiveData.value = false
            }
        })
    }

    private fun showBadgeAnimation() {
        badgeAnimation?.let { konfettiView ->
            konfettiView.build().addColors(
                resources.getColor(R.color.tip_tap_violet),
                resources.getColor(R.color.white),
                resources.getColor(R.color.orange)
            ).setDirection(0.0, 359.0).setSpeed(1f, 5f).setFadeOutEnabled(true)
                .setTimeToLive(2000L).addShapes(Shape.Square, Shape.Circle)
                .addSizes(Size(12)).setPosition(
                    -50f, konfettiView.width + 50f, -50f, -50f
                ).streamFor(300, 3000L)
        }
    }

    /**
     * Asks the model to save its own state after the fragment's state is written.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        model.saveState()
    }
}
