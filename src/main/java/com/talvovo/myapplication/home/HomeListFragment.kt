/*
 * Shows three paged lists of user profiles (by shared region, all users, and near the device's GPS
 * position) in a ViewFlipper switched by three tab buttons, plus the "walking now" toggle. Each
 * list is a PagingUtil built from a view-model query, an adapter from createPagingAdapter and a
 * transformer that drops the current user and, for region and location, sorts by a
 * regionMatchScore it writes onto each item. Region and all lists are rebuilt on every onResume
 * and after a new filter result. The location list is built only after location permission is
 * granted and a last location is found. Scroll positions are saved in onDestroyView and restored
 * after each rebuild, and the selected tab survives view and state recreation.
 */
package com.talvovo.myapplication.home

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.ViewFlipper
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.text.HtmlCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.RequestManager
import com.bumptech.glide.signature.ObjectKey
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.button.MaterialButton
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.textview.MaterialTextView
import com.google.firebase.firestore.GeoPoint
import com.google.firebase.firestore.Query
import com.talvovo.myapplication.R
import com.talvovo.myapplication.chat.vm.ChatViewModel
import com.talvovo.myapplication.home.repository.HomeListRepository.Companion.REGION_PAGE_SIZE
import com.talvovo.myapplication.home.vm.HomeListViewModel
import com.talvovo.myapplication.models.UserDiffCallback
import com.talvovo.myapplication.models.UserPreference
import com.talvovo.myapplication.models.UserQuery
import com.talvovo.myapplication.parents.PagingUtil
import com.talvovo.myapplication.parents.ParentAdapter
import com.talvovo.myapplication.parents.ParentFirebaseAdapter
import com.talvovo.myapplication.parents.ParentFragment
import com.talvovo.myapplication.parents.ParentViewHolder
import com.talvovo.myapplication.user.detail.vm.UserDetailViewModel
import com.talvovo.myapplication.user.vm.UserViewModel
import com.talvovo.myapplication.utils.PreferenceHelper
import com.talvovo.myapplication.utils.RegionPolygonUtils
import com.talvovo.myapplication.utils.Utils
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.stateSharedViewModel
import org.koin.androidx.viewmodel.ext.android.stateViewModel

class HomeListFragment : ParentFragment<HomeListViewModel>() {

    /**
     * Koin's stateViewModel scopes this model to the fragment, while the stateSharedViewModel
     * models below are shared with the host activity, so the detail and chat screens read the same
     * instances this fragment writes to.
     */
    override val model: HomeListViewModel by stateViewModel()
    private val userModel: UserViewModel by stateSharedViewModel()
    val userDetailModel: UserDetailViewModel by stateSharedViewModel()
    val glideManager: RequestManager by inject()
    private val chatViewModel: ChatViewModel by stateSharedViewModel()

    private var allAdapter: ParentFirebaseAdapter<UserPreference>? = null
    private var allAdapterUtil: PagingUtil<UserPreference>? = null
    /**
     * These three scroll states are captured in onDestroyView and handed back to each list's
     * layout manager after its adapter is rebuilt, so they are null on the first run.
     */
    private var allRecyclerViewState: Parcelable? = null
    private var regionRecyclerViewState: Parcelable? = null
    private var locationRecyclerViewState: Parcelable? = null
    /**
     * -1 means no tab has been picked in this fragment instance; toggle sets it, and
     * onViewStateRestored prefers it over the saved bundle value.
     */
    private var tabPosition = -1
    private var regionAdapterUtil: PagingUtil<UserPreference>? = null
    private var locationAdapterUtil: PagingUtil<UserPreference>? = null

    private val preferenceHelper: PreferenceHelper by inject()
    private var defaultMargin: Int = 0

    /**
     * Stays null until findUsersByGPS gets a location; locationDataTransformer scores rows against
     * it.
     */
    private var currentUsersGeoPoint: GeoPoint? = null

    /**
     * Stays null until a GPS search succeeds, so a filter result that arrives first takes the
     * empty-city path in showGpsView.
     */
    private var gpsQuery: Query? = null

    /**
     * Overwritten on every row bind; it only carries the params of the row being bound at that
     * moment.
     */
    private var itemParams: RecyclerView.LayoutParams? = null

