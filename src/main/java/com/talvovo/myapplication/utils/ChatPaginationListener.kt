/*
 * Scroll listener that asks a subclass to load older chat items once the list reaches its top
 * item. The subclass supplies the loading and last-page flags that gate each request.
 */
package com.talvovo.myapplication.utils

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

abstract class ChatPaginationListener(private val layoutManager: LinearLayoutManager) :
    RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        val totalItemCount = layoutManager.itemCount
        val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()

        if (!isLoading && !isLastPage) {
            // Loads only when item 0 is visible and at least PAGE_SIZE items exist, so a list of 8
            // items never requests more.
            if (firstVisibleItemPosition == 0
                && totalItemCount >= PAGE_SIZE
            ) {
                loadMoreItems()
            }
        }
    }

    abstract fun loadMoreItems()

    abstract val isLastPage: Boolean

    abstract val isLoading: Boolean

    companion object {
        const val PAGE_SIZE = 10L
    }
}
