/*
 * Keeps the creatives of one ad as a list of per-creative builders, filled either from a Creatives
 * XML element or from containers already built. addCompanions can extend every held builder with
 * extra elements and append companion creatives as entries of their own. getCreatives then builds
 * them all and drops the ones that fail. resolveCreatives works on finished lists: it links each
 * Linear and CompanionCreative to a given InLine and discards every other kind.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

abstract class CreativeList {
    @NonNull
    static List<CreativeContainer> resolveCreatives(final @NonNull List<CreativeContainer> creatives,
                                                    final @NonNull InLine inLine) {
        // Only Linear and CompanionCreative survive. Each is rebuilt through its builder with the
        // InLine attached, and a null build result is dropped, so the result can be shorter than
        // the input but is never null.
        List<CreativeContainer> resolved = new ArrayList<>(creatives.size());
        for (CreativeContainer creative : creatives) {
            final CreativeContainer resolvedCreative;
            if (creative instanceof Linear) {
                resolvedCreative = ((Linear) creative)
                        .toBuilder()
                        .setCompanions(inLine)
                        .build();
            } else if (creative instanceof CompanionCreative) {
                resolvedCreative = ((CompanionCreative) creative)
                        .toBuilder()
                        .setInLine(inLine)
                        .build();
            } else {
                resolvedCreative = null;
            }
            if (resolvedCreative != null) {
                resolved.add(resolvedCreative);
            }
        }
        return resolved;
    }

    static class Builder {
        /**
         * Null until the first Creative element or companion is added; getCreatives treats null
         * and empty alike.
         */
        @Nullable
        private List<CreativeContainer.Builder> creatives;

        Builder(final @NonNull List<CreativeContainer> creatives) {
            this.creatives = new ArrayList<>(creatives.size());
            for (CreativeContainer creative : creatives) {
                this.creatives.add(new CreativeContainer.Builder(creative));
            }
        }

        Builder(final @NonNull XmlPullParser element) throws IOException, XmlPullParserException {
            // The parser must sit on the Creatives start tag. The loop ends at the first end tag
            // it meets, so each Creative reader and XmlUtils.skip must leave the parser on the end
            // tag of its own element, or the loop would stop inside a child.
            element.require(XmlPullParser.START_TAG, null, "Creatives");
            while (element.next() != XmlPullParser.END_TAG) {
                if (element.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("Creative".equalsIgnoreCase(element.getName())) {
                    if (creatives == null) {
                        creatives = new ArrayList<>();
                    }
                    creatives.add(new CreativeContainer.Builder(element));
                } else {
                    XmlUtils.skip(element);
                }
            }
        }

        @NonNull
        Builder addCompanions(final @NonNull List<Creative> creatives) {
            // An empty list changes nothing. Otherwise every builder already held receives the
            // whole list first. The companion entries appended below come after that loop, so they
            // do not receive the list themselves. For example, two held builders and a list of one
            // CompanionCreative plus one other creative give two extended builders and one new
            // entry, three in all.
            if (!creatives.isEmpty()) {
                if (this.creatives != null && !this.creatives.isEmpty()) {
                    for (CreativeContainer.Builder creative : this.creatives) {
                        creative.addElements(creatives);
                    }
                }

                List<CompanionCreative> companions = new ArrayList<>(creatives.size());
                for (Creative creative : creatives) {
                    if (creative instanceof CompanionCreative) {
                        companions.add((CompanionCreative) creative);
                    }
                }
                if (!companions.isEmpty()) {
                    if (this.creatives == null) {
                        this.creatives = new ArrayList<>();
                    }
                    for (CompanionCreative companion : companions) {
                        this.creatives.add(new CreativeContainer.Builder(companion));
                    }
                }
            }

            return this;
        }

        @Nullable
        List<CreativeContainer> getCreatives() {
            List<CreativeContainer> creatives;
            // Returns null, not an empty list, when nothing was held or every builder built to
            // null.
            if (this.creatives != null && !this.creatives.isEmpty()) {
                creatives = new ArrayList<>(this.creatives.size());
                for (CreativeContainer.Builder creative : this.creatives) {
                    final CreativeContainer container = creative.build();
                    if (container != null) {
                        creatives.add(container);
                    }
                }
                if (creatives.isEmpty()) {
                    creatives = null;
                }
            } else {
                creatives = null;
            }
            return creatives;
        }
    }
}
