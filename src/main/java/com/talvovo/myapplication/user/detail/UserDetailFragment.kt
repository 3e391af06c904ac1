/*
 * Shows a selected user's profile screen: name, badge counts and badge rows, an HTML description,
 * photo, kid-age and child chips, languages, walk time, a last-edited date, and a map of the
 * user's regions. initItems fills every view from `user`, which always re-reads the shared view
 * model's selected preference, and it also requests the map asynchronously. When the map is ready,
 * onMapReady draws polygons through the view model, frames the camera, and hides the progress
 * shown in onCreate. hideMyRegionAndShowLocation decides whether the logged-in user's regions are
 * drawn and framed too, or whether the device location is shown instead.
 */
package com.talvovo.myapplication.user.detail

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.GridLayout
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.widget.ContentLoadingProgressBar
import com.bumptech.glide.RequestManager
import com.bumptech.glide.signature.ObjectKey
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Polygon
import com.google.android.material.chip.Chip
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.textview.MaterialTextView
import com.talvovo.myapplication.R
import com.talvovo.myapplication.models.UserPreference
import com.talvovo.myapplication.parents.ParentFragment
import com.talvovo.myapplication.user.detail.vm.UserDetailViewModel
import com.talvovo.myapplication.user.vm.UserViewModel
import com.talvovo.myapplication.utils.Utils
import java.util.Date
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.stateSharedViewModel
import timber.log.Timber