    override fun isBackButtonEnabled(): Boolean = false

    override fun isFilterButtonEnabled(): Boolean = true

    override fun isWalkingStartEnabled(): Boolean {
        return true
    }

    override fun getSavedQuery(): UserQuery? {
        return preferenceHelper.getUserQuery()
    }

    /**
     * A null result is ignored. The query is saved before the lists are rebuilt because every init
     * method reads it back through getSavedQuery. The location list reuses the query built at the
     * last GPS lookup, with the new UserQuery passed alongside it.
     */
    override fun onQueryResult(result: UserQuery?) {
        result?.let {
            preferenceHelper.saveUserQuery(it)
            initRegionAdapter()
            initAllAdapter()
            showGpsView(gpsQuery)
        }
    }

    @SuppressLint("MissingPermission")
    private fun findUsersByGPS() {

        // The result arrives in a callback; a null location shows a snackbar and flags the city
        // container with true, the same flag the transformers pass for an empty result.
        model.getUserLocation { lastLocation ->
            if (lastLocation != null) {
                currentUsersGeoPoint = GeoPoint(lastLocation.latitude, lastLocation.longitude)
                val location =
                    userModel.getRegionNameFromLocation(LatLng(lastLocation.latitude, lastLocation.longitude))
                // The `!!` throws if no current user is loaded when the location arrives. Locality
                // and subLocality may each be null when the region lookup finds nothing.
                gpsQuery =
                    model.findUsersByLocalities(
                        userModel.currentUser.value!!,
                        location?.locality,
                        location?.subLocality,
                        getSavedQuery()
                    )
                showGpsView(gpsQuery)

            } else {

                showSnackBarMessage(R.string.unable_to_get_your_location)

                hideContainerWithDelay(true, requireView().findViewById(R.id.emptyContainerCity))
            }
        }

    }

    /**
     * A null query (no GPS search yet, or none possible) flags the city list as empty instead of
     * building an adapter.
     */
    private fun showGpsView(gpsQuery: Query?) {
        if (gpsQuery != null) {
            initLocationAdapter(gpsQuery)
        } else {

            hideContainerWithDelay(true, requireView().findViewById(R.id.emptyContainerCity))
        }
    }

    override fun onStop() {
        super.onStop()
        allAdapter?.stopListening()
    }


    private fun initRegionAdapter() {

        // No current user or a null query from findSimilarUsers leaves the region list empty and
        // sets up no adapter.
        userModel.currentUser.value?.let { model.findSimilarUsers(it) }?.let {

            regionAdapterUtil = PagingUtil<UserPreference>(
                context,
                it,
                createPagingAdapter(),
                requireView().findViewById(R.id.recyclerViewByRegion),
                LinearLayoutManager(
                    context
                ),
                UserPreference::class.java,
                UserDiffCallback(),
                ::regionDataTransformer,
                pageSize = REGION_PAGE_SIZE,
                progressBar = requireView().findViewById(R.id.regionProgressBar),
                userQuery = getSavedQuery()
            )
            regionAdapterUtil?.enablePagingAdapter()

        } ?: hideContainerWithDelay(true, requireView().findViewById(R.id.emptyContainerRegion))


        // Restoring after the new adapter is attached puts the list back at the scroll position
        // saved when the view was destroyed; a null state leaves it at the top.
        requireView().findViewById<RecyclerView>(R.id.recyclerViewByRegion)?.layoutManager?.onRestoreInstanceState(
            regionRecyclerViewState
        )
    }


    // Users sharing the most region points with the current user come first
    private fun regionDataTransformer(list: List<UserPreference>): List<UserPreference> =
        list.filter { it.id != userModel.currentUser.value?.id }
            .also {
                // Runs on every page the PagingUtil passes through, with the emptiness of the list
                // after the current user is removed, before sorting.
                hideContainerWithDelay(
                    it.isEmpty(),
                    requireView().findViewById(R.id.emptyContainerRegion)
                )
            }
            .sortedByDescending {
                // The score sums both directions of overlap. Example: 3 of the current user's
                // region points lie inside the other user's region, and 2 of the other user's
                // points lie inside the current user's region, so the score is 5. Because the
                // selector runs inside comparisons, it can be called more than once per item; each
                // call writes the same value. setRowUi later reads this field to show the match
                // label.
                it.regionMatchScore = findUserPointsInRegion(
                    userModel.currentUser.value,
                    it
                ) + findUserPointsInRegion(
                    it,
                    userModel.currentUser.value
                )
                it.regionMatchScore
            }


