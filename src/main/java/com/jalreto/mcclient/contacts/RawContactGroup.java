/*
 * Holds the raw contact ids of one contact; the list is filled by callers, and this class itself
 * does no sorting.
 */
package com.jalreto.mcclient.contacts;

import java.util.ArrayList;
import java.util.List;

/**
 * The raw contact ids that make up one contact, in ascending order.
 */
final class RawContactGroup {
	final List rawContactIds = new ArrayList();
}
