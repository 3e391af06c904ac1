// Stand-in for Giphy's GPHSettings: the picker's grid type and theme (the picker stand-in has a single look).
package com.giphy.sdk.ui;

import com.giphy.sdk.ui.themes.GPHTheme;
import com.giphy.sdk.ui.themes.GridType;

public class GPHSettings {
    public GPHSettings(GridType gridType, GPHTheme theme) {
    }
}
