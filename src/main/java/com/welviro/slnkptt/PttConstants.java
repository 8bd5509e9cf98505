/*
 * Declares a final class with no fields, methods or constructors.
 */
package com.welviro.slnkptt;

public final class PttConstants
{
}
