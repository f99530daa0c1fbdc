/*
 * Subclass of MainActivity that inherits all of its behavior and adds nothing.
 */
package eu.chainfire.firepaper.fivehundredpx;

public class MainActivityTV extends MainActivity {

}
