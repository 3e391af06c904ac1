/*
 * Keeps the selected user's preference in a SavedStateHandle and draws that user's regions as
 * filled polygons on a Google map. The preference is exposed as LiveData backed by the handle, and
 * saveState writes it back under the same key. Polygon drawing runs in viewModelScope, centres the
 * camera and then adds one polygon per non-empty region.
 */
package com.talvovo.myapplication.user.detail.vm

import android.content.res.Resources
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.talvovo.myapplication.R
import com.talvovo.myapplication.models.UserPreference
import com.talvovo.myapplication.parents.ParentViewModel
import kotlinx.coroutines.launch

class UserDetailViewModel(private val handle: SavedStateHandle) : ParentViewModel() {

    companion object {
        const val SELECTED_USER = "SELECTED_USER"
    }

    var hideCurrentRegionShowLocation = false

    /**
     * Backed by the handle under SELECTED_USER, so a restored handle supplies the earlier value; a
     * fresh handle starts with an empty UserPreference.
     */
    var selectedUserPreference: MutableLiveData<UserPreference> =
        handle.getLiveData(SELECTED_USER, UserPreference())

    override fun saveState() {
        super.saveState()
        // Stores the current value under the same key used to build the LiveData, so both stay in
        // step.
        handle[SELECTED_USER] = selectedUserPreference.value
    }

    fun drawUserPolygon(
        map: GoogleMap?, locations: List<UserPreference.Region>?,
        color: Int, lines: MutableList<Polygon?>, resources: Resources
    ) {
        // Runs in viewModelScope, so the work is dropped if the view model is cleared before it
        // runs.
        viewModelScope.launch {
            if (locations != null) {

                // Centres on the first point of the first region, when there is one.
                locations.firstOrNull()?.region?.firstOrNull()?.let { first ->
                    map?.moveCamera(
                        CameraUpdateFactory.newLatLng(
                            LatLng(
                                first.latitude,
                                first.longitude
                            )
                        )
                    )
                }

                // Each region with at least one point becomes its own polygon; regions with a null
                // or empty point list are skipped.
                for (region in locations) {

                    val points = region.region?.map {
                        LatLng(it.latitude, it.longitude)
                    }?.toMutableList()

                    if (!points.isNullOrEmpty()) {

                        // The result of addPolygon is appended to the caller's list even when map
                        // is null, which then adds a null entry. The fill colour is looked up from
                        // the resource id passed as color, and the outline has zero width.
                        lines.add(
                            map?.addPolygon(
                                PolygonOptions().strokeWidth(0f)
                                    .strokeColor(resources.getColor(R.color.colorSecondary))
                                    .fillColor(resources.getColor(color)).addAll(points)
                            )
                        )

                    }
                }
            }
        }
    }

}
