/*
 * Declares an empty class with no fields or methods.
 */
package com.minevel.Utilities;

public class CheckDebugEnabled {
}
