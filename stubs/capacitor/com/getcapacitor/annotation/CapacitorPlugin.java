package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for Capacitor's CapacitorPlugin annotation: the name that the web page calls the plugin by. */
@Retention(RetentionPolicy.RUNTIME)
public @interface CapacitorPlugin {
    /**
     * Capacitor's annotation also declares permissions and request codes.
     */
    String name();
}
