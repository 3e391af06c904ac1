/*
 * Plain view holder whose LayoutContainer implementation lets Kotlin synthetic view lookups cache
 * on containerView.
 */
package com.talvovo.myapplication.parents

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.extensions.LayoutContainer

class ParentViewHolder (override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {

}
