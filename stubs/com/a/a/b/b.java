/*
 * Stand-in for the root shell library's command type (com.a.a.b.b), which cannot be had here:
 * the shell lines one com.a.a.a_2 shell runs. Only the members the app uses are present.
 */
package com.a.a.b;

public class b {

	/** The shell lines to run, in order. */
	public final String[] commands;

	/**
	 * @param id the caller's number for the command; this stand-in does not use it
	 */
	public b(int id, String[] commands) {
		this.commands = commands;
	}
}
