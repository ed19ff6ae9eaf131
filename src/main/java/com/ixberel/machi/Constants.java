/*
 * Holds the SQL that sets up unique indexes and the emoji texts. IF NOT EXISTS lets the index
 * statements run on every open without failing on an index already there. The emoji array has 84
 * entries, seven rows of twelve, so the matching drawables go up to emoji_84.
 */
package com.ixberel.machi;

public class Constants {

    /**
     * Unique keys, so REPLACE INTO overwrites a row instead of adding a second one.
     */
    public static final String[] CREATE_INDEX_SQL_ARRAY = {
            "CREATE UNIQUE INDEX IF NOT EXISTS `user_userID` ON `User` (`userID`);",
            "CREATE UNIQUE INDEX IF NOT EXISTS `message_messageID` ON `Message` (`messageID`);",
            "CREATE UNIQUE INDEX IF NOT EXISTS `chatThread_userID` ON `ChatThread` (`userID`);"
    };

    /**
     * The text of each emoji; index i is shown with the drawable emoji_(i + 1).
     */
    public static final String[] EMOJI_SET_VALUES = {
            "😀", "😁", "😂", "😃", "😄", "😅", "😆", "😇", "😈", "😉", "😊", "😋",
            "😌", "😍", "😎", "😏", "😐", "😑", "😒", "😓", "😔", "😕", "😖", "😗",
            "😘", "😙", "😚", "😛", "😜", "😝", "😞", "😟", "😠", "😡", "😢", "😣",
            "😤", "😥", "😦", "😧", "😨", "😩", "😪", "😫", "😬", "😭", "😮", "😯",
            "😰", "😱", "😲", "😳", "😴", "😵", "😶", "😷", "😸", "😹", "😺", "😻",
            "😼", "😽", "😾", "😿", "🙀", "🙁", "🙂", "🙃", "🙄", "🙅", "🙆", "🙇",
            "🙈", "🙉", "🙊", "🙋", "🙌", "🙍", "🙎", "🙏", "❤", "👍", "👎", "👏"
    };
}
