/*
 * Requires subclasses to expose a mutable, nullable Int navigation target named navigateTo.
 */
package com.talvovo.myapplication.parents

abstract class NavigableState {
    abstract var navigateTo: Int?
}
