/*
 * Declares a final utility class that has no members.
 */
package com.welviro.slnkptt.views;

public final class ViewsUtil {
}
