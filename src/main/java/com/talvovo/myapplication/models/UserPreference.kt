/*
 * A user profile read from Firestore and passed between screens as a Parcelable. The Parcel
 * constructor starts from the all-defaults constructor and assigns each field in turn, and
 * writeToParcel writes them in the same order. Non-null numbers use fixed-width calls, nullable
 * values use writeValue/readValue so null survives, and non-null booleans are single bytes. The
 * nested Region stores one drawn polygon with its own point encoding.
 */
package com.talvovo.myapplication.models

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.firestore.GeoPoint

/**
 * A user's profile as stored in the "user" collection. Every field has a default, so Firestore can
 * build it through the no-arg constructor.
 */
data class UserPreference(
    var id: String = "",
    var name: String = "",
    var email: String? = null,
    var description: String? = null,
    var image: String? = null,
    var imageVersion: Long = 0,
    var walksTogether: Long = 0,
    var walkingNowScore: Long = 0,
    var postScore: Long = 0,
    var commentScore: Long = 0,
    var walkInfo: String? = null,
    var walkStartTime: String? = null,
    var locations: MutableList<Region> = mutableListOf(),
    var locationCountriesCodes: List<String> = emptyList(),
    var locationPostalCodes: List<String> = emptyList(),
    var locationLocalities: List<String> = emptyList(),
    var locationSubLocalities: List<String> = emptyList(),
    var profileCompleted: Boolean = false,
    var regionCreationTime: String? = null,
    var token: String? = null,
    var imageUploadProcessing: Int = 0,
    var regionMatchScore: Int = 0,
    var lastOnline: Long? = null,
    var isAdmin: Boolean? = null,
    var isPep: Boolean? = null,
    var isNanny: Boolean? = null,
    var isDoula: Boolean? = null,
    var isMidwife: Boolean? = null,
    var canCreateNewPosts: Boolean = false,
    var hasDaughter: Boolean? = null,
    var hasSon: Boolean? = null,
    var kidCount: Int? = null,
    var kidsAgeZeroAndMore: Boolean? = null,
    var kidsAgeOneToTwo: Boolean? = null,
    var kidsAgeThreeAndMore: Boolean? = null,
    var languages: String? = null,
    var walkTime: String? = null,
    var userCreationTime: Long? = null,
    var profileEditTime: String? = null
) : Parcelable {

    // Reads the fields in the order writeToParcel writes them.
    constructor(parcel: Parcel) : this() {
        // The ?: fallbacks only satisfy the non-null types; writeToParcel never writes null for id
        // or name.
        id = parcel.readString() ?: ""
        name = parcel.readString() ?: ""
        email = parcel.readString()
        description = parcel.readString()
        image = parcel.readString()
        // Five raw Longs in a row carry no type tags, so a reorder on either side would silently
        // swap values such as postScore and commentScore rather than fail.
        imageVersion = parcel.readLong()
        walksTogether = parcel.readLong()
        walkingNowScore = parcel.readLong()
        postScore = parcel.readLong()
        commentScore = parcel.readLong()
        walkInfo = parcel.readString()
        walkStartTime = parcel.readString()
        // createTypedArrayList returns a mutable ArrayList built with Region.CREATOR; the fallback
        // covers a null list.
        locations = parcel.createTypedArrayList(Region.CREATOR) ?: mutableListOf()
        locationCountriesCodes = parcel.createStringArrayList() ?: emptyList()
        locationPostalCodes = parcel.createStringArrayList() ?: emptyList()
        locationLocalities = parcel.createStringArrayList() ?: emptyList()
        locationSubLocalities = parcel.createStringArrayList() ?: emptyList()
        // Written as 1 or 0; any non-zero byte reads as true.
        profileCompleted = parcel.readByte() != 0.toByte()
        regionCreationTime = parcel.readString()
        token = parcel.readString()
        imageUploadProcessing = parcel.readInt()
        regionMatchScore = parcel.readInt()
        // readValue reads the type tag that writeValue stored, so a null lastOnline comes back
        // null, and as? turns an unexpected type into null instead of throwing.
        lastOnline = parcel.readValue(Long::class.java.classLoader) as? Long
        isAdmin = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        isPep = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        isNanny = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        isDoula = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        isMidwife = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        canCreateNewPosts = parcel.readByte() != 0.toByte()
        hasDaughter = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        hasSon = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        // kidCount is nullable, so it uses a tagged value rather than readInt; a missing count
        // stays null instead of 0.
        kidCount = parcel.readValue(Int::class.java.classLoader) as? Int
        kidsAgeZeroAndMore = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        kidsAgeOneToTwo = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        kidsAgeThreeAndMore = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        languages = parcel.readString()
        walkTime = parcel.readString()
        userCreationTime = parcel.readValue(Long::class.java.classLoader) as? Long
        profileEditTime = parcel.readString()
    }

    // Must mirror the Parcel constructor exactly, one call per field, in the same order and with
    // the same width.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(email)
        parcel.writeString(description)
        parcel.writeString(image)
        parcel.writeLong(imageVersion)
        parcel.writeLong(walksTogether)
        parcel.writeLong(walkingNowScore)
        parcel.writeLong(postScore)
        parcel.writeLong(commentScore)
        parcel.writeString(walkInfo)
        parcel.writeString(walkStartTime)
        // Each Region writes itself through Region.writeToParcel, so a region's size on the wire
        // depends on its point count.
        parcel.writeTypedList(locations)
        parcel.writeStringList(locationCountriesCodes)
        parcel.writeStringList(locationPostalCodes)
        parcel.writeStringList(locationLocalities)
        parcel.writeStringList(locationSubLocalities)
        // Non-null booleans are one byte each, 1 for true and 0 for false; the nullable flags
        // below use writeValue instead.
        parcel.writeByte(if (profileCompleted) 1 else 0)
        parcel.writeString(regionCreationTime)
        parcel.writeString(token)
        parcel.writeInt(imageUploadProcessing)
        parcel.writeInt(regionMatchScore)
        // writeValue prefixes a type tag, which lets null be told apart from 0 when it is read
        // back.
        parcel.writeValue(lastOnline)
        parcel.writeValue(isAdmin)
        parcel.writeValue(isPep)
        parcel.writeValue(isNanny)
        parcel.writeValue(isDoula)
        parcel.writeValue(isMidwife)
        parcel.writeByte(if (canCreateNewPosts) 1 else 0)
        parcel.writeValue(hasDaughter)
        parcel.writeValue(hasSon)
        parcel.writeValue(kidCount)
        parcel.writeValue(kidsAgeZeroAndMore)
        parcel.writeValue(kidsAgeOneToTwo)
        parcel.writeValue(kidsAgeThreeAndMore)
        parcel.writeString(languages)
        parcel.writeString(walkTime)
        parcel.writeValue(userCreationTime)
        parcel.writeString(profileEditTime)
    }

    override fun describeContents(): Int {
        return 0
    }

    // The companion's name gives Android the CREATOR field it looks up for Parcelable classes.
    companion object CREATOR : Parcelable.Creator<UserPreference> {
        override fun createFromParcel(parcel: Parcel): UserPreference {
            return UserPreference(parcel)
        }

        override fun newArray(size: Int): Array<UserPreference?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * One drawn region: the polygon's points. GeoPoint is not Parcelable, so the parcel holds the
     * point count (-1 for null) followed by each latitude and longitude.
     */
    data class Region(var region: MutableList<GeoPoint>? = mutableListOf()) : Parcelable {

        /**
         * Starts with region = null, so a stored count of -1 leaves it null rather than the empty
         * default list.
         */
        constructor(parcel: Parcel) : this(region = null) {
            val size = parcel.readInt()
            if (size >= 0) {
                // Each element reads latitude and then longitude, in index order. Two points read
                // the doubles lat0, lng0, lat1, lng1, which matches what writeToParcel wrote.
                region = MutableList(size) { GeoPoint(parcel.readDouble(), parcel.readDouble()) }
            }
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // Copied to a local so the null check and the loop see the same list, since region is
            // a var.
            val points = region
            // A four-point square writes 4 and then eight doubles. An empty list writes 0 and
            // nothing more, and null writes -1 and nothing more.
            parcel.writeInt(points?.size ?: -1)
            points?.forEach {
                parcel.writeDouble(it.latitude)
                parcel.writeDouble(it.longitude)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Region> {
            override fun createFromParcel(parcel: Parcel): Region {
                return Region(parcel)
            }

            override fun newArray(size: Int): Array<Region?> {
                return arrayOfNulls(size)
            }
        }
    }
}
