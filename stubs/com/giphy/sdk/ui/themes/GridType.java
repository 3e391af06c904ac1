// Stand-in for Giphy's GridType: the picker's grid layout.
package com.giphy.sdk.ui.themes;

public enum GridType {
    waterfall
}
