// Stand-in for the link preview library's SourceContent: what was read from a page (empty strings and list when nothing was found).
package com.leocardz.link.preview.library;

import java.util.ArrayList;
import java.util.List;

public class SourceContent {
    final String url;
    String title = "";
    String description = "";
    final List<String> images = new ArrayList<>();

    SourceContent(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getImages() {
        return images;
    }
}