    /**
     * Counts, for every point of every region of userToCheck, each of againstUser's locations
     * whose region polygon contains that point. A point inside two of againstUser's regions counts
     * twice. A null user, null locations or null regions contribute 0. The cost grows with points
     * times locations.
     */
    private fun findUserPointsInRegion(
        userToCheck: UserPreference?,
        againstUser: UserPreference?
    ): Int {
        var result: Int = 0
        userToCheck?.locations?.forEach {
            it.region?.forEach { point ->
                againstUser?.locations?.forEach {
                    if (RegionPolygonUtils.containsLocation(point, it.region, false)) {
                        result++
                    }
                }
            }

        }

        return result
    }

    private fun initAllAdapter() {

        // Without a current user no list is set up.
        this.allAdapterUtil = PagingUtil<UserPreference>(
            context,
            model.findAllUsers(userModel.currentUser.value ?: return, getSavedQuery()),
            createPagingAdapter(false),
            requireView().findViewById(R.id.recyclerViewByAll),
            LinearLayoutManager(
                context
            ),
            UserPreference::class.java,
            UserDiffCallback(),
            ::allDataTransformer,
            pageSize = REGION_PAGE_SIZE,
            userQuery = getSavedQuery()
        )

        allAdapterUtil?.enablePagingAdapter()

        // Same restore step as the region list, using the state saved for the all-users list.
        requireView().findViewById<RecyclerView>(R.id.recyclerViewByAll)?.layoutManager?.onRestoreInstanceState(
            allRecyclerViewState
        )

    }

    /**
     * Unlike the other two transformers, it does not sort, score or update an empty container.
     */
    private fun allDataTransformer(list: List<UserPreference>): List<UserPreference> =
        list.filter { it.id != userModel.currentUser.value?.id }

    /**
     * Reached only through showGpsView with a non-null query. The adapter is created with true, so
     * a row clicked here opens the detail screen with hideCurrentRegionShowLocation set.
     */
    private fun initLocationAdapter(cityQuery: Query) {
        this.locationAdapterUtil = PagingUtil<UserPreference>(
            context,
            cityQuery,
            createPagingAdapter(true),
            requireView().findViewById(R.id.recyclerViewByCity),
            LinearLayoutManager(
                context
            ),
            UserPreference::class.java,
            UserDiffCallback(),
            ::locationDataTransformer,
            pageSize = REGION_PAGE_SIZE,
            userQuery = getSavedQuery()
        )

        locationAdapterUtil?.enablePagingAdapter()

        requireView().findViewById<RecyclerView>(R.id.recyclerViewByCity)?.layoutManager?.onRestoreInstanceState(
            locationRecyclerViewState
        )
    }

    // Users with the most regions covering the current GPS point come first
    private fun locationDataTransformer(list: List<UserPreference>): List<UserPreference> =
        list.filter { it.id != userModel.currentUser.value?.id }
            .also {
                hideContainerWithDelay(
                    it.isEmpty(),
                    requireView().findViewById(R.id.emptyContainerCity)
                )
            }
            .sortedByDescending {
                // Counts the user's locations whose region polygon contains the device's GPS
                // point. Example: 3 locations, 2 of them covering the point, gives 2. Null
                // locations give 0.
                it.regionMatchScore = it.locations?.count {
                    RegionPolygonUtils.containsLocation(
                        currentUsersGeoPoint,
                        it.region,
                        false
                    )
                } ?: 0
                it.regionMatchScore
            }

