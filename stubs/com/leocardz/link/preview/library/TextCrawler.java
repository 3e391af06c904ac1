// Stand-in for the link preview library's TextCrawler: fetches the page off the main thread and reads its
// title, description and picture addresses (og: meta tags, else <title>, meta description and <img src>).
package com.leocardz.link.preview.library;

import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextCrawler {
    private static final Pattern TAG = Pattern.compile("<(meta|img)\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private final Handler main = new Handler(Looper.getMainLooper());

    public void makePreview(LinkPreviewCallback callback, String url) {
        main.post(callback::onPre);
        new Thread(() -> {
            SourceContent content = new SourceContent(url.contains("://") ? url : "http://" + url);
            boolean isNull = !read(content);
            main.post(() -> callback.onPos(content, isNull));
        }).start();
    }

    // Fills content from the page; false when the page could not be read or told nothing.
    private static boolean read(SourceContent content) {
        String html;
        URL base;
        try {
            URLConnection connection = new URL(content.url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                html = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            }
            base = connection.getURL(); // after redirects, for relative addresses
        } catch (IOException e) {
            return false;
        }
        Map<String, String> meta = new HashMap<>();
        Matcher tag = TAG.matcher(html);
        while (tag.find()) {
            Map<String, String> attributes = new HashMap<>();
            Matcher attribute = ATTRIBUTE.matcher(tag.group(2));
            while (attribute.find()) {
                attributes.put(attribute.group(1).toLowerCase(Locale.ROOT),
                        attribute.group(2) != null ? attribute.group(2) : attribute.group(3));
            }
            if (tag.group(1).equalsIgnoreCase("img")) {
                String src = attributes.get("src");
                if (src != null) content.images.add(resolve(base, src));
            } else {
                String key = attributes.containsKey("property") ? attributes.get("property") : attributes.get("name");
                if (key != null && attributes.get("content") != null) meta.putIfAbsent(key.toLowerCase(Locale.ROOT), attributes.get("content"));
            }
        }
        if (meta.containsKey("og:image")) {
            content.images.clear();
            content.images.add(resolve(base, meta.get("og:image")));
        }
        Matcher title = TITLE.matcher(html);
        content.title = text(meta.containsKey("og:title") ? meta.get("og:title") : title.find() ? title.group(1) : "");
        content.description = text(meta.containsKey("og:description") ? meta.get("og:description") : meta.getOrDefault("description", ""));
        return !content.title.isEmpty() || !content.description.isEmpty() || !content.images.isEmpty();
    }

    private static String resolve(URL base, String address) {
        try {
            return new URL(base, text(address)).toString();
        } catch (IOException e) {
            return address;
        }
    }

    private static String text(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim();
    }
}
