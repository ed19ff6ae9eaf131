/*
 * Plain holder for one gift's ID, name, price and sender.
 */
package com.ixberel.machi;

public class GiftObject {

    public String giftID = "";
    public String name = "";
    public int price = 0;
    public String senderUserID = "";
}
