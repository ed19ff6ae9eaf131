/*
 * Lets the user write a text post, optionally attach a photo, and publish it. Tapping the photo
 * view opens a picker that launches a gallery pick or camera capture. onActivityResult turns the
 * returned image into a large copy and a thumbnail, saves both under paired UUID file names and
 * uploads them. On success it stores the large file's name in picture. The post menu action sends
 * the trimmed message and the current picture name through ConnectionService.postAction and closes
 * the screen once the server accepts it.
 */
package com.ixberel.machi;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.ixberel.machi.Views.MyImageView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class PublishPostActivity extends HandyFragmentActivity {
    EditText messageEditText;
    MyImageView photoImageView;
    /**
     * Holds the file name of the last successfully uploaded photo. It changes only in the upload's
     * didComplete callback, so posting during an upload sends the earlier value.
     */
    String picture = "";
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.setContentView(R.layout.publish_post);
        
        messageEditText = (EditText)this.findViewById(R.id.messageEditText);
        photoImageView = (MyImageView)this.findViewById(R.id.photoImageView);
        
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(this.getString(R.string.publish_post));
        
        photoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> titles = Arrays.asList(PublishPostActivity.this.getString(R.string.choose_photo),PublishPostActivity.this.getString(R.string.take_photo));
                
                PublishPostActivity.this.showPickerDialog(titles, new HandyOnClickListener() {
                    @Override
                    public void didClickOnItem(int index) {
                        // The keyboard is hidden before the chooser or camera screen takes over.
                        PublishPostActivity.this.hideKeyboard();
                        
                        // The index follows the order of titles built above: 0 picks from the
                        // gallery and 1 takes a photo.
                        if (index == 0) {
                            PublishPostActivity.this.startPickImageIntent();
                        } else if (index == 1) {
                            PublishPostActivity.this.startTakePictureIntent();
                        }
                    }
                });
            }
        });
        
        
        // Caps the message at 1000 characters; LengthFilter cuts off typed or pasted text beyond
        // that limit.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(1000);
        messageEditText.setFilters(FilterArray);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.publish_post_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemID = item.getItemId();
        
        if (menuItemID == android.R.id.home) {
            // There is no return here; since home never equals action_post, control falls through
            // to return true.
            this.finish();
        }
        
        if (menuItemID == R.id.action_post) {
            
            // Trimming makes a message of only spaces or newlines count as empty.
            String message = messageEditText.getText().toString().trim();
            
            if (message.isEmpty()) {
                this.showToast(this.getString(R.string.can_not_be_empty));
                // Only an empty message returns false; every other path returns true, including
                // while the request is still running.
                return false;
            }
            
            this.showProgressDialog();
            ConnectionService.postAction(message, picture, new ConnectionService.RequestDelegate() {
                @Override
                public void onResult(boolean success, HashMap<String, Object> result) {
                    PublishPostActivity.this.hideProgressDialog();
                    
                    if (success == true) {
                        // On success the cached "self" posts are cleared before RESULT_OK is set
                        // and the activity finishes, so the caller can react to the new post.
                        Singleton.postDataObject.clearPosts("self");
                        
                        PublishPostActivity.this.showCompleteToast();
                        PublishPostActivity.this.setResult(RESULT_OK);
                        PublishPostActivity.this.finish();
                        
                    } else {
                        // On failure the screen stays open with the message intact, so the user
                        // can retry.
                        PublishPostActivity.this.showNetworkUnstableToast();
                    }
                }
            });
        }
        
        return true;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        Boolean hasGotPicture = false;
        String filePath = "";
        
        // 200: camera capture, 100: gallery pick
        if (requestCode == 200 && resultCode == RESULT_OK) {
            hasGotPicture = true;
            filePath = Singleton.getExternalTempImagePath();
        } else if (requestCode == 100 && resultCode == RESULT_OK) {
            if (data != null && data.getData() != null) {
                filePath = Singleton.getRealPathFromURI(data.getData(), this);
                // When the URI has no resolvable file path, the stream is decoded with
                // getBitmapOptions(2) and written as a JPEG under a fresh UUID name in the media
                // folder. Any exception there is ignored, and hasGotPicture is still set.
                if (filePath == null) {
                    filePath = Singleton.getExternalMediaFolderPath() + Singleton.getUUIDFileName("jpg");
                    try (InputStream input = this.contentResolver.openInputStream(data.getData())) {
                        BitmapHelper.saveBitmap(BitmapFactory.decodeStream(input, null, BitmapHelper.getBitmapOptions(2)),filePath , Bitmap.CompressFormat.JPEG);
                    } catch (Exception e) {}
                }
                hasGotPicture = true;
            } else {
                // fail to get image URI
                Singleton.log("Pick Image Error!");
            }
        }
        
        if (hasGotPicture) {
            
            Singleton.log("filePath: " + filePath);
            
            // Two bitmaps are decoded from the same source with different size arguments. The flow
            // continues only if both are non-null; otherwise it shows an error toast.
            Bitmap large = BitmapHelper.getBitmap(filePath, 360000);
            Bitmap thumbnail = BitmapHelper.getBitmap(filePath, 40000);
            
            if (large != null && thumbnail != null) {
                
                final String pictureFileName = Singleton.getUUIDFileName("jpg");
                // The thumbnail reuses the large image's UUID name with a prefix, so the pair
                // share one identifier, e.g. X.jpg and THUMBNAIL_X.jpg.
                final String thumbnailPictureFileName = "THUMBNAIL_"  + pictureFileName;
                
                BitmapHelper.saveBitmap(large,Singleton.getExternalMediaFolderPath() + pictureFileName , Bitmap.CompressFormat.JPEG);
                BitmapHelper.saveBitmap(thumbnail,Singleton.getExternalMediaFolderPath() + thumbnailPictureFileName , Bitmap.CompressFormat.JPEG);
                
                this.showProgressDialog();
                // The uploader receives bare file names, not paths, with the large image first and
                // the thumbnail second.
                ArrayList<String> filesToUpload = new ArrayList<String>();
                filesToUpload.add(pictureFileName);
                filesToUpload.add(thumbnailPictureFileName);
                
                MultiFileUploader uploader = new MultiFileUploader(filesToUpload);
                uploader.startUpload(new MultiFileUploader.MultiFileUploaderCallback() {
                    @Override
                    public void didComplete() {
                        PublishPostActivity.this.hideProgressDialog();
                        PublishPostActivity.this.showCompleteToast();
                        
                        // picture is assigned only after both files upload. A failed upload leaves
                        // any earlier photo name in place.
                        picture = pictureFileName;
                        
                        // The preview reloads the saved thumbnail from disk rather than reusing
                        // the in-memory bitmap.
                        photoImageView.setImageBitmap(BitmapHelper.getBitmap(Singleton.getExternalMediaFolderPath() + thumbnailPictureFileName, 1));
                    }
                    
                    @Override
                    public void didFail() {
                        PublishPostActivity.this.hideProgressDialog();
                        PublishPostActivity.this.showToast(PublishPostActivity.this.getString(R.string.upload_fail), R.drawable.sad);
                        
                    }
                });
                
            } else {
                this.showToast(this.getString(R.string.error_occur_prompt),R.drawable.sad);
            }
        }
    }
}
