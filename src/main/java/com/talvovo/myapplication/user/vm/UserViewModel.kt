/*
 * Drives a user's profile flow (text details, drawn regions, profile photo and login lookup) by
 * holding the current user and a screen state in live data backed by the saved-state handle.
 * Submissions go through the repository, and each result is folded back by onUserObject, which
 * copies the returned user into the state and optionally starts navigation. A login snapshot
 * listener keeps replacing the current user as the remote document changes and compares score
 * fields to flag newly earned medals. Drawn polygons in pointList are geocoded and stored as
 * regions, and convexHull turns raw taps into a polygon outline.
 */
package com.talvovo.myapplication.user.vm

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.location.Address
import android.location.Geocoder
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.IdRes
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseException
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.GeoPoint
import com.google.firebase.firestore.QuerySnapshot
import com.talvovo.myapplication.models.UserPreference
import com.talvovo.myapplication.parents.ParentViewModel
import com.talvovo.myapplication.user.repository.UserRepository
import com.talvovo.myapplication.utils.Utils
import id.zelory.compressor.Compressor
import id.zelory.compressor.constraint.default
import id.zelory.compressor.loadBitmap
import java.io.File
import java.io.IOException
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import timber.log.Timber

class UserViewModel(
    private val handle: SavedStateHandle,
    private val repository: UserRepository,
    private val contentResolver: ContentResolver,
    private val geocoder: Geocoder,
    private val locationProvider: FusedLocationProviderClient,
    private val firebaseAnalytics: FirebaseAnalytics

) : ParentViewModel() {

    companion object {
        const val STATE = "STATE"
        const val CURRENT_USER = "CURRENT_USER"
        const val DEFAULT_LATITUDE = 56.950598
        const val DEFAULT_LONGITUDE = 24.113657
    }

    /**
     * Both live data fields come from the saved-state handle under fixed keys, so their values are
     * restored after process recreation; saveState writes the latest values back under the same
     * keys.
     */
    var state: MutableLiveData<State> = handle.getLiveData(STATE)
    /**
     * Starts as an empty UserPreference, and most methods below dereference it with !!, so it is
     * expected to be non-null whenever they run.
     */
    var currentUser: MutableLiveData<UserPreference?> = handle.getLiveData(CURRENT_USER, UserPreference())

    /**
     * Each inner list is one drawn polygon; submitRegion turns every inner list into one Region,
     * in order. It is not kept in the handle, so it does not survive recreation.
     */
    var pointList: MutableList<MutableList<LatLng>> = mutableListOf()
    /**
     * Set to true by onNewBadgeReceived; nothing in this class sets it back to false.
     */
    val badgeLiveData = MutableLiveData(false)

    init {
        // A restored state is kept; only a fresh start gets an empty State. postValue is
        // asynchronous, so state.value stays null until the main thread delivers it.
        if (state.value == null) {
            state.postValue(State(null, null, null, null))
        }
    }

    override fun saveState() {
        super.saveState()
        handle[CURRENT_USER] = currentUser.value
        handle[STATE] = state.value
    }

    /**
     * An empty id means the user has never been stored, so a new document is created; otherwise
     * the existing one is overwritten.
     */
    private fun submitPreference(@IdRes navigateTo: Int) {
        onProcessing(true)
        if (currentUser.value!!.id.isNotEmpty()) {
            submitEditedPreference(navigateTo)
        } else {
            submitNewPreference(navigateTo)
        }
    }

    fun updateUserToken(token: String?) {
        // Only stored users get the token saved, and the null target means the update never
        // navigates.
        if (currentUser.value!!.id.isNotEmpty()) {
            currentUser.value!!.token = token
            submitEditedPreference(null)
        }
    }

    /**
     * Find registered user by login id, then submit it to view model
     */
    fun checkUserSnapshotAfterLogin(
        @IdRes navigateTo: Int?
    ) {
        // Navigation happens only for the first snapshot received
        var navigationRes = navigateTo
        onProcessing(true)

        // The listener stays registered, so every later change to the matching document runs
        // onEvent again and replaces the current user.
        repository.findUserByIdAsync(currentUser.value!!)
            .addSnapshotListener(object : EventListener<QuerySnapshot> {
                override fun onEvent(
                    snapshot: QuerySnapshot?,
                    error: FirebaseFirestoreException?
                ) {
                    onProcessing(false)
                    // An error is reported and the event is skipped; navigation waits for a later
                    // event.
                    if (error != null) {
                        onError(error)
                        return
                    }
                    // Only the last document in the snapshot is used; with an empty result
                    // userObject is null and the current user is kept.
                    val userObject = snapshot?.lastOrNull()?.toObject(UserPreference::class.java)
                    if (userObject != null) {
                        // Compared before assignment, because the old value is still
                        // currentUser.value at this point.
                        checkIfBadgeScoreChanged(userObject, currentUser.value)
                        currentUser.value = userObject
                    }
                    // Navigation runs for the first event without an error, even when no user was
                    // found, and is then disabled by clearing navigationRes.
                    navigationRes?.let {
                        onUserObject(userObject, it)
                        navigationRes = null
                    }
                }
            })
    }

    private fun checkIfBadgeScoreChanged(newValue: UserPreference, oldValue: UserPreference?) {
        // Only users who already finished their profile are checked. The else-if chain calls the
        // medal check at most once, for the first of the four scores that increased.
        if (oldValue != null && oldValue.profileCompleted) {
            if (oldValue.walksTogether < newValue.walksTogether) {
                sendEventIfMedalsChanged(oldValue, newValue)
            } else if (oldValue.walkingNowScore < newValue.walkingNowScore) {
                sendEventIfMedalsChanged(oldValue, newValue)
            } else if (oldValue.postScore < newValue.postScore) {
                sendEventIfMedalsChanged(oldValue, newValue)
            } else if (oldValue.commentScore < newValue.commentScore) {
                sendEventIfMedalsChanged(oldValue, newValue)
            }
        }
    }

    private fun sendEventIfMedalsChanged(oldValue: UserPreference, newValue: UserPreference) {
        val oldBadgeMedal = Utils.getBadgesAndMedals(oldValue, null, true)
        val newBadgeMedal = Utils.getBadgesAndMedals(newValue, null, true)
        // Any rise in gold, silver or bronze counts fires the badge event. For example, old counts
        // 1/0/2 and new counts 1/1/2 fire it through silver.
        if (newBadgeMedal.gold > oldBadgeMedal.gold ||
            newBadgeMedal.silver > oldBadgeMedal.silver ||
            newBadgeMedal.bronze > oldBadgeMedal.bronze
        ) {
            onNewBadgeReceived()
        }
    }

    private fun onNewBadgeReceived() {
        badgeLiveData.postValue(true)
    }

    private fun submitNewPreference(@IdRes navigateTo: Int) {
        viewModelScope.launch {
            try {
                // The saved document is read back so the current user gets the values as stored
                // remotely, including its new id, which makes later submitPreference calls take
                // the edit path.
                val newUserSavedDocument = repository.submitUserPreferenceAsync(currentUser.value!!).await()
                val userObject = newUserSavedDocument.get().await().toObject(UserPreference::class.java)
                if (userObject != null) {
                    currentUser.value = userObject
                }
                // Called even when the read returns no object, so processing still ends and
                // navigation still runs. Only Firestore exceptions are caught here.
                onUserObject(userObject, navigateTo)
            } catch (e: FirebaseFirestoreException) {
                onError(e)
            }
        }
    }

    fun submitEditedPreference(
        @IdRes navigateTo: Int?,
        resultCallback: ((Boolean) -> Unit)? = null
    ) {
        // The repository result is fetched again with get(), and the listener works on that read's
        // snapshot.
        repository.submitEditedUserPreferenceAsync(currentUser.value!!)
            .get()
            .addOnCompleteListener(object : OnCompleteListener<DocumentSnapshot> {
                // On failure processing ends and the error is reported. The user, state and
                // navigation stay unchanged.
                override fun onComplete(task: Task<DocumentSnapshot>) {
                    if (!task.isSuccessful) {
                        Timber.e(task.exception, "submitEditedPreference failed")
                        onProcessing(false)
                        task.exception?.let { onError(it) }
                        resultCallback?.invoke(false)
                        return
                    }
                    // The callback reports success before the current user is replaced. The
                    // analytics event is logged on every successful edit, including token updates.
                    resultCallback?.invoke(true)
                    firebaseAnalytics.logEvent("NEW_WALK_NOW_SUBMITTED", null)
                    val userObject = task.result?.toObject(UserPreference::class.java)
                    if (userObject != null) {
                        currentUser.value = userObject
                    }
                    onUserObject(userObject, navigateTo)
                }
            })
    }

    fun initMapWithLastLocation(googleMap: GoogleMap) {
        viewModelScope.launch {
            var latitude = DEFAULT_LATITUDE
            var longitude = DEFAULT_LONGITUDE
            // lastLocation can be null when the device has no cached fix, in which case the
            // default coordinates above are used.
            val lastLocation = locationProvider.lastLocation.await()
            if (lastLocation != null) {
                latitude = lastLocation.latitude
                longitude = lastLocation.longitude
            }
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(latitude, longitude)))
            // The move positions the camera first, then the zoom to level 15 is animated around
            // that centre.
            googleMap.animateCamera(CameraUpdateFactory.zoomTo(15f))
        }
    }

    /**
     * On new user object returned by a remote server this method broadcasts this object
     * and with command to navigate depending on user state.
     * A new user (not registered)
     * Or registered user
     * The second argument is optional and has default value of null, to prevent navigation
     * or extend.
     *
     * @param userObject Parcelable user object
     * @param navigateTo is a fragment id. Can be null if navigation isn't required.
     */
    private fun onUserObject(
        userObject: UserPreference?,
        @IdRes navigateTo: Int? = null
    ) {
        // The state always gets the returned user, null included, while currentUser is only
        // replaced by callers when the object is non-null.
        onProcessing(false)
        state.postValue(state.value?.copy(user = userObject))
        navigateTo?.let {
            startNewFragmentNavigation(it)
        }
    }

    /**
     * Submit the entered user data. Initiate the navigation command.
     */
    fun submitText(@IdRes navigateTo: Int) {
        firebaseAnalytics.logEvent("USER_COMPLETED_TEXT_REGISTRATION", null)
        submitPreference(navigateTo)
    }

    /**
     * Submit user preferred region to view model and start network submission.
     * Start navigation command.
     */
    fun submitRegion(@IdRes navigateTo: Int, newUser: Boolean) {
        // The sets remove duplicate codes and names across all points of all polygons, so their
        // list order is not defined.
        val regionList: MutableList<UserPreference.Region> = mutableListOf()
        val countryCodes: HashSet<String> = hashSetOf()
        val postalCodes: HashSet<String> = hashSetOf()
        val localities: HashSet<String> = hashSetOf()
        val subLocalities: HashSet<String> = hashSetOf()
        pointList.forEach { polygonPoints ->
            val region = UserPreference.Region(mutableListOf())
            polygonPoints.forEach { point ->
                region.region?.add(GeoPoint(point.latitude, point.longitude))
                // Geocoding runs once per point, synchronously on the calling thread, so a polygon
                // of 20 points makes 20 lookups.
                val location = getRegionNameFromLocation(point)
                location?.countryCode?.let {
                    countryCodes.add(it)
                }
                location?.postalCode?.let {
                    postalCodes.add(it)
                }
                location?.locality?.let {
                    localities.add(it)
                }
                location?.subLocality?.let {
                    subLocalities.add(it)
                }
            }
            regionList.add(region)
        }
        // The user object is changed in place, without posting a new live data value;
        // submitPreference then sends it.
        currentUser.value!!.locations = regionList
        currentUser.value!!.locationCountriesCodes = countryCodes.toList()
        currentUser.value!!.locationPostalCodes = postalCodes.toList()

        currentUser.value!!.locationLocalities = localities.toList()
        currentUser.value!!.locationSubLocalities = subLocalities.toList()
        currentUser.value!!.profileCompleted = true

        if (newUser) {
            // Only a first-time region submission gets a creation timestamp, so editing regions
            // keeps the original one.
            currentUser.value!!.regionCreationTime = Utils.generateTimestamp()
        }

        firebaseAnalytics.logEvent("USER_COMPLETED_REGISTRATION", null)
        submitPreference(navigateTo)
    }

    fun getRegionNameFromLocation(latLng: LatLng): Address? {
        return try {
            // At most one address is requested, and any exception, such as a geocoder I/O failure,
            // is turned into null.
            val addressList = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1)
            if (addressList != null && addressList.size > 0) {
                addressList[0]
            } else null
        } catch (e: Exception) {
            null
        }
    }

    fun getSubLocalityNameByLocation(latLng: LatLng): String? = getRegionNameFromLocation(latLng)?.subLocality

    /**
     * Update local image saved on a phone state and transmit update to live data.
     */
    fun setLocalImage(path: File) {
        // The whole image is decoded to a bitmap on the calling thread.
        val bitmap = loadBitmap(path)
        state.postValue(state.value?.copy(localImage = path, localBitmap = bitmap))
    }

    /**
     * If the state has a local image, compress and upload it, then initiate the navigation command.
     * Otherwise nothing happens.
     */
    fun uploadImage(
        context: Context?,
        userPref: UserPreference?,
        @IdRes navigateTo: Int
    ) {
        val filePath = state.value?.localImage
        // When the state has no local image, or the user or context is null, the method returns
        // without processing or navigation.
        if (filePath != null && userPref != null && context != null) {
            onProcessing(true)
            viewModelScope.launch {
                try {
                    val compressedImageFile = Compressor.compress(context, filePath) {
                        // Downscaled to width 640 and re-encoded as WEBP at quality 50 before
                        // upload.
                        default(width = 640, format = Bitmap.CompressFormat.WEBP, quality = 50)
                    }
                    val result = repository.uploadImage(compressedImageFile, userPref).await()
                    onProcessing(false)
                    // The state stores the uploaded file's storage path from the metadata, and the
                    // user is marked with processing flag 1 before navigation.
                    state.postValue(state.value?.copy(downloadUri = result.metadata?.path))
                    currentUser.value!!.imageUploadProcessing = 1
                    startNewFragmentNavigation(navigateTo)
                } catch (e: Exception) {
                    currentUser.value!!.imageUploadProcessing = 0
                    // Firebase and I/O failures are reported; any other exception is rethrown
                    // inside the coroutine.
                    when (e) {
                        is FirebaseException, is IOException -> onError(e)
                        else -> throw e
                    }
                }
            }
        }
    }

    fun incrementWalkNowScoreForUser() {
        repository.incrementWalkNowScoreForUser(currentUser.value!!)
    }

    /**
     * Method returns hull path for a given list of points.
     *
     * @param originalList List<LatLng> - points to create a polygon
     */
    fun convexHull(originalList: List<LatLng>): List<LatLng> {

        // Lists of up to three points are returned as given, without sorting or reordering.
        if (originalList.isEmpty()) {
            return mutableListOf()
        }
        if (originalList.size <= 3) {
            return originalList
        }
        // Sorting by latitude, then longitude, lets the monotone chain below treat latitude as x
        // and longitude as y.
        val points = originalList.sortedWith { a, b ->
            if (a.latitude != b.latitude) a.latitude.compareTo(b.latitude) else a.longitude.compareTo(b.longitude)
        }.toMutableList()

        // build lower hull
        val hull: MutableList<LatLng> = mutableListOf()

        for (point in points) {
            // A point is dropped unless the last two hull points and the new point turn
            // counter-clockwise; because ccw is strict, collinear points are dropped too.
            while (hull.size >= 2 && !ccw(hull[hull.size - 2], hull[hull.size - 1], point)) {
                hull.removeAt(hull.size - 1)
            }
            hull.add(point)
        }

        // build upper hull on top of the lower one
        val t = hull.size + 1
        // Walks back from the second-to-last point, because the last sorted point already ends the
        // lower hull.
        for (i in points.size - 2 downTo 0) {
            val point = points[i]

            while (hull.size >= t && !ccw(
                    hull[hull.size - 2],
                    hull[hull.size - 1], point
                )
            ) {
                hull.removeAt(hull.size - 1)
            }
            hull.add(point)
        }

        // The last added point is the first sorted point again, so it is dropped. For
        // (0,0),(0,1),(1,0),(1,1) the result is (0,0),(1,0),(1,1),(0,1).
        hull.removeAt(hull.size - 1)
        return hull
    }

    private fun ccw(a: LatLng, b: LatLng, c: LatLng): Boolean {
        // Positive cross product of a→b and a→c in the latitude-longitude plane. For a=(0,0),
        // b=(1,0), c=(1,1): 1*1 > 0*1, so true.
        return (b.latitude - a.latitude) * (c.longitude - a.longitude) > (b.longitude - a.longitude) * (c.latitude - a.latitude)
    }

    /**
     * Return live data object that broadcasts state changes.
     */
    fun getVmState(): MutableLiveData<State> {
        // Returns the same instance as state, so posting to either is seen by observers of both.
        return state
    }

    /**
     * The screen state: the last user returned from the server, the uploaded image's path, and the
     * local image file with its decoded bitmap.
     */
    data class State(
        var user: UserPreference?,
        var downloadUri: String? = null,
        var localImage: File? = null,
        var localBitmap: Bitmap? = null
    ) : Parcelable {

        // Only the user is restored from a parcel
        constructor(parcel: Parcel) : this(parcel.readParcelable<UserPreference>(UserPreference::class.java.classLoader))

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // Only the user is written, so after restoration the image fields and download path
            // are null.
            parcel.writeParcelable(user, flags)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<State> {
            override fun createFromParcel(parcel: Parcel): State {
                return State(parcel)
            }

            override fun newArray(size: Int): Array<State?> {
                return arrayOfNulls(size)
            }
        }
    }
}
