/*
 * Shows one user's album as a grid of pictures whose file names arrive in the launching intent.
 * For the signed-in user's own album, the grid adds a leading add-photo cell, and a menu item
 * switches `mode` between browsing (0) and select-to-delete (1). `albumPicturesList` and `mode`
 * are shared by the click listener, `GridImageAdapter.getCount` and `getView`, so the one-cell
 * offset for the add button must stay consistent in all three. After an upload or a deletion, the
 * whole remaining list of file names is sent as JSON under "album" through
 * `ConnectionService.sendUpdateUserInfo`.
 */
package com.ixberel.machi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.ixberel.machi.Views.AlbumGridRow;
import com.ixberel.machi.Views.MyImageView;
import com.ixberel.machi.Views.UserListRow;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class AlbumCollectionActivity extends HandyFragmentActivity {
    GridView gridView;
    GridImageAdapter gridImageAdapter;
    ArrayList<String> pictureListArray;
    String userID;
    int albumType;
    Boolean isSelfAlbum;
    /**
     * 0 means browsing, with the add cell at position 0. 1 means select-to-delete, with no add
     * cell, so positions index `albumPicturesList` directly.
     */
    int mode = 0;
    /**
     * The working model for the grid. `pictureListArray` only seeds it in `onCreate`, and later
     * edits touch this list alone.
     */
    private ArrayList<AlbumPicture> albumPicturesList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_collection);

        Bundle extras = getIntent().getExtras();
        // Defaults to "" so the `equals` call on the next line cannot fail on a missing user ID.
        userID = extras.getString("EXTRA_USER_ID", "");
        // `EXTRA_PICTURE_LIST` must be present, because the loop below calls `size()` on it
        // without a null check.
        pictureListArray = extras.getStringArrayList("EXTRA_PICTURE_LIST");
        albumType = extras.getInt("EXTRA_ALBUM_TYPE", 0);
        isSelfAlbum = userID.equals(Singleton.myUserID());

        albumPicturesList = new ArrayList<AlbumPicture>();
        for (int i = 0; i < pictureListArray.size(); i++) {
            AlbumPicture tempPicture = new AlbumPicture();
            tempPicture.fileName = pictureListArray.get(i);
            albumPicturesList.add(tempPicture);
        }
        Singleton.log("count:" + albumPicturesList.size());

        gridView = (GridView) findViewById(R.id.gridview);
        // Instance of GridImageAdapter class
        gridImageAdapter = new GridImageAdapter(this);
        gridView.setAdapter(gridImageAdapter);
        /**
         * On Click event for Single Gridview Item
         * */
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                // Maps the grid position to a list index. For example, in browse mode on your own
                // album, tapping position 3 opens picture index 2, because position 0 is the add
                // cell.
                if (isSelfAlbum) {
                    if (mode == 0) {
                        if (position == 0) {
                            showUploadPhotoActionPicker();
                        } else {
                            openPhotoBrowserAction(position - 1);
                        }
                    } else {
                        // In select mode there is no add cell, so the position is the list index
                        // itself. `deletePictureAction` later removes the pictures whose
                        // `isSelected` is set.
                        AlbumGridRow albumGridRow = (AlbumGridRow) v;
                        albumGridRow.changeAndReloadSelectUI(albumPicturesList.get(position));
                    }
                } else {
                    openPhotoBrowserAction(position);
                }
            }
        });

        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.album);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.album_collection_menu, menu);
        // Hiding the edit item for other users' albums means `mode` can only leave 0 when
        // `isSelfAlbum` is true.
        if (!isSelfAlbum) {
            menu.findItem(R.id.action_edit_or_complete).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemID = item.getItemId();
        if (menuItemID == android.R.id.home) {
            finish();
        }
        if (menuItemID == R.id.action_edit_or_complete) {
            // Entering select mode only needs a redraw: `getCount` drops the add cell, and every
            // position shifts down by one.
            if (mode == 0) {
                mode = 1;
                item.setTitle(R.string.complete);
                actionBar.setTitle(R.string.select_to_delete);
                gridImageAdapter.notifyDataSetChanged();
            } else if (mode == 1) {
                mode = 0;
                item.setTitle(R.string.delete);
                actionBar.setTitle(R.string.album);
                // Leaving select mode applies the deletion. `deletePictureAction` also notifies
                // the adapter, so the add cell comes back.
                deletePictureAction();
            }
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Boolean hasGotPicture = false;
        String filePath = "";
        // Request code 200 reads a fixed temporary image path. Request code 100 reads the URI
        // returned in `data`.
        if (requestCode == 200 && resultCode == RESULT_OK) {
            hasGotPicture = true;
            filePath = Singleton.getExternalTempImagePath();
        } else if (requestCode == 100 && resultCode == RESULT_OK) {
            if (data != null && data.getData() != null) {
                filePath = Singleton.getRealPathFromURI(data.getData(), this);
                if (filePath == null) {
                    // No local path for this URI: copy the picked image into the media folder
                    filePath = Singleton.getExternalMediaFolderPath() + Singleton.getUUIDFileName("jpg");
                    try (InputStream input = contentResolver.openInputStream(data.getData())) {
                        Bitmap bitmapPicture = BitmapFactory.decodeStream(input, null, BitmapHelper.getBitmapOptions(2));
                        BitmapHelper.saveBitmap(bitmapPicture, filePath, Bitmap.CompressFormat.JPEG);
                    } catch (Exception e) {
                    }
                }
                // This is set even if the copy above threw, since that exception is swallowed.
                hasGotPicture = true;
            } else {
                Singleton.log("Pick Image Error!");
            }
        }
        if (hasGotPicture) {
            Singleton.log("filePath: " + filePath);
            // Decodes two sizes from the same source. Both must decode, or the error toast is
            // shown and nothing is uploaded.
            final Bitmap large = BitmapHelper.getBitmap(filePath, 360000);
            Bitmap thumbnail = BitmapHelper.getBitmap(filePath, 40000);
            if (large != null && thumbnail != null) {
                final String pictureFileName = Singleton.getUUIDFileName("jpg");
                // The thumbnail shares the picture's UUID name behind a "THUMBNAIL_" prefix, so
                // either file name can be derived from the other.
                String thumbnailPictureFileName = "THUMBNAIL_" + pictureFileName;
                BitmapHelper.saveBitmap(
                        large, Singleton.getExternalMediaFolderPath() + pictureFileName, Bitmap.CompressFormat.JPEG);
                BitmapHelper.saveBitmap(
                        thumbnail, Singleton.getExternalMediaFolderPath() + thumbnailPictureFileName, Bitmap.CompressFormat.JPEG);
                showProgressDialog();
                ArrayList<String> filesToUpload = new ArrayList<>();
                filesToUpload.add(pictureFileName);
                filesToUpload.add(thumbnailPictureFileName);
                MultiFileUploader uploader = new MultiFileUploader(filesToUpload);
                uploader.startUpload(new MultiFileUploader.MultiFileUploaderCallback() {
                    @Override
                    public void didComplete() {
                        hideProgressDialog();
                        showCompleteToast();

                        AlbumPicture albumPicture = new AlbumPicture();
                        albumPicture.fileName = pictureFileName;
                        // Inserting at index 0 puts the new picture first. In browse mode that is
                        // grid position 1, right after the add cell.
                        albumPicturesList.add(0, albumPicture);
                        gridImageAdapter.notifyDataSetChanged();

                        // The full current list is sent, not just the new name, so the "album"
                        // value mirrors `albumPicturesList` after the insert.
                        ArrayList<String> newPictureList = new ArrayList<>();
                        for (int i = 0; i < albumPicturesList.size(); i++) {
                            newPictureList.add(albumPicturesList.get(i).fileName);
                        }

                        HashMap<String, Object> dict = new HashMap<>();
                        dict.put("album", Singleton.toJSON(newPictureList));
                        ConnectionService.sendUpdateUserInfo(dict, new ConnectionService.RequestDelegate() {
                            @Override
                            public void onResult(boolean success, HashMap<String, Object> data) {
                                if (success) {
                                    showCompleteToast();
                                }
                            }
                        });
                    }
                    @Override
                    public void didFail() {
                        hideProgressDialog();
                        // On failure the local list is left unchanged, because the insert happens
                        // only in `didComplete`.
                        showToast(getString(R.string.upload_fail), R.drawable.sad);
                    }
                });
            } else {
                showToast(getString(R.string.error_occur_prompt), R.drawable.sad);
            }
        }
    }

    private void deletePictureAction() {
        ArrayList<String> notDeleteList = new ArrayList<>();
        // Walking backwards lets `remove(i)` run without shifting indexes not yet visited.
        // Inserting at the front keeps the survivors in their original order. Example: [a,
        // b(selected), c] gives i=2 → [c], i=1 removes b, i=0 → [a, c].
        for (int i = albumPicturesList.size() - 1; i >= 0; i--) {
            if (albumPicturesList.get(i).isSelected) {
                albumPicturesList.remove(i);
            } else {
                notDeleteList.add(0, albumPicturesList.get(i).fileName);
            }
        }
        // The grid updates before the request is sent. The server result only decides whether the
        // completion toast appears.
        gridImageAdapter.notifyDataSetChanged();

        HashMap<String, Object> dict = new HashMap<>();
        dict.put("album", Singleton.toJSON(notDeleteList));
        ConnectionService.sendUpdateUserInfo(dict, new ConnectionService.RequestDelegate() {
            @Override
            public void onResult(boolean success, HashMap<String, Object> data) {
                if (success) {
                    showCompleteToast();
                }
            }
        });
    }

    private void showUploadPhotoActionPicker() {
        // The order of the titles must match the index checks in `didClickOnItem`: 0 picks a
        // photo, 1 takes one.
        List<String> titles = Arrays.asList(getString(R.string.choose_photo), getString(R.string.take_photo));
        showPickerDialog(titles, new HandyOnClickListener() {
            @Override
            public void didClickOnItem(int index) {
                if (index == 0) {
                    startPickImageIntent();
                } else if (index == 1) {
                    startTakePictureIntent();
                }
            }
        });
    }

    /**
     * `index` is already a list index; callers subtract the add cell before calling. The viewer
     * receives every file name, plus this starting position.
     */
    private void openPhotoBrowserAction(int index) {
        ArrayList<String> imageFilePaths = new ArrayList<>();
        for (int i = 0; i < albumPicturesList.size(); i++) {
            imageFilePaths.add(albumPicturesList.get(i).fileName);
        }
        Intent intent =
                new Intent().setClass(AlbumCollectionActivity.this, MultiPhotoViewerActivity.class);
        intent.putExtra("IS_BROWSING_USER_PROFILE_PICTURES", isSelfAlbum);
        intent.putExtra("INITIAL_IMAGE_POSTION", index);
        intent.putExtra("EXTRA_ALBUM_TYPE", albumType);
        intent.putStringArrayListExtra("IMAGE_FILE_PATH_ARRAY", imageFilePaths);
        startActivity(intent);
    }

    /**
     * An inner class, so it reads the activity's `isSelfAlbum`, `mode` and `albumPicturesList`
     * directly. Changes to them show up only after `notifyDataSetChanged`.
     */
    public class GridImageAdapter extends BaseAdapter {

        private Context mContext;

        public GridImageAdapter(Context c) {
            mContext = c;
        }

        // In own album outside edit mode, the first cell is the add-photo button
        @Override
        public int getCount() {
            // Example: an own album with 5 pictures shows 6 cells in browse mode and 5 in select
            // mode.
            return isSelfAlbum ?
                    (mode == 0 ? albumPicturesList.size() + 1 : albumPicturesList.size()) :
                    albumPicturesList.size();
        }

        @Override
        public Object getItem(int position) {
            // Item and ID are unused. Clicks and rendering work from the position alone.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View rowView, ViewGroup parent) {

            View view;

            // The add cell is built fresh on every call rather than reused from `rowView`.
            if (position == 0 && isSelfAlbum && mode == 0) {
                MyImageView imageView;
                imageView = new MyImageView(mContext);
                view = imageView;
                imageView.setBackgroundResource(R.drawable.register_camera);
                imageView.setLayoutParams(new GridView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.makeItSquare = true;
            } else {

                if ((rowView == null || !rowView.getClass().equals(UserListRow.class))) {
                    rowView = new AlbumGridRow(mContext);
                }

                AlbumGridRow albumGridRow = (AlbumGridRow) rowView;
                if (isSelfAlbum) {
                    if (mode == 0) {
                        // Subtracting one matches the extra add cell counted in `getCount`.
                        albumGridRow.reloadUI(albumPicturesList.get(position - 1));
                    } else {
                        albumGridRow.reloadUI(albumPicturesList.get(position));
                    }
                } else {
                    albumGridRow.reloadUI(albumPicturesList.get(position));
                }

                view = rowView;
            }

            return view;
        }

    }

}
