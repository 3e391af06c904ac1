// Stand-in for Giphy's GPHContentType: the kind of content picked.
package com.giphy.sdk.ui;

public enum GPHContentType {
    gif
}
