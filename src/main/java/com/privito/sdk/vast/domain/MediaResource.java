/*
 * Turns an ad resource into HTML markup ready for display. The Builder collects up to three
 * sources: a static resource, an iframe address and an HTML resource, usually one child element at
 * a time through readResource. build picks the first source that yields markup and wraps addresses
 * in a full-size iframe page. The finished MediaResource keeps both the chosen html and the raw
 * sources it came from.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.webkit.URLUtil;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class MediaResource {
    /**
     * Always the markup to display; build never creates a MediaResource without it.
     */
    @NonNull
    final String html;
    @Nullable
    final String url;
    @Nullable
    final String htmlResource;
    @Nullable
    final StaticResource resource;

    @VisibleForTesting
    MediaResource(@NonNull String html,
                  @Nullable StaticResource resource,
                  @Nullable String url,
                  @Nullable String htmlResource) {
        this.html = html;
        this.resource = resource;
        this.url = url;
        this.htmlResource = htmlResource;
    }

    //region Builder
    @NonNull
    Builder toBuilder() {
        return new Builder(this);
    }

    static class Builder {
        // Page that shows the given address in a full-size iframe.
        @NonNull
        private static final String IFRAME_HTML_TEMPLATE = "<!doctype html>" +
                "<html>" +
                "<head>" +
                "<title>Ad Unit</title>" +
                "<style>" +
                "html,body,.ad-container," +
                ".ad-container .ad-frame {" +
                "background: transparent; " +
                "}" +
                "body {" +
                "margin: 0;" +
                "padding: 0;" +
                "}" +
                ".ad-container {" +
                "display: block;" +
                "position: absolute;" +
                "top: 0;" +
                "bottom: 0;" +
                "left: 0;" +
                "right: 0;" +
                "overflow: hidden;" +
                "text-align: center;" +
                "}" +
                ".ad-container .ad-frame {" +
                "display: block;" +
                "width: 100%%;" +
                "height: 100%%;" +
                "}" +
                "</style>" +
                "</head>" +
                "<body>" +
                "<div class=\"ad-container\">" +
                "<iframe class=\"ad-frame\"" +
                "frameBorder=\"0\"" +
                "src=\"%s\">" +
                "</iframe>" +
                "</div>" +
                "<script type=\"text/javascript\">" +
                "!function(a,b){var c=window.srcDoc;\"function\"==typeof define&&define.amd?define([\"exports\"],function(d){b(d,c),a.srcDoc=d}):\"object\"==typeof exports?b(exports,c):(a.srcDoc={},b(a.srcDoc,c))}(this,function(a,b){var c,d,e=!!(\"srcdoc\"in document.createElement(\"iframe\")),f={compliant:function(a,b){b&&a.setAttribute(\"srcdoc\",b)},legacy:function(a,b){var c;a&&a.getAttribute&&(b?a.setAttribute(\"srcdoc\",b):b=a.getAttribute(\"srcdoc\"),b&&(c=\"javascript: window.frameElement.getAttribute('srcdoc');\",a.setAttribute(\"src\",c),a.contentWindow&&(a.contentWindow.location=c)))}},g=a;if(g.set=f.compliant,g.noConflict=function(){return window.srcDoc=b,g},!e)for(g.set=f.legacy,d=document.getElementsByTagName(\"iframe\"),c=d.length;c--;)g.set(d[c])});" +
                "</script>" +
                "</body>" +
                "</html>";

        /**
         * Each source is independent: setting one does not clear the others, and build decides
         * which wins.
         */
        @Nullable
        private StaticResource.Builder resource;
        @Nullable
        private String url;
        @Nullable
        private String htmlResource;

        /**
         * Starts with no sources; readResource or the setters fill it before build.
         */
        Builder() {}

        /**
         * Copies the static resource through a fresh builder that carries the same type and
         * content, so build on the copy yields the same html.
         */
        private Builder(final @NonNull MediaResource mediaResource) {
            resource = mediaResource.resource == null ? null : mediaResource.resource.toBuilder();
            url = mediaResource.url;
            htmlResource = mediaResource.htmlResource;
        }

        @NonNull
        Builder setResource(final @Nullable StaticResource.Builder resource) {
            this.resource = resource;
            return this;
        }

        @NonNull
        Builder setUrl(final @Nullable String url) {
            this.url = url;
            return this;
        }

        @NonNull
        Builder setHtmlResource(final @Nullable String htmlResource) {
            this.htmlResource = htmlResource;
            return this;
        }

        /**
         * Reads a StaticResource, IFrameResource or HTMLResource element; returns false for any
         * other element, which the caller then handles.
         */
        boolean readResource(final @NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
            // Called with the parser on a child start tag; a second element of the same kind
            // replaces the value read before.
            final String name = parser.getName();
            if ("StaticResource".equalsIgnoreCase(name)) {
                setResource(new StaticResource.Builder(parser));
            } else if ("IFrameResource".equalsIgnoreCase(name)) {
                setUrl(XmlUtils.readTextElement(parser, name));
            } else if ("HTMLResource".equalsIgnoreCase(name)) {
                // The HTML text itself is kept as htmlResource, which build uses as the markup.
                setHtmlResource(XmlUtils.readTextElement(parser, name));
            } else {
                return false;
            }
            return true;
        }

        @Nullable
        MediaResource build() {
            final MediaResource mediaResource;
            // Returns null when none of resource, url or htmlResource was set.
            if (resource != null || url != null || htmlResource != null) {
                // A static resource with empty content or an unknown type builds to null, and the
                // next source is then tried.
                final StaticResource staticResource = resource == null ? null : resource.build();
                // Fallback order is the static resource markup first, then an iframe around url,
                // then htmlResource.
                String html = staticResource == null ? null : staticResource.toHtml();
                if (TextUtils.isEmpty(html) && !TextUtils.isEmpty(url)) {
                    // String.format turns each %% in the template into a single %, and the only %s
                    // receives the HTML-encoded url, so a & in the address becomes &amp; inside
                    // the src attribute.
                    html = String.format(Locale.getDefault(), IFRAME_HTML_TEMPLATE, TextUtils.htmlEncode(url));
                }
                if (TextUtils.isEmpty(html)) {
                    // A network htmlResource (http or https) is framed the same way as url. Any other
                    // htmlResource is used as the HTML itself.
                    html = URLUtil.isNetworkUrl(htmlResource) ? String.format(Locale.getDefault(), IFRAME_HTML_TEMPLATE, TextUtils.htmlEncode(htmlResource)) : htmlResource;
                }
                // html can only be null here when htmlResource is null, and then no MediaResource is
                // built.
                mediaResource = html == null ? null : new MediaResource(html, staticResource, url, htmlResource);
            } else {
                mediaResource = null;
            }
            return mediaResource;
        }
    }
    //endregion
}
