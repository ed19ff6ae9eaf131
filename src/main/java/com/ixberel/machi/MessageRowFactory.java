/*
 * Maps a message type string to the row view that draws it, and tests whether an existing row
 * already fits a type, so a list can choose between reusing a row and building a new one.
 */
package com.ixberel.machi;

import android.content.Context;

import com.ixberel.machi.Views.AudioMessageRow;
import com.ixberel.machi.Views.GiftMessageRow;
import com.ixberel.machi.Views.ImageMessageRow;
import com.ixberel.machi.Views.LockedMessageRow;
import com.ixberel.machi.Views.MessageRow;
import com.ixberel.machi.Views.StickerMessageRow;
import com.ixberel.machi.Views.TextMessageRow;
import com.ixberel.machi.Views.UnknownMessageRow;

public class MessageRowFactory {
    
    /**
     * Matching is exact and case-sensitive, so "Text" or any unlisted type yields an
     * UnknownMessageRow. messageType must not be null.
     */
    public static MessageRow getMessageRow(Context context, String messageType) {
        if (messageType.equals("text")) {
            return new TextMessageRow(context);
        }else if(messageType.equals("image")) {
            return new ImageMessageRow(context);
        }else if(messageType.equals("audio")) {
            return new AudioMessageRow(context);
        }else if(messageType.equals("sticker")) {
            return new StickerMessageRow(context);
        }else if(messageType.equals("gift")) {
            return new GiftMessageRow(context);
        }else if(messageType.equals("locked")) {
            return new LockedMessageRow(context);
        }else{
            return new UnknownMessageRow(context);
        }
    }
    
    /**
     * Tells whether an existing row can show this type.
     */
    public static boolean checkType(MessageRow messageRow, String messageType) {
        // Only text, image, audio and locked can match. Sticker, gift and unknown types always
        // return false, so rows for them are never reused.
        return  (messageType.equals("text") && messageRow instanceof TextMessageRow)|| 
                (messageType.equals("image") && messageRow instanceof ImageMessageRow)||
                (messageType.equals("audio") && messageRow instanceof AudioMessageRow)||
                (messageType.equals("locked") && messageRow instanceof LockedMessageRow);
    }
}
