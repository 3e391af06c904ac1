package com.talvovo.myapplication.models

import androidx.recyclerview.widget.DiffUtil

/**
 * A DiffUtil callback over two lists that the caller sets before calculateDiff.
 */
abstract class DiffUtilParent<T> : DiffUtil.Callback() {
    var oldList: List<T> = emptyList()
    var newList: List<T> = emptyList()
}
