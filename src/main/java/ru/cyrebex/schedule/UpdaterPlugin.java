package ru.cyrebex.schedule;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Registered by MainActivity; the page calls no method of it. */
@CapacitorPlugin(name = "Updater")
public class UpdaterPlugin extends Plugin {}