open class UserDetailFragment : ParentFragment<UserDetailViewModel>(), OnMapReadyCallback,
    GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraIdleListener {

    /**
     * Both view models come from stateSharedViewModel, so this screen reads the same selected user
     * and current user that other screens using these view models write.
     */
    override val model: UserDetailViewModel by stateSharedViewModel()
    val loggedInUserModel: UserViewModel by stateSharedViewModel()

    private val glideManager: RequestManager by inject()

    /**
     * Handed to the view model's drawUserPolygon on every draw; nothing in this class reads it
     * directly.
     */
    var lines: MutableList<Polygon?> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Stays visible until onMapReady calls hideProgress, so it covers the asynchronous map
        // load.
        showProgress()
    }

    override fun initItems() {
        super.initItems()

        //map
        (childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment)
            .getMapAsync(this)

        //user name
        requireView().findViewById<MaterialTextView>(R.id.name).apply {
            // Reading `user` throws if the view model has no selected preference, so that must be
            // set before this screen lays out.
            text = user.name
        }

        //badges and medals
        setBadgesAndMedals(this.user)

        //displayed text
        requireView().findViewById<MaterialTextView>(R.id.description).apply {
            // A null description sets null text, which leaves the view empty instead of parsing
            // anything.
            text = user.description?.let {
                HtmlCompat.fromHtml(
                    it,
                    HtmlCompat.FROM_HTML_MODE_LEGACY
                )
            }
        }

        //user image
        showUserImage()

        //kids data
        val hasDaughter = user.hasDaughter
        val hasSon = user.hasSon
        val kidCount = user.kidCount

        //kids age
        requireView().findViewById<Chip>(R.id.zeroAndMore).apply {
            // These flags are nullable, so null and false both hide the chip; only an explicit
            // true shows it.
            visibility = if (user.kidsAgeZeroAndMore == true) VISIBLE else GONE
        }
        requireView().findViewById<Chip>(R.id.oneToTwo).apply {
            visibility = if (user.kidsAgeOneToTwo == true) VISIBLE else GONE
        }
        requireView().findViewById<Chip>(R.id.threeAndMore).apply {
            visibility = if (user.kidsAgeThreeAndMore == true) VISIBLE else GONE
        }

        //languages
        requireView().findViewById<MaterialTextView>(R.id.languages).apply {
            text = user.languages
        }

        showLastEdited()

        //time
        requireView().findViewById<MaterialTextView>(R.id.times).apply {
            text = user.walkTime
        }

        //child info
        hasDaughter?.let {
            // This branch runs only when the flag is non-null, so a null value leaves the chip at
            // its layout-defined visibility.
            requireView().findViewById<Chip>(R.id.daughter).apply {
                visibility = if (hasDaughter) VISIBLE else GONE
            }
        }
        hasSon?.let {
            requireView().findViewById<Chip>(R.id.son).apply {
                visibility = if (hasSon) VISIBLE else GONE
            }
        }
        kidCount?.let {
            // Any non-null count is shown, but only 1, 2 and 3 set text; a count of 0 or 4 shows
            // the chip with whatever text the layout holds.
            requireView().findViewById<Chip>(R.id.count).apply {
                visibility = VISIBLE
                if (kidCount == 1)
                    setText(R.string.one)
                else if (kidCount == 2)
                    setText(R.string.two)
                else if (kidCount == 3)
                    setText(R.string.three_or_more)
            }
        }
    }

    private fun showLastEdited() {
        val creationTime = user.userCreationTime
        val editTime = user.profileEditTime
        val fragmentContext = context

        //lastEdited
        requireView().findViewById<MaterialTextView>(R.id.lastEdited).apply {
            // Hidden only when both timestamps are null; the edit time wins when both exist.
            visibility = if (creationTime == null &&
                editTime == null
            ) GONE else VISIBLE
        }
        when {
            editTime != null -> requireView().findViewById<MaterialTextView>(R.id.lastEdited).apply {
                // If the fragment is detached, the safe call skips formatting entirely and the
                // text becomes null.
                text = fragmentContext?.getString(
                    R.string.last_edited,
                    Utils.getFormattedOperationDateString(editTime, fragmentContext, DateUtils.FORMAT_SHOW_DATE)
                )
            }
            creationTime != null -> requireView().findViewById<MaterialTextView>(R.id.lastEdited)
                .apply {
                    text = fragmentContext?.getString(
                        R.string.last_edited,
                        Utils.getDisplayDateDateTime(Date(creationTime), fragmentContext, DateUtils.FORMAT_SHOW_DATE)
                    )
                }
        }

    }

    @SuppressLint("SetTextI18n")
    private fun setBadgesAndMedals(user: UserPreference) {
        // Returns early when detached, which lets the following `context!!` calls assume an
        // attached fragment.
        if (context == null) return
        val badgesAndMedalInfo = Utils.getBadgesAndMedals(user, context!!)

        requireView().findViewById<MaterialTextView>(R.id.bronzeBadge).apply {
            text = badgesAndMedalInfo.bronze.toString()
        }
        requireView().findViewById<MaterialTextView>(R.id.silverBadge).apply {
            text = badgesAndMedalInfo.silver.toString()
        }
        requireView().findViewById<MaterialTextView>(R.id.goldBadge).apply {
            text = badgesAndMedalInfo.gold.toString()
        }

        for (badge in badgesAndMedalInfo.badges) {

            // With a null parent, the row's root layout params are dropped, and the GridLayout
            // supplies its own when the row is added below.
            val badgeView = layoutInflater.inflate(R.layout.badge_row, null)

            badgeView.findViewById<MaterialTextView>(R.id.walkTogetherBadge).apply {
                text = badge.name
            }
            badgeView.findViewById<MaterialTextView>(R.id.badgeCount).apply {
                // A count of 1 hides the multiplier; a count of 3 shows " x 3" beside the name.
                visibility = if (badge.count > 1) VISIBLE else GONE
                text = " x ${badge.count}"
            }

            // Ranking 0 maps to bronze and 1 to silver; every other value, including negatives,
            // falls through to gold.
            val badgeImage = when (badge.ranking) {
                0 -> ContextCompat.getDrawable(context!!, R.drawable.badge_circle_bronze)
                1 -> ContextCompat.getDrawable(context!!, R.drawable.badge_circle_silver)
                else -> ContextCompat.getDrawable(context!!, R.drawable.badge_circle_gold)
            }
            badgeView.findViewById<MaterialTextView>(R.id.walkTogetherBadge)
                .setCompoundDrawablesWithIntrinsicBounds(badgeImage, null, null, null)

            // Rows are appended without clearing the grid, so each call adds another full set.
            requireView().findViewById<GridLayout>(R.id.badges).addView(badgeView)

            badgeView.setOnClickListener {
                // The context is checked at click time because the fragment may have been detached
                // since the row was built.
                context?.let { Utils.showBadgeInfoDialog(it, badge) }
            }
        }
    }

    open fun showUserImage() {
        // The spinner is hidden as soon as the request starts, not when the image arrives.
        requireView().findViewById<ContentLoadingProgressBar>(R.id.progressBar).hide()
        // Using imageVersion as the cache signature makes a new version reload even when the image
        // URL is unchanged.
        glideManager.load(user.image)
            .signature(ObjectKey(user.imageVersion))
            .into(requireView().findViewById<ShapeableImageView>(R.id.image))
    }

    /**
     * A getter, not a cached field, so each access reflects the view model's current value and
     * throws when it is null.
     */
    open val user: UserPreference
        get() = model.selectedUserPreference.value!!

    open fun hideMyRegionAndShowLocation(): Boolean {
        return model.hideCurrentRegionShowLocation
    }

    override fun setListeners() {
        //open chat with the user
        requireView().findViewById<View>(R.id.button).setOnClickListener {
            onNavigating(
                R.id.action_userDetailFragment_to_chatFragment
            )
        }
    }

    override fun getTitleText(): String? {
        return user.name
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_user_detail
    }

    override fun onMapReady(map: GoogleMap?) {
        // The map is nullable here, so every call is a safe call. Clearing first removes earlier
        // drawings before both polygons are redrawn.
        map?.clear()
        map?.setOnCameraMoveListener(this)
        map?.setOnCameraIdleListener(this)
        drawSelectedUserPolygon(map)
        drawCurrentUserPolygon(map)

        if (hideMyRegionAndShowLocation())
            // Passing an empty list for the current user means only the selected user's regions
            // are framed.
            setZoomToIncludeAll(mutableListOf(), user.locations, map)
        else
            setZoomToIncludeAll(loggedInUserModel.currentUser.value!!.locations, user.locations, map)

        hideProgress()

        if (hideMyRegionAndShowLocation())
            map?.isMyLocationEnabled = true
    }

    open fun drawSelectedUserPolygon(map: GoogleMap?) {
        drawUserPolygon(map, user.locations, R.color.polygonFill)
    }

    open fun drawCurrentUserPolygon(map: GoogleMap?) {
        if (hideMyRegionAndShowLocation())
            return

        // Drawn in a separate color so the two users' regions can be told apart.
        drawUserPolygon(map, loggedInUserModel.currentUser.value!!.locations, R.color.polygonFill_alternative)
    }

    private fun drawUserPolygon(
        map: GoogleMap?,
        locations: MutableList<UserPreference.Region>,
        color: Int
    ) {
        model.drawUserPolygon(map, locations, color, lines, resources)
    }

    private fun setZoomToIncludeAll(
        currentUserLocations: MutableList<UserPreference.Region>?,
        selectedUserLocations: MutableList<UserPreference.Region>?,
        map: GoogleMap?
    ) {
        //default zoom includes the regions of both users
        val fullList = currentUserLocations?.toMutableList()
        if (!selectedUserLocations.isNullOrEmpty())
            fullList?.addAll(selectedUserLocations.toMutableList())

        setZoomFromRegions(fullList, map)

        //zoomed out too far, fall back to the selected user's regions
        if (map?.cameraPosition?.zoom?.let { it < 9f } == true)
            setZoomFromRegions(selectedUserLocations, map)
    }

    private fun setZoomFromRegions(fullList: MutableList<UserPreference.Region>?, map: GoogleMap?) {
        val builder = LatLngBounds.Builder()

        // An empty or null list leaves the camera unchanged.
        if (!fullList.isNullOrEmpty()) {
            fullList.forEach { region ->
                region.region?.forEach { location ->
                    builder.include(LatLng(location.latitude, location.longitude))
                }
            }

            val bounds = builder.build()
            // Passed to newLatLngBounds as pixels of margin around the bounds.
            val padding = 5
            val cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding)
            try {
                // moveCamera errors are logged instead of propagating, so a framing failure leaves
                // the camera where it was.
                map?.moveCamera(cameraUpdate)
            } catch (ex: Exception) {
                Timber.e(ex)
            }
        }
    }

    /**
     * Both listeners are registered in onMapReady but do nothing here; subclasses can override
     * them.
     */
    override fun onCameraMove() {}
    override fun onCameraIdle() {}

}
