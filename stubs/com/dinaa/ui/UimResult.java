// Stand-in (stubs/) for the web framework this project was written for: only what the project calls.
package com.dinaa.ui;

/**
 * What a module chose to show: its page, a panel of a section, a JSP, or the page of the module
 * it jumped to.
 */
public class UimResult
{
	public final String kind;
	public final int section;
	public final String panel;
	public final String jsp;
	public final UimHelper jumpedTo;

	public UimResult(String kind, int section, String panel, String jsp, UimHelper jumpedTo)
	{
		this.kind = kind;
		this.section = section;
		this.panel = panel;
		this.jsp = jsp;
		this.jumpedTo = jumpedTo;
	}
}
