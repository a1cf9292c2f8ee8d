/*
 * Pairs a display label with a source path.
 */
package com.ag44.zapette2;

public class PlayerSource
{
	public String label = "";
	public String file = "";
	public PlayerSource(String label,String file)
	{
		this.label = label;
		this.file = file;
	}
}
