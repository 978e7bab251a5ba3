package com.privito.sdk.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a template view holder with the template id of the view it receives.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TemplateViewId {
    /**
     * RUNTIME retention keeps the id readable by reflection on the holder's fields.
     */
    String id();
}
