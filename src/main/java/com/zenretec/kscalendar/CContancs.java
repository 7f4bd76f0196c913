/*
 * Holds one shared integer constant, PLANREPLAYREQUEST, set to 1.
 */
package com.zenretec.kscalendar;

public class CContancs {
	   public static final int PLANREPLAYREQUEST=1;
}
