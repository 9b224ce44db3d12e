/*
 * Declares a public class in this package that has no members.
 */
package com.raldelia.lib;

public class A {
}