    /**
     * The flag reaches only the click handler; setRowUi is called without it, so rows look the
     * same in all three lists. The region list uses the default false and the location list passes
     * true.
     */
    private fun createPagingAdapter(hideCurrentRegionShowLocation: Boolean = false) =
        object : ParentAdapter<UserPreference>(
            context,
            ArrayList()
        ) {
            @SuppressLint("SetTextI18n")
            override fun setViewHolderUI(item: UserPreference, holder: ParentViewHolder, position: Int) {
                setRowUi(item, holder, position)
            }

            override fun onItemClicked(item: UserPreference, holder: ParentViewHolder) {
                setRowClickEvent(item, holder, hideCurrentRegionShowLocation)
            }

            override fun onWalkingNowClicked(
                item: UserPreference,
                holder: ParentViewHolder
            ) {
                // A row without walkInfo ignores the click, and a detached fragment (null context)
                // shows nothing.
                if (item.walkInfo != null) {

                    context?.let{context->
                        Utils.showWalkInfoDialog(
                            context,
                            item,
                            glideManager
                        )
                    }

                }
            }

            override fun getLayoutId(viewType: Int) = R.layout.user_list_row
        }

    @SuppressLint("SetTextI18n")
    private fun setBadgesAndMedals(view: View, user: UserPreference) {

        // This returns early when the fragment is detached.
        context?:return

        // skipBadges is true, and only the bronze, silver and gold counts are used. Each label is
        // shown only when its count is nonzero, but its text is set either way.
        with(Utils.getBadgesAndMedals(user, context, skipBadges = true)) {
            view.findViewById<MaterialTextView>(R.id.bronzeBadge).run {
                visibility = if (bronze != 0) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
            view.findViewById<MaterialTextView>(R.id.silverBadge).run {
                visibility = if (silver != 0) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
            view.findViewById<MaterialTextView>(R.id.goldBadge).run {
                visibility = if (gold != 0) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }

            view.findViewById<MaterialTextView>(R.id.bronzeBadge).text =
                bronze.toString()
            view.findViewById<MaterialTextView>(R.id.silverBadge).text =
                silver.toString()
            view.findViewById<MaterialTextView>(R.id.goldBadge).text =
                gold.toString()
        }

    }

    fun setRowUi(
        item: UserPreference,
        holder: ParentViewHolder,
        position: Int,
        hideCurrentRegionShowLocation: Boolean = false
    ) {
        // The cast holds only when the container is the view the RecyclerView lays out directly.
        // Both branches below reset height, width and both margins because a recycled holder can
        // carry the collapsed values from an earlier bind.
        itemParams =
            holder.containerView.findViewById<ConstraintLayout>(R.id.container).layoutParams as RecyclerView.LayoutParams
        // The current user's own row is collapsed
        if (item.id == userModel.currentUser.value?.id) {
            holder.containerView.findViewById<ConstraintLayout>(R.id.container).visibility =
                View.GONE
            itemParams?.height = 0
            itemParams?.width = 0
            itemParams?.topMargin = 0
            itemParams?.bottomMargin = 0
            holder.containerView.findViewById<ConstraintLayout>(R.id.container)
                .layoutParams = itemParams


        } else {
            holder.containerView.findViewById<ConstraintLayout>(R.id.container).visibility =
                View.VISIBLE
            itemParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT
            itemParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
            itemParams?.topMargin = defaultMargin
            itemParams?.bottomMargin = defaultMargin
            holder.containerView.findViewById<ConstraintLayout>(R.id.container)
                .layoutParams = itemParams

        }

        holder.containerView.findViewById<MaterialTextView>(R.id.name)?.text = item.name
        // The description is parsed as HTML in legacy mode; a null description clears the text.
        holder.containerView.findViewById<MaterialTextView>(R.id.description)?.text =
            item.description?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY) }


        holder.containerView.findViewById<ShapeableImageView>(R.id.image)?.apply {

            // The ObjectKey built from imageVersion becomes part of Glide's cache key, so a new
            // version reloads the same image URL instead of showing the cached copy.
            glideManager
                .load(item.image)
                .signature(ObjectKey(item.imageVersion))
                .into(this)

        }
        // Both null paths clear the text, so a recycled row never keeps another user's last-online
        // label.
        if (item.lastOnline != null) {
            Utils.showTodayOrYesterdayFromEpoch(item.lastOnline!!, context)?.let {
                holder.containerView.findViewById<MaterialTextView>(R.id.lastOnline)?.text =
                    getString(R.string.last_online) + " " + it
            } ?: run {
                holder.containerView.findViewById<MaterialTextView>(R.id.lastOnline)?.text = null
            }
        } else {
            holder.containerView.findViewById<MaterialTextView>(R.id.lastOnline)?.text = null

        }

        setBadgesAndMedals(holder.containerView, item)
        // A region created today or yesterday marks the row as new.
        val isNew: Boolean =
            Utils.isToday(item.regionCreationTime) || Utils.isYesterday(item.regionCreationTime)
        holder.containerView.findViewById<MaterialTextView>(R.id.isAdmin).visibility =
            if (item.isAdmin == true) View.VISIBLE else View.GONE
        holder.containerView.findViewById<MaterialTextView>(R.id.isPep).visibility =
            if (item.isPep == true) View.VISIBLE else View.GONE

        holder.containerView.findViewById<MaterialTextView>(R.id.isNanny).visibility =
            if (item.isNanny == true) View.VISIBLE else View.GONE
        holder.containerView.findViewById<MaterialTextView>(R.id.isDoula).visibility =
            if (item.isDoula == true) View.VISIBLE else View.GONE
        holder.containerView.findViewById<MaterialTextView>(R.id.isMidwife).visibility =
            if (item.isMidwife == true) View.VISIBLE else View.GONE
        holder.containerView.findViewById<MaterialTextView>(R.id.isNew).visibility =
            if (isNew) View.VISIBLE else View.GONE



        // Uses the same one-hour window as the walking button; see isWalkingActive below.
        val isWalkingActive = isWalkingActive(item.walkStartTime)

        holder.containerView.findViewById<AppCompatImageView>(R.id.walkingNow).visibility =
            if (isWalkingActive) View.VISIBLE else View.GONE


        holder.containerView.findViewById<MaterialTextView>(R.id.walkingInfo).visibility =
            if (isWalkingActive && item.walkInfo != null) View.VISIBLE else View.GONE


        // Items with no score or a score of 0 hide the match label.
        holder.containerView.findViewById<MaterialTextView>(R.id.regionMatch).visibility =
            if (item.regionMatchScore != null && item.regionMatchScore != 0) View.VISIBLE else View.GONE


    }

