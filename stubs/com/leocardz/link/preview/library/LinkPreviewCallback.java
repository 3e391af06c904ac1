// Stand-in for the link preview library's callback: onPre before the fetch, onPos with what was read (both on the main thread).
package com.leocardz.link.preview.library;

public interface LinkPreviewCallback {
    void onPre();

    void onPos(SourceContent sourceContent, boolean isNull);
}
