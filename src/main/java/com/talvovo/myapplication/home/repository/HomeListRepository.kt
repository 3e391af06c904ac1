/*
 * Builds Firestore queries over the "user" collection for the home list, and can start a fetch of
 * the whole collection as a Task. The finders return a Query for the caller to run, or null when
 * there is nothing to filter on. Region finders that take lists trim them to ten values before an
 * array-contains-any filter. Results are capped at REGION_PAGE_SIZE for sublocality, locality and
 * non-admin queries.
 */
package com.talvovo.myapplication.home.repository

import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.talvovo.myapplication.models.UserPreference
import com.talvovo.myapplication.models.UserQuery
import com.talvovo.myapplication.parents.ParentRepo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class HomeListRepository() : ParentRepo() {

    companion object {
        /**
         * Maximum number of documents returned by region queries and by non-admin full lists.
         */
        const val REGION_PAGE_SIZE = 200L
    }
    /**
     * withContext only wraps creating the Task; it is returned without being awaited, so the
     * caller must await or listen for the result.
     */
    suspend fun getAllUserListAsync(): Task<QuerySnapshot>{
        return withContext(Dispatchers.IO) {
             firestore.collection("user").get()
        }
    }


    fun findSimilarUsersByPostalCode(preference: UserPreference): Query? {
        val collection = firestore.collection("user")
        // At most ten postal codes are used; an empty list gives null rather than a query that
        // matches nothing.
        val listPostalCodes = preference.locationPostalCodes.take(10)

        if (listPostalCodes.isEmpty())
            return null

        return collection.whereArrayContainsAny(
            "locationPostalCodes", listPostalCodes
        )
    }

    fun findSimilarUsersBySubLocalities(
        localities: List<String>,
        subLocalities: List<String>
    ): Query? {
        val collection = firestore.collection("user")
        // The newest lastOnline values come first, and the cap is applied before any location
        // filter is added.
        var query: Query = collection.orderBy("lastOnline", Query.Direction.DESCENDING)
            .limit(REGION_PAGE_SIZE);
        val listSubLocalities = subLocalities.take(10)
        val listLocalities = localities.take(10)

        // With both lists empty there is nothing to filter on, so null is returned.
        if (listSubLocalities.isNullOrEmpty() && listLocalities.isNullOrEmpty())
            return null

        // Sublocalities take precedence: with sub ["A"] and localities ["B"], only "A" is filtered
        // on, and localities are used only when no sublocalities are given.
        if (!listSubLocalities.isNullOrEmpty()) {
            query = query.whereArrayContainsAny(
                "locationSubLocalities", listSubLocalities
            )
        } else if (!listLocalities.isNullOrEmpty())
            query =
                query.whereArrayContainsAny("locationLocalities", listLocalities)

        return query
    }


    fun findAllUsers(user: UserPreference, savedQuery: UserQuery?): Query {
        val collection = firestore.collection("user")
        // Ordering by lastOnline happens only when a saved query exists and its query is empty; a
        // null savedQuery or a non-empty query gives an unordered list.
        var listQuery: Query = if (savedQuery?.query?.isEmpty() == true) {
            collection.orderBy("lastOnline", Query.Direction.DESCENDING)
                .whereEqualTo("profileCompleted", true)
        } else {
            collection.whereEqualTo("profileCompleted", true)
        }

        // A null or false isAdmin counts as non-admin and gets the page limit.
        if (user.isAdmin == true) {
            // Admins get the full list without a page limit
        } else {
            listQuery = listQuery.limit(REGION_PAGE_SIZE)
        }

        return listQuery
    }

    fun findSimilarUsersBySubLocality(
        locality: String?,
        sublocality: String?,
        savedQuery: UserQuery?
    ): Query? {
        if (sublocality == null && locality == null)
            return null

        // Unlike the list version, this query has no ordering and filters with a single value.
        var query = firestore.collection("user").limit(REGION_PAGE_SIZE)

        // A non-null sublocality wins, and locality is then ignored.
        if (sublocality != null)
            query = query.whereArrayContains("locationSubLocalities", sublocality)
        else if (locality != null)
            query = query.whereArrayContains("locationLocalities", locality)

        return query
    }
}
