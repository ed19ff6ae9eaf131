/*
 * A plain holder for one album grid entry: its file name plus selection and add-button flags.
 */
package com.ixberel.machi;

public class AlbumPicture {
    public Boolean isSelected;
    public String fileName;
    public Boolean isAddButton;
    public AlbumPicture() {
        isSelected = false;
        fileName = "";
        isAddButton = false;
    }
}
