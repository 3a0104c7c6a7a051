/*
 * Empty class; ISDEPlus uses its Class object as the key for stored density values.
 */
package de.jw.morp.run;

public class SDE {
}
