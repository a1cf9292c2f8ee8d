/*
 * Mutable tag record with an id starting at -1, a name, an order index and a list of BigInteger
 * members.
 */
package com.ag44.zapette2;

import java.math.BigInteger;
import java.util.ArrayList;

public class TVHTag
{

	public int tagId = -1 ;
	public String tagName = "";
	public int tagIndex = 0 ; // Ordre d'apparition
	public int tagTitledIcon = 0 ;
	public ArrayList<BigInteger> tabMembers = new ArrayList<BigInteger>();
	
	public TVHTag()
	{ }
}
