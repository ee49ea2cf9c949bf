package eu.caldevex.digame;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Registered by MainActivity so the web layer finds DigameSettings in the bridge; this code calls
 * no method of it.
 */
@CapacitorPlugin(name = "DigameSettings")
public class DigameSettingsPlugin extends Plugin {}