    /**
     * The selected user and flag are written to the shared detail model before navigating, so the
     * detail screen can read them. The chat selection is a one-entry map keyed by user id.
     */
    private fun setRowClickEvent(
        user: UserPreference,
        holder: ParentViewHolder,
        hideCurrentRegionShowLocation: Boolean = false
    ) {
        userDetailModel.selectedUserPreference.value = user
        userDetailModel.hideCurrentRegionShowLocation = hideCurrentRegionShowLocation
        chatViewModel.selectChatUser(mapOf(user.id to user))
        val bundle = bundleOf("title" to user.name)
        chatViewModel.userClickedOnUserProfile()

        onNavigating(
            R.id.action_homeListFragment_to_userDetailFragment,
            bundle
        )
    }

    /**
     * Scroll states are read before the paging utilities are unregistered, so the next init call
     * for each list can restore them.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        allRecyclerViewState =
            requireView().findViewById<RecyclerView>(R.id.recyclerViewByAll)?.layoutManager?.onSaveInstanceState()
        locationRecyclerViewState =
            requireView().findViewById<RecyclerView>(R.id.recyclerViewByCity)?.layoutManager?.onSaveInstanceState()
        regionRecyclerViewState =
            requireView().findViewById<RecyclerView>(R.id.recyclerViewByRegion)?.layoutManager?.onSaveInstanceState()

        allAdapterUtil?.unregister()
        regionAdapterUtil?.unregister()
        locationAdapterUtil?.unregister()
    }

    override fun setListeners() {
        listenToBadgeScoreChanged(userModel)
        // Observed with the view's lifecycle owner, so the observer is dropped with the view and
        // registered again by the next setListeners call.
        userModel.state.observe(viewLifecycleOwner, object : Observer<UserViewModel.State> {
            override fun onChanged(state: UserViewModel.State?) {
                // Only a loaded user with a completed profile gets the walking button and the
                // toolbar. Otherwise the create-profile layout is shown, the toolbar is hidden and
                // the authentication message is shown.
                if (state?.user != null && state.user?.profileCompleted == true) {
                    setWalkingStartButtonVisibility(true)
                    setWalkTimeButtonState(state.user)
                    requireView().findViewById<View>(R.id.create_new_profile_layout).visibility =
                        View.GONE
                    hideToolbar(false)
                } else {
                    setWalkTimeButtonState(null)
                    setWalkingStartButtonVisibility(false)
                    requireView().findViewById<View>(R.id.create_new_profile_layout).visibility =
                        View.VISIBLE

                    showSnackBarMessage(getString(R.string.authentication_success))
                    hideToolbar(true)
                }

            }
        })
        requireView().findViewById<MaterialButton>(R.id.new_profile)
            .setOnClickListener { onNavigating(R.id.createUserPreferenceFragment) }
        // The indices 0, 1 and 2 must match both the cases in toggle and the child order of the
        // ViewFlipper.
        requireView().findViewById<AppCompatButton>(R.id.byRegion)
            .setOnClickListener { toggle(0) }
        requireView().findViewById<AppCompatButton>(R.id.byAll)
            .setOnClickListener { toggle(1) }
        requireView().findViewById<AppCompatButton>(R.id.byLocation)
            .setOnClickListener { toggle(2) }


        // When a walk is active, a tap ends it by clearing walkStartTime on the shared user and
        // submitting. Otherwise it opens the dialog that starts one.
        walkingStart?.setOnClickListener {
            if (isWalkingActive()) {
                userModel.currentUser.value?.walkStartTime = null
                userModel.submitEditedPreference(null)

                setWalkTimeButtonState(userModel.currentUser.value)
            } else {
                showIamWalkingNowDialog()
            }
        }

    }

    private fun setWalkTimeButtonState(user: UserPreference?) {

        setWalkingActive(isWalkingActive(user?.walkStartTime))
    }

    /**
     * The limit is inclusive: a walk that Utils.howFarHoursInThePast reports as exactly 1 hour old
     * still counts as active.
     */
    private fun isWalkingActive(walkTime:String?):Boolean=walkTime != null && Utils.howFarHoursInThePast(walkTime) <= ONE_HOUR

