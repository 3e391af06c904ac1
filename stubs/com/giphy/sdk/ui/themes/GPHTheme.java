// Stand-in for Giphy's GPHTheme: the picker's theme.
package com.giphy.sdk.ui.themes;

public enum GPHTheme {
    Light
}
