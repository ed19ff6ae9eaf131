/*
 * Holds one prize's name, price, remaining count, descriptions, picture URL, ID and finish time.
 */
package com.ixberel.machi;

public class PrizeObject {
	public String name = "";
	public int price = 0;
	public int remaining = 0;
	public String shortDescription = "";
	public String longDescription = "";
	public String pictureUrl = "";
	public String prizeID = "";
	public String finishTime = "";
}
