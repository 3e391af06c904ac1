/*
 * Pages Firestore query results into a RecyclerView through a ParentAdapter. enablePagingAdapter
 * attaches the layout manager and a PaginationListener. When the adapter is empty, it runs a first
 * load and fills the adapter with refreshList. Later, scroll-triggered loads append pages and
 * apply a DiffUtil result. Every load goes through load, which adds the UserQuery equality
 * filters, starts after lastVisibleItem, and records the new last document so the next page
 * follows on from it. isLoading and isLastPage are shared with the listener to gate further
 * requests, and unregister detaches both the adapter and the listener.
 */
package com.talvovo.myapplication.parents

import android.content.Context
import androidx.core.widget.ContentLoadingProgressBar
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.talvovo.myapplication.models.DiffUtilParent
import com.talvovo.myapplication.models.UserQuery
import com.talvovo.myapplication.utils.PaginationListener
import timber.log.Timber

class PagingUtil<ListType> {
    val context: Context?
    val query: Query?
    val type: Class<ListType>
    /**
     * Applied to every page before it reaches a callback, so the adapter only ever receives
     * transformed items.
     */
    val objectListTransformer: ((objects: List<ListType>) -> List<ListType>)
    private val pageSize: Long
    private val disableLoadMore: Boolean
    private val progressBar: ContentLoadingProgressBar?
    private val userQuery: UserQuery?
    val adapter: ParentAdapter<ListType>
    val diffCallback: DiffUtilParent<ListType>
    val recyclerView: RecyclerView
    val manager: LinearLayoutManager

    /**
     * Set only when reading a page's last document throws; it reaches the scroll listener through
     * isLastPage().
     */
    private var isLastPage = false
    /**
     * True from the moment a request is sent until its completion callback runs, whether or not
     * the request succeeded.
     */
    private var isLoading = false

    /**
     * Cursor for the next page: the last document of the most recent page. It stays null until a
     * first page arrives, so the first load starts at the top of the query.
     */
    var lastVisibleItem: DocumentSnapshot? = null

    private val listener: PaginationListener

    constructor(
        context: Context?,
        query: Query?,
        adapter: ParentAdapter<ListType>,
        recyclerView:
        RecyclerView,
        manager: LinearLayoutManager,
        type: Class<ListType>,
        diffCallback: DiffUtilParent<ListType>,
        objectListTransformer: ((objects: List<ListType>) -> List<ListType>),
        pageSize: Long = 25,
        disableLoadMore: Boolean = false,
        progressBar: ContentLoadingProgressBar? = null,
        userQuery: UserQuery? = null
    ) {
        this.context = context
        this.query = query
        this.recyclerView = recyclerView
        this.objectListTransformer = objectListTransformer
        this.pageSize = pageSize
        this.disableLoadMore = disableLoadMore
        this.progressBar = progressBar
        this.adapter = adapter
        this.manager = manager
        this.type = type
        this.diffCallback = diffCallback
        this.userQuery = userQuery

        // Created last so that the manager and page size are already set
        listener = object : PaginationListener(manager, pageSize) {
            // Called by the scroll listener. When disableLoadMore is set it returns at once, so
            // only the initial load from enablePagingAdapter ever runs.
            override fun loadMoreItems() {
                if (disableLoadMore) return
                load(query, type, object : ObjectCallback<ListType> {
                    override fun onObjects(newItems: List<ListType>) {
                        // The new page is appended after the existing items, and distinct drops
                        // any item equal to an earlier one while keeping the first occurrence. For
                        // example, [A, B] plus [B, C] becomes [A, B, C].
                        val tempList = adapter.list.toMutableList()
                        tempList.addAll(newItems)
                        val newList = tempList
                            .distinct().toMutableList()
                        diffCallback.oldList = adapter.list
                        diffCallback.newList = newList
                        // The diff is computed while adapter.list still holds the old items. Only
                        // afterwards is the list cleared and refilled, and dispatching the result
                        // sends item-level notifications instead of a full refresh.
                        val result = DiffUtil.calculateDiff(diffCallback)
                        adapter.list.clear()
                        adapter.list.addAll(newList)
                        result.dispatchUpdatesTo(adapter)
                    }
                }, lastVisibleItem, objectListTransformer)
            }

            override fun isLastPage(): Boolean {
                return isLastPage
            }

            override fun isLoading(): Boolean {
                return isLoading
            }
        }
    }

