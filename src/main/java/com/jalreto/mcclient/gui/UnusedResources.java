/*
 * Declares a final class with no members, so it defines nothing.
 */
package com.jalreto.mcclient.gui;

public final class UnusedResources {
}