    private fun showIamWalkingNowDialog() {

        context?.let {
            Utils.showWalkNowDialog(
                it,
                userModel.currentUser.value?.walkInfo
            ) { message ->
                userModel.currentUser.value?.walkStartTime = Utils.generateTimestamp()
                userModel.currentUser.value?.walkInfo = message
                userModel.submitEditedPreference(null, ::onWalkNowCreated)
                setWalkTimeButtonState(userModel.currentUser.value)
            }
        }

    }

    /**
     * Returns hours elapsed since the saved walk timestamp minus two. Example: a walk saved 3
     * hours ago gives 1, and one saved 1 hour ago gives -1.
     */
    private fun howManyHoursLeftToIncreaseTheResultAgain(): Int {
        val startedWalking = preferenceHelper.getStringOrEmpty(PREFERENCE_WALK_NOW_INFO_KEY)

        val diff = Utils.howFarHoursInThePast(startedWalking, HOW_OFTEN_CAN_RECEIVE_POINTS_WALKING_NOW_TWO_HOURS)
        return diff - HOW_OFTEN_CAN_RECEIVE_POINTS_WALKING_NOW_TWO_HOURS
    }

    /**
     * The timestamp is saved on every successful walk, even when no score is awarded, so the
     * two-hour window restarts from the latest walk. Example: an award at hour 0, then a walk at
     * hour 1 gives -1 and no award, and the window now runs from hour 1.
     */
    fun onWalkNowCreated(result: Boolean) {
        if (result) {
            if (isIncreaseWalkNowResultEnabled()) {
                userModel.incrementWalkNowScoreForUser()

            }
            preferenceHelper.saveString(PREFERENCE_WALK_NOW_INFO_KEY, Utils.generateTimestamp())

        }
    }

    /**
     * A score is awarded only when at least two hours have passed since the last saved walk, per
     * howFarHoursInThePast.
     */
    private fun isIncreaseWalkNowResultEnabled(): Boolean {
        return howManyHoursLeftToIncreaseTheResultAgain() >= ZERO_HOURS
    }