    /**
     * Replaces the item at index, which throws IndexOutOfBoundsException if out of range, then
     * diffs the same way as loadMoreItems. distinct can shrink the list: updating index 2 of [A,
     * B, C] with A gives [A, B].
     */
    fun updateItem(index: Int, item: ListType) {
        val tempList = adapter.list.toMutableList()
        tempList[index] = item
        val newList = tempList.distinct().toMutableList()
        diffCallback.oldList = adapter.list
        diffCallback.newList = newList
        val result = DiffUtil.calculateDiff(diffCallback)
        adapter.list.clear()
        adapter.list.addAll(newList)
        result.dispatchUpdatesTo(adapter)
    }

    /**
     * A non-empty list reattaches the layout manager, scroll listener and adapter; nothing is
     * loaded. An empty list triggers a full setup and a load from lastVisibleItem.
     */
    fun enablePagingAdapter() {
        recyclerView.layoutManager = manager
        recyclerView.addOnScrollListener(listener)
        // An adapter that already holds items, for example after unregister, is reattached without
        // sending a new request.
        if (adapter.list.isNotEmpty()) {
            recyclerView.adapter = adapter
        } else {
            progressBar?.show()
            recyclerView.itemAnimator = DefaultItemAnimator()
            load(query, type, object : ObjectCallback<ListType> {
                override fun onObjects(newItems: List<ListType>) {
                    // The adapter is attached only once the first page arrives, and refreshList
                    // replaces its contents in place.
                    recyclerView.adapter = adapter
                    adapter.refreshList(newItems)
                    progressBar?.hide()
                }
            }, lastVisibleItem, objectListTransformer)
        }
    }

    private fun load(
        query: Query?,
        type: Class<ListType>,
        objectCallback: ObjectCallback<ListType>,
        lastItemLoaded: DocumentSnapshot? = null,
        objectListTransformer: ((objects: List<ListType>) -> List<ListType>)
    ) {
        // Firestore queries are immutable, so each filter returns a new query and the query
        // property stays unfiltered for the next call.
        var query = query
        if (userQuery != null && userQuery.query != null) {
            for ((key, value) in userQuery.query) {
                query =
                    query?.whereEqualTo(key, value)
            }
        }
        if (lastItemLoaded != null) {
            // startAfter excludes lastItemLoaded itself, so the new page begins with the document
            // after it.
            query = query?.startAfter(lastItemLoaded)
        }
        isLoading = true
        query?.get()?.addOnCompleteListener(object : OnCompleteListener<QuerySnapshot> {
            override fun onComplete(task: Task<QuerySnapshot>) {
                // Cleared before the success check so that a failed request does not leave
                // isLoading set.
                isLoading = false
                if (!task.isSuccessful) {
                    progressBar?.hide()
                    return
                } else {
                    // For a page of 25 documents lastIndex is 24, the index of the last one. An empty
                    // page gives -1.
                    val lastIndex: Int? = task.result?.size()?.minus(1)
                    // An empty page has no last index, which marks the last page
                    if (lastIndex != null) {
                    try {
                        task.result?.documents?.let { lastVisibleItem = it[lastIndex] }
                    } catch (e: ArrayIndexOutOfBoundsException) {
                        Timber.e(e)
                        isLastPage = true
                    }
                }

                // Logs each document's createTime field through Timber at error level.
                task.result?.documents?.forEach {
                    Timber.e(it.data?.get("createTime").toString())
                }
                // toObjects maps each document to type. The transformed list goes to the callback,
                // which runs on the main thread because Task listeners without an executor are
                // delivered there.
                task.result?.toObjects(type).let { items ->
                    if (items != null) {
                        objectCallback.onObjects(objectListTransformer(items))
                    }
                }

                }
            }
        })
    }

    /**
     * Detaches the adapter and the scroll listener but keeps adapter.list, so a later
     * enablePagingAdapter call reattaches without reloading.
     */
    fun unregister() {
        recyclerView.adapter = null
        recyclerView.removeOnScrollListener(listener)
    }

    /**
     * Receives one transformed page of items from load.
     */
    interface ObjectCallback<ListType> {
        fun onObjects(newItems: List<ListType>)
    }
}
