/*
 * Shows up to three users side by side as square cells in one row of a grid. Each reload gathers
 * the three cells into a list, sizes them from the screen width, and maps row number startIndex to
 * the users at positions startIndex*3 through startIndex*3+2. The users come either from the
 * shared Singleton.nearbyUsers list or from a list the caller passes in. Cells past the end of the
 * list are hidden, and a click on a shown cell goes to the click listener inherited from UserRow.
 */
package com.ixberel.machi.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.ixberel.machi.R;
import com.ixberel.machi.Singleton;
import com.ixberel.machi.UserObject;

import java.util.ArrayList;

public class UserGridRow extends UserRow{
    
    /**
     * Looked up from the inflated layout only in the single-argument constructor; both reload
     * methods read them from there.
     */
    UserGridCellView userGridCellView1, userGridCellView2, userGridCellView3;

    public UserGridRow(Context context) {
        super(context);
        
        LayoutInflater.from(context).inflate(R.layout.user_grid_row, this);
        
        userGridCellView1 = (UserGridCellView) findViewById(R.id.userGridCellView1);
        userGridCellView2 = (UserGridCellView) findViewById(R.id.userGridCellView2);
        userGridCellView3 = (UserGridCellView) findViewById(R.id.userGridCellView3);
    }

    public UserGridRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public UserGridRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public void reloadCellWithUserID(String userID) {
        
    }
    
    /**
     * Same steps as reloadCellWithUserObjects, but the users always come from the shared
     * Singleton.nearbyUsers list.
     */
    public void reloadCellWithStartIndex(int startIndex) {
        
        ArrayList<UserGridCellView> userGridCellViews = new ArrayList<UserGridCellView>();
        userGridCellViews.add(userGridCellView1);
        userGridCellViews.add(userGridCellView2);
        userGridCellViews.add(userGridCellView3);
        
        // Subtracts four 7dp gaps from the screen width and splits the rest into three; for
        // example a 1080px screen with dpToPixel(7) returning 21 gives (1080 - 84) / 3 = 332px per
        // cell.
        int CELL_WIDTH = (Singleton.SCREEN_WIDTH - Singleton.dpToPixel(7) * 4) / 3;
        
        for (int i = 0; i < 3; i++) {
            final UserGridCellView userGridCellView = userGridCellViews.get(i);
            userGridCellView.getLayoutParams().width = CELL_WIDTH;
            // The height is set to the same value as the width so each cell is square.
            userGridCellView.getLayoutParams().height = CELL_WIDTH;
            
            // Example: row 2 covers users 6, 7 and 8, so if the list holds 7 users, cell 0 shows
            // user 6 and cells 1 and 2 are hidden.
            int userObjectIndex = startIndex * 3 + i;
            
            if (userObjectIndex < Singleton.nearbyUsers.size()) {
                final UserObject userObject = Singleton.nearbyUsers.get(userObjectIndex);
                userGridCellView.reloadCellWithUserObject(userObject);
                
                // userClickListener is read when the click happens, so a listener set after this
                // reload still receives the click.
                userGridCellView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (userClickListener != null) {
                            userClickListener.didClickOnUser(userObject.userID);
                        }
                    }
                });
                
                userGridCellView.setVisibility(VISIBLE);
            } else {
                // GONE rather than INVISIBLE, so an empty cell takes no space in the last, partly
                // filled row.
                userGridCellView.setVisibility(GONE);
            }
        }
    }
    
    /**
     * Like reloadCellWithStartIndex, but reads from userArray, which must not be null because its
     * size is read for every cell.
     */
    public void reloadCellWithUserObjects(ArrayList<UserObject> userArray, int startIndex) {
        
        ArrayList<UserGridCellView> userGridCellViews = new ArrayList<UserGridCellView>();
        userGridCellViews.add(userGridCellView1);
        userGridCellViews.add(userGridCellView2);
        userGridCellViews.add(userGridCellView3);
        
        int CELL_WIDTH = (Singleton.SCREEN_WIDTH - Singleton.dpToPixel(7) * 4) / 3;
        
        for (int i = 0; i < 3; i++) {
            final UserGridCellView userGridCellView = userGridCellViews.get(i);
            userGridCellView.getLayoutParams().width = CELL_WIDTH;
            userGridCellView.getLayoutParams().height = CELL_WIDTH;
            
            int userObjectIndex = startIndex * 3 + i;
            
            if (userObjectIndex < userArray.size()) {
                final UserObject userObject = userArray.get(userObjectIndex);
                userGridCellView.reloadCellWithUserObject(userObject);
                
                userGridCellView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (userClickListener != null) {
                            userClickListener.didClickOnUser(userObject.userID);
                        }
                    }
                });
                
                userGridCellView.setVisibility(VISIBLE);
            } else {
                userGridCellView.setVisibility(GONE);
            }
        }
    }
}