    /**
     * Exactly one of the three buttons ends up selected for indices 0 to 2. An index outside that
     * range leaves the buttons unchanged but is still passed to the ViewFlipper. The permission
     * check runs only when the location tab is selected.
     */
    private fun toggle(index: Int) {
        tabPosition = index
        when (index) {
            0 -> {
                requireView().findViewById<AppCompatButton>(R.id.byAll).isSelected = false
                requireView().findViewById<AppCompatButton>(R.id.byRegion).isSelected = true
                requireView().findViewById<AppCompatButton>(R.id.byLocation).isSelected = false
            }

            1 -> {
                requireView().findViewById<AppCompatButton>(R.id.byAll).isSelected = true
                requireView().findViewById<AppCompatButton>(R.id.byRegion).isSelected = false
                requireView().findViewById<AppCompatButton>(R.id.byLocation).isSelected = false
            }

            2 -> {
                requireView().findViewById<AppCompatButton>(R.id.byAll).isSelected = false
                requireView().findViewById<AppCompatButton>(R.id.byRegion).isSelected = false
                requireView().findViewById<AppCompatButton>(R.id.byLocation).isSelected = true

            }
        }

        requireView().findViewById<ViewFlipper>(R.id.switcher).displayedChild = index

        checkIfLocationPermissionAvailable(requireView().findViewById<AppCompatButton>(R.id.byLocation).isSelected)
    }

    private fun checkIfLocationPermissionAvailable(check: Boolean) {
        // The button's tag is set to true once permission is granted and the GPS search starts, so
        // later taps skip the check. Because the tag lives on the view, a recreated view asks
        // again.
        if (check && requireView().findViewById<AppCompatButton>(R.id.byLocation).tag != true) {
            checkLocationPermission(object : OnLocationPermissionGranted {
                override fun onGranted() {
                    requireView().findViewById<AppCompatButton>(R.id.byLocation).tag = true
                    findUsersByGPS()
                }

            }, R.string.location_permission, R.string.location_permission_for_filter_text)

        }
    }

    /**
     * The region tab starts selected, matching the default tab. The empty-state text of the region
     * and city containers is set here because both containers share the emptyText view id.
     */
    override fun initItems() {
        super.initItems()
        defaultMargin = resources.getDimensionPixelSize(R.dimen.default_margin)


        requireView().findViewById<AppCompatButton>(R.id.byRegion).isSelected = true

        requireView().findViewById<RecyclerView>(R.id.recyclerViewByAll).layoutManager =
            LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewByAll).itemAnimator =
            DefaultItemAnimator()

        requireView().findViewById<View>(R.id.emptyContainerRegion)
            .findViewById<MaterialTextView>(R.id.emptyText).text =
            getString(R.string.no_moms_in_your_region)
        requireView().findViewById<View>(R.id.emptyContainerCity)
            .findViewById<MaterialTextView>(R.id.emptyText).text =
            getString(R.string.no_moms_in_your_location)

    }

    /**
     * The all and region lists are rebuilt on every resume, but the location list is left alone;
     * it is rebuilt only through the GPS and filter paths.
     */
    override fun onResume() {
        super.onResume()
        initAllAdapter()
        initRegionAdapter()
    }

    override fun getTitleText(): String = getString(R.string.mothers_like_you)

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putInt(TAB_POSITION, tabPosition)
    }

    /**
     * tabPosition outlives the view while the fragment instance is kept, for example on the back
     * stack. The bundle covers a recreated fragment. Example: the location tab saved as 2 calls
     * toggle(2), which may start the permission check again.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (tabPosition != -1) {
            toggle(tabPosition)
        } else
            savedInstanceState?.getInt(TAB_POSITION, -1)?.let {
                if (it != -1) {
                    toggle(it)
                }
            }
    }

    override fun getLayoutId() = R.layout.fragment_home_list

    companion object {
        /**
         * Bundle key for the selected tab index.
         */
        const val TAB_POSITION = "TAB_POSITION"
        /**
         * Preference key for the timestamp of the last successful walk-now submit.
         */
        const val PREFERENCE_WALK_NOW_INFO_KEY = "PREFERENCE_WALK_NOW_INFO_KEY"
        const val HOW_OFTEN_CAN_RECEIVE_POINTS_WALKING_NOW_TWO_HOURS = 2
        const val ZERO_HOURS = 0
        const val ONE_HOUR = 1
    }
}
