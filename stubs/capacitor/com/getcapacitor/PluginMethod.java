package com.getcapacitor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for Capacitor's PluginMethod annotation: only methods that carry it can be called from the web page. */
@Retention(RetentionPolicy.RUNTIME)
public @interface PluginMethod {}
