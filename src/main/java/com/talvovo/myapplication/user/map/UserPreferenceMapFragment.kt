/*
 * Lets the user outline one or more regions on a Google Map: while drawing is on, each time the
 * camera stops, its center is appended to the last point list in the shared model's pointList.
 * drawLines then redraws every list as a polygon, stores back what it drew, and updates the
 * buttons. The map arrives asynchronously, so mMap is usable only after onMapReady, which also
 * sets zoom limits, asks for location permission and loads saved regions. Subclasses change only
 * what submitRegion passes to the model.
 */
package com.talvovo.myapplication.user.map

import android.view.View
import android.widget.TextView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.talvovo.myapplication.R
import com.talvovo.myapplication.parents.ParentFragment
import com.talvovo.myapplication.user.vm.UserViewModel
import kotlinx.android.synthetic.main.fragment_user_preference_map.*

import org.koin.androidx.viewmodel.ext.android.stateSharedViewModel

open class UserPreferenceMapFragment : ParentFragment<UserViewModel>(), OnMapReadyCallback,
    GoogleMap.OnCameraMoveListener,
    GoogleMap.OnCameraIdleListener {

    /**
     * Marks a region that has only one point, since a polygon needs more; it is removed on each
     * redraw.
     */
    var circle: Circle? = null
    private lateinit var mMap: GoogleMap
    var lines = mutableListOf<Polygon>()
    /**
     * Camera target used before any location is available.
     */
    val defaultLatLng = LatLng(56.949661, 24.105720)
    /**
     * Shared view model; its pointList holds all regions, and the last list is the one being
     * extended.
     */
    override val model: UserViewModel by stateSharedViewModel()

    override fun setListeners() {
        draw.setOnClickListener {
            // Drawing state is read from the button text, while drawNewLocation checks for a
            // draw_controller alpha of 1f; starting adds the current center at once.
            if (draw.text == resources.getString(R.string.start_drawing)) {
                draw.text = resources.getString(R.string.pause_drawing)
                draw_controller.alpha = 1f
                drawNewLocation()
            } else {
                draw.text = resources.getString(R.string.start_drawing)
                draw_controller.alpha = 0.2f
            }
        }
        undo.setOnClickListener {
            undoLocation()
            drawLines(true)
        }
        add_additional.setOnClickListener {
            // Starts an empty region that receives the next points.
            model.pointList.add(mutableListOf())
            drawLines(true)
        }
        submit.setOnClickListener {
            submitRegion()
        }
    }

    /**
     * The destination and the true flag go to the model; subclasses override this to submit
     * differently.
     */
    open fun submitRegion() {
        model.submitRegion(R.id.action_userPreferenceMapFragment_to_userPreferenceCompletedFragment,true)
    }

    override fun getProgressButton(): TextView? = submit

    private fun undoLocation() {
        // Removes the last point of the last region. An empty list is dropped only if another
        // remains, so pointList keeps at least one list.
        if (model.pointList.size > 0) {
            val lastItem = lastList

            lastItem.removeLastOrNull()
            if (lastItem.isEmpty() && model.pointList.size > 1) {
                model.pointList.remove(lastItem)
            }
        }
    }


    /**
     * Panning and then stopping is how points are placed while drawing is on.
     */
    override fun onCameraIdle() {
        drawNewLocation()
    }

    override fun onCameraMove() {

    }

    private fun drawNewLocation() {
        if (draw_controller != null && draw_controller.alpha == 1f) {
            val position = mMap.cameraPosition.target
            // Asks the model for a name for this location; no result is read here.
            model.getRegionNameFromLocation(position)
            // lastList indexes the last element, so an empty pointList would throw.
            if (model.pointList.isEmpty()) {
                model.pointList.add(mutableListOf())
            }
            lastList.add(position)

            drawLines(true)
        }
    }

    private val lastList: MutableList<LatLng>
        get() = model.pointList[model.pointList.size - 1]


    private val firstList: MutableList<LatLng>
        get() = model.pointList[0]


    // Redraws every region; with hull set, each point list is replaced by its convex hull
    private fun drawLines(hull: Boolean) {
        enableDisableButtons()
        if (model.pointList.isEmpty()) {
            return
        }
        val latLngList = lastList

        for (polygon in lines) {
            polygon.remove()
        }
        circle?.remove()
        // Only the last region gets a circle: after add_additional and one new point, that single
        // point shows as a 30 m circle.
        if (latLngList.size == 1) {
            drawCircle(latLngList)

        }

        val finalList = mutableListOf<MutableList<LatLng>>()
        for (item: MutableList<LatLng> in model.pointList) {
            val regionPoints = if (hull) {
                model.convexHull(item)
            } else {
                item
            }
            // An empty list ends the redraw before pointList is rewritten, leaving the stored
            // lists as they were.
            if (regionPoints.isEmpty()) {
                return
            }
            finalList.add(regionPoints.toMutableList())
            lines.add(mMap.addPolygon(
                PolygonOptions()
                    .strokeColor(resources.getColor(R.color.colorSecondary))
                    .fillColor(resources.getColor(R.color.polygonFill))
                    .addAll(regionPoints)
            ))
        }

        // Replaces each stored list with what was drawn, so later points extend that outline.
        model.pointList.clear()
        model.pointList.addAll(finalList)


    }

    private fun drawCircle(latLngList: MutableList<LatLng>) {
        circle = mMap.addCircle(
            CircleOptions().radius(30.0)
                .strokeColor(resources.getColor(R.color.colorSecondary))
                .fillColor(resources.getColor(R.color.polygonFill))
                .center(latLngList[0])
        )
    }

    private fun enableDisableButtons() {
        // Three points are the minimum for a polygon: submit turns on once the first region has
        // three, and add_additional appears once the last region has three. Callers keep pointList
        // non-empty, because both getters index it.
        val lastRegionComplete = lastList.size > 2
        submit.isEnabled = firstList.size > 2
        undo.isEnabled = firstList.size > 0
        add_additional.visibility = if (lastRegionComplete) View.VISIBLE else View.GONE
    }


    override fun getLayoutId(): Int {
        return R.layout.fragment_user_preference_map
    }

    override fun getTitleText(): String? {
        return getString(R.string.your_profile_region)
    }

    override fun initItems() {
        val mapFragment = childFragmentManager
                .findFragmentById(R.id.map) as SupportMapFragment
        // onMapReady runs later, so mMap is unset until then.
        mapFragment.getMapAsync(this)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        mMap.setOnCameraMoveListener(this);
        mMap.setOnCameraIdleListener(this);

        // Zoom is kept between levels 11 and 15.
        googleMap.setMinZoomPreference(11f)
        googleMap.setMaxZoomPreference(15f)

        mMap.moveCamera(CameraUpdateFactory.newLatLng(defaultLatLng))
        // The model gets the map only if location permission is granted; otherwise the camera
        // stays at defaultLatLng.
        checkLocationPermission(
            object : ParentFragment.OnLocationPermissionGranted {
                override fun onGranted() {
                    model.initMapWithLastLocation(mMap)
                }
            },
            R.string.location_permission,
            R.string.location_permission_text
        )
        initRegionsIfSaved()
    }


    private fun initRegionsIfSaved() {

        // Throws if currentUser has no value yet.
        val userPreference = model.currentUser.value!!
        val regions = userPreference.locations

        val latLongList = mutableListOf<MutableList<LatLng>>()

        // Saved regions load only when pointList is empty, so points already in the shared model
        // are kept; a region with null points becomes an empty list.
        if (model.pointList.isNullOrEmpty() && !regions.isNullOrEmpty()) {

            regions.forEach {
                val points = mutableListOf<LatLng>()

                it.region?.forEach {
                    points.add(LatLng(it.latitude, it.longitude))
                }
                latLongList.add(points)
            }

            model.pointList.clear()
            model.pointList.addAll(latLongList)
        }
        if (!model.pointList.isNullOrEmpty()) {
            // Saved regions are drawn as stored, without model.convexHull.
            this.drawLines(false)
        }

    }
}
