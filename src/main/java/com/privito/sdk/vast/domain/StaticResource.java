/*
 * Holds the content of a static ad resource together with its kind, script or image, and renders
 * it as HTML by inserting the encoded content into that kind's template. The Builder reads the
 * content and its creativeType attribute from a StaticResource element, or copies an existing
 * resource. It builds only when the content is non-empty and the type is recognised.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class StaticResource {
    @NonNull
    final String content;
    @NonNull
    final ResourceType resourceType;

    @VisibleForTesting
    StaticResource(@NonNull String content, @NonNull ResourceType resourceType) {
        this.content = content;
        this.resourceType = resourceType;
    }

    @NonNull
    String toHtml() {
        return resourceType.format(content);
    }

    //region Builder
    @NonNull
    Builder toBuilder() {
        return new Builder(this);
    }

    static class Builder {
        @Nullable
        private final ResourceType resourceType;
        @Nullable
        private final String content;

        Builder(@NonNull StaticResource resource) {
            resourceType = resource.resourceType;
            content = resource.content;
        }

        Builder(@NonNull XmlPullParser element) throws IOException, XmlPullParserException {
            element.require(XmlPullParser.START_TAG, null, "StaticResource");
            // The type is resolved from the attribute before readText moves the parser off the
            // start tag. The closing require fails unless the parser ends on the StaticResource
            // end tag.
            resourceType = new ResourceType.CreativeTypeParser(element.getAttributeValue(null, "creativeType")).resolve();
            content = XmlUtils.readText(element);
            element.require(XmlPullParser.END_TAG, null, "StaticResource");
        }

        @Nullable
        StaticResource build() {
            return !TextUtils.isEmpty(content) && resourceType != null ?
                    new StaticResource(content, resourceType) :
                    null;
        }
    }
    //endregion

    //region ResourceType
    enum ResourceType {
        /**
         * The content is used as the script address and inserted as its src.
         */
        JAVASCRIPT("<script src=\"%s\"></script>"),
        /**
         * Each %% becomes a single % when formatted, so the image is drawn at width 100% and
         * capped at 100% in both directions.
         */
        IMAGE("<html>" +
                "<body style=\"margin:0;padding:0\">" +
                "<img src=\"%s\" width=\"100%%\" style=\"max-width:100%%;max-height:100%%;\"/>" +
                "</body>" +
                "</html>");

        @NonNull
        private final String template;

        ResourceType(@NonNull String template) {
            this.template = template;
        }

        @NonNull
        String format(@NonNull String value) {
            // The content is HTML-encoded before insertion; for example & becomes &amp;.
            return String.format(template, TextUtils.htmlEncode(value));
        }

        static class CreativeTypeParser {
            private final static Collection<String> imageMimeTypes = Arrays.asList(
                    "image/jpeg",
                    "image/png",
                    "image/bmp",
                    "image/gif");

            @Nullable
            final String creativeType;

            CreativeTypeParser(@Nullable String creativeType) {
                this.creativeType = creativeType;
            }

            ResourceType resolve() {
                ResourceType resourceType = null;
                if (!TextUtils.isEmpty(creativeType)) {
                    // Matching is exact and case-sensitive: image/png gives IMAGE, but image/PNG
                    // or image/svg+xml gives null, and so does a missing attribute.
                    if ("application/x-javascript".equals(creativeType)) {
                        resourceType = ResourceType.JAVASCRIPT;
                    } else if (imageMimeTypes.contains(creativeType)) {
                        resourceType = ResourceType.IMAGE;
                    }
                }
                return resourceType;
            }
        }
    }
    //endregion
}
