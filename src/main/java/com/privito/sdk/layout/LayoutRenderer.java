package com.privito.sdk.layout;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.privito.sdk.common.TemplateViewId;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.nativead.NativeAdView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds a native ad's view tree from one layout object of the server's template. The layout
 * object is the root, a NativeAdView whose children are layered in order:
 * <pre>
 * {"meta": {"orientation": "DEFAULT"}, "width": "match", "height": "wrap", "children": [element, ...]}
 * element: {"type": "vertical" | "horizontal" | "frame" | "text" | "button" | "image" | "rating",
 *           "id": "native_ad_title", "width": 48 | "match" | "wrap", "height": ..., "text": "Ad",
 *           "children": [element, ...]}
 * </pre>
 * Sizes are in dp, "wrap" when absent; "id" names the holder field that gets the view; "text" is
 * fixed text; only vertical, horizontal and frame take children.
 */
public final class LayoutRenderer {

    private LayoutRenderer() {
    }

    /**
     * Returns the root, tagged with a new holderType instance whose template id fields hold the
     * matching views, or null when the layout can't be built.
     */
    @Nullable
    public static View render(@NonNull Context context,
                              @NonNull JSONObject layout,
                              @Nullable ViewGroup parent,
                              @NonNull Class<?> holderType) {
        // A bad element, a failed reflective call or a view of the wrong type for a holder field
        // all end here as null, so no half-built tree is returned.
        try {
            // Filled with id to view while the tree is built; a repeated id keeps the view
            // registered last.
            Map<String, View> views = new HashMap<>();
            NativeAdView root = new NativeAdView(context);
            // The root's own size comes from the layout object itself, not from a child entry.
            addChildren(context, root, layout.optJSONArray("children"), views);
            root.setLayoutParams(rootParams(parent, size(context, layout, "width"), size(context, layout, "height")));
            // The holder is made last, once every id in the tree is in views.
            root.setTag(createHolder(holderType, views));
            return root;
        } catch (JSONException | ReflectiveOperationException | ClassCastException e) {
            Logger.error("Fail to render layout template", e);
            return null;
        }
    }

    @NonNull
    private static View build(@NonNull Context context, @NonNull JSONObject element, @NonNull Map<String, View> views)
            throws JSONException {
        // A missing type throws here, and an unknown one throws below, so either fails the whole
        // render.
        String type = element.getString("type");
        View view;
        switch (type) {
            case "vertical":
            case "horizontal":
                LinearLayout linearLayout = new LinearLayout(context);
                linearLayout.setOrientation("vertical".equals(type) ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
                view = linearLayout;
                break;
            case "frame":
                view = new FrameLayout(context);
                break;
            case "text":
                view = new TextView(context);
                break;
            case "button":
                view = new Button(context);
                break;
            case "image":
                ImageView imageView = new ImageView(context);
                imageView.setAdjustViewBounds(true);
                view = imageView;
                break;
            case "rating":
                // Small style, with the indicator flag set so the bar only shows a rating and
                // ignores touches.
                RatingBar ratingBar = new RatingBar(context, null, android.R.attr.ratingBarStyleSmall);
                ratingBar.setIsIndicator(true);
                view = ratingBar;
                break;
            default:
                throw new JSONException("Unknown view type " + type);
        }
        // Button extends TextView, so text applies to both; other types ignore it.
        if (element.has("text") && view instanceof TextView) {
            ((TextView) view).setText(element.getString("text"));
        }
        // Only vertical, horizontal and frame are ViewGroups here; children on any other element
        // are ignored.
        if (view instanceof ViewGroup) {
            addChildren(context, (ViewGroup) view, element.optJSONArray("children"), views);
        }
        // A missing id registers nothing. Children are built first, so a child's id is put before
        // its container's.
        String id = element.optString("id", null);
        if (id != null) {
            views.put(id, view);
        }
        return view;
    }

    private static void addChildren(@NonNull Context context, @NonNull ViewGroup container,
                                    @Nullable JSONArray children, @NonNull Map<String, View> views)
            throws JSONException {
        // No array means an empty container; an entry that is not an object throws.
        if (children == null) {
            return;
        }
        for (int i = 0; i < children.length(); i++) {
            JSONObject child = children.getJSONObject(i);
            // Plain ViewGroup.LayoutParams; addView converts params the container doesn't accept
            // into its own kind.
            container.addView(build(context, child, views),
                    new ViewGroup.LayoutParams(size(context, child, "width"), size(context, child, "height")));
        }
    }

    /**
     * A number is dp scaled to pixels and rounded: 48 at density 2.0 gives 96. "match" gives
     * MATCH_PARENT; anything else, absence included, gives WRAP_CONTENT.
     */
    private static int size(@NonNull Context context, @NonNull JSONObject element, @NonNull String key) {
        Object value = element.opt(key);
        if (value instanceof Number) {
            return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    ((Number) value).floatValue(), context.getResources().getDisplayMetrics()));
        }
        return "match".equals(value) ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Params of the parent's own kind, made by its generateLayoutParams, which is protected.
     */
    @NonNull
    private static ViewGroup.LayoutParams rootParams(@Nullable ViewGroup parent, int width, int height)
            throws ReflectiveOperationException {
        // With no parent these are returned as they are.
        ViewGroup.LayoutParams params = new ViewGroup.MarginLayoutParams(width, height);
        if (parent != null) {
            // Looked up on ViewGroup, but invoke dispatches to the parent's own override, so the
            // params come out as its kind.
            Method generate = ViewGroup.class.getDeclaredMethod("generateLayoutParams", ViewGroup.LayoutParams.class);
            generate.setAccessible(true);
            params = (ViewGroup.LayoutParams) generate.invoke(parent, params);
        }
        return params;
    }

    /**
     * The holder may be a private class, so its constructor and fields are opened first.
     */
    @NonNull
    private static Object createHolder(@NonNull Class<?> holderType, @NonNull Map<String, View> views)
            throws ReflectiveOperationException {
        // The holder needs a no-argument constructor; without one this throws and render returns
        // null.
        Constructor<?> constructor = holderType.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object holder = constructor.newInstance();
        // Only fields declared on holderType itself are filled; annotated fields whose id is not
        // in the tree stay unset.
        for (Field field : holderType.getDeclaredFields()) {
            TemplateViewId templateViewId = field.getAnnotation(TemplateViewId.class);
            View view = templateViewId != null ? views.get(templateViewId.id()) : null;
            if (view != null) {
                field.setAccessible(true);
                // cast throws ClassCastException when the view doesn't fit the field's type, and
                // render catches it.
                field.set(holder, field.getType().cast(view));
            }
        }
        return holder;
    }
}
