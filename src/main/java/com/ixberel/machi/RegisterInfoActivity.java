/*
 * Collects a new user's picture, nickname, age and gender before registration continues. onCreate
 * restores each field from Singleton's shared preferences and wires the listeners. Age and gender
 * are committed as soon as they are picked, while the nickname is saved only when the done action
 * passes hasFinishedProfile. A picture goes through onActivityResult twice: the gallery or camera
 * result is sent to cropping, then the cropped result is saved, uploaded, and only after that
 * recorded under "picture". onResume closes the screen once Singleton reports login completed.
 */
package com.ixberel.machi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.ixberel.machi.Views.MyImageView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RegisterInfoActivity extends HandyFragmentActivity{

    //views contains picture, nickname, age, gender
    EditText nicknameEditText;
    Button ageButton;
    ImageButton maleButton, femaleButton;
    MyImageView pictureImageView;
    Button doneButton;
    //end


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_info);

        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.register));

        //start to connect views
        ageButton = (Button)findViewById(R.id.ageButton);
        pictureImageView = (MyImageView)findViewById(R.id.pictureImageView);
        nicknameEditText = (EditText)findViewById(R.id.nicknameEditText);
        maleButton = (ImageButton)findViewById(R.id.maleButton);
        femaleButton = (ImageButton)findViewById(R.id.femaleButton);
        //end


        pictureImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Any stored value other than "male" selects the female button, and a missing value
        // defaults to male, so exactly one button starts selected.
        String gender = Singleton.preferences.getString("gender", "male");
        if(gender.equals("male")){
            maleButton.setSelected(true);
            femaleButton.setSelected(false);
        }
        else{
            maleButton.setSelected(false);
            femaleButton.setSelected(true);
        }


        // The stored picture is the full-size file name. Its thumbnail sits in the external media
        // folder under the same name with the "THUMBNAIL_" prefix, the prefix the upload in
        // onActivityResult writes. An empty name means no picture yet, so the camera placeholder
        // is shown.
        String picture = Singleton.getMyPicture();
        if(!picture.equals("")){
            pictureImageView.setImageBitmap(BitmapHelper.getBitmap(Singleton.getExternalMediaFolderPath() + "THUMBNAIL_" + picture, 1));
        }
        else{
            pictureImageView.setImageResource(R.drawable.register_camera);
        }

        // With no stored age the default 18 is shown, which matches the first picker entry; a
        // stored value of 0 or less leaves the button's layout text.
        int age = Singleton.preferences.getInt("age", 18);
        if(age > 0) {
            ageButton.setText(String.format(getString(R.string.years_old), age));
        }

        String nickname = Singleton.preferences.getString("nickname", "");
        nicknameEditText.setText(nickname);
        // Places the cursor after the restored nickname rather than before it.
        nicknameEditText.setSelection(nicknameEditText.getText().toString().length());
        nicknameEditText.requestFocus();

        nicknameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        pictureImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Asks for confirmation first, then offers gallery or camera. The positions
                // checked below follow the order of titles.
                RegisterInfoActivity.this.showYesNoDialog(getString(R.string.notice), getString(R.string.upload_photo_prompt), new OkOnClickListener() {
                    public void didClickOk() {
                        List<String> titles = Arrays.asList(getString(R.string.choose_photo), getString(R.string.take_photo));
                        showPickerDialog(titles, new HandyOnClickListener() {
                            public void didClickOnItem(int position) {
                                hideKeyboard();
                                if (position == 0) {//select photo from gallery
                                    startPickImageIntent();
                                } else if (position == 1) {//take photo
                                    startTakePictureIntent();
                                }
                            }
                        });
                    }
                });

            }
        });

        ageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> ageList = new ArrayList<String>();
                // Builds 103 entries, ages 18 through 120, so an entry's index plus 18 is its age.
                for (int i = 18; i <= 120; i++) {
                    ageList.add(String.format(getString(R.string.years_old), String.valueOf(i)));

                }
                showPickerDialog(ageList, new HandyOnClickListener() {
                    @Override
                    public void didClickOnItem(int position) {
                        // The position maps back to an age by adding 18: position 0 gives 18 and
                        // position 102 gives 120. The value is committed at once, not when done is
                        // pressed.
                        String ageStr = String.valueOf(position + 18);
                        ageButton.setText(String.format(getString(R.string.years_old), ageStr));
                        Singleton.preferenceEditor.putInt("age", position + 18).commit();
                    }
                });
            }
        });

        maleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gender is committed immediately, and the two buttons are toggled so exactly one
                // stays selected, as the restore in onCreate does.
                Singleton.preferenceEditor.putString("gender", "male");
                Singleton.preferenceEditor.commit();
                maleButton.setSelected(true);
                femaleButton.setSelected(false);
            }
        });

        femaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Singleton.preferenceEditor.putString("gender", "female");
                Singleton.preferenceEditor.commit();
                maleButton.setSelected(false);
                femaleButton.setSelected(true);
            }
        });
    }

    protected void onResume(){
        super.onResume();

        // Once login has completed, returning to this screen closes it rather than showing the
        // form again.
        if(Singleton.loginCompleted()){
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.register_info_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home does not return early; execution falls through to the done check, which cannot
        // match, and the method returns true.
        if(id == android.R.id.home){
            finish();
        }

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_done) {

            // On success the trimmed nickname is saved and RegisterActivity is opened, while this
            // screen stays underneath until onResume finds login completed.
            if(hasFinishedProfile()){

                hideKeyboard();
                String nickname = nicknameEditText.getText().toString().trim();

                Singleton.preferenceEditor.putString("nickname", nickname);
                Singleton.preferenceEditor.commit();

                startActivity(new Intent().setClass(RegisterInfoActivity.this, RegisterActivity.class));
            }
            else{
                showOKDialog(getString(R.string.notice), getString(R.string.please_fill_all), null);
            }
        }

        return true;
    }

    /**
     * Requires a nickname that is non-empty after trimming and a "picture" preference, which
     * onActivityResult sets only after a successful upload. A nickname of only spaces, or a
     * picture chosen but not yet uploaded, fails the check.
     */
    private boolean hasFinishedProfile(){

        String nickname = nicknameEditText.getText().toString().trim();
        String pictureFileName = Singleton.preferences.getString("picture", "");

        return !(pictureFileName.isEmpty() || nickname.isEmpty());
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Set only by the camera (200) and gallery (100) branches. When true, the file is passed
        // to cropping at the end, and the cropped output is handled by the 300 branch.
        Boolean hasGotPicture = false;
        String filePath = "";

        if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            hasGotPicture = true;
            // The camera wrote its image to the external temp path, so that path is what gets
            // cropped.
            filePath = Singleton.getExternalTempImagePath();
        } else if (requestCode == 100 && resultCode == Activity.RESULT_OK) {

            if (data == null || data.getData() == null) {
                Singleton.log("Pick Image Error!");
                return;
            }

            hasGotPicture = true;

            // A null result means the URI has no resolvable file path.
            filePath = Singleton.getRealPathFromURI(data.getData(), this);

            //When no real file path can be found for the picked image,
            //copy it into the external media folder and continue with the copy's path.
            if (filePath == null) {
                filePath = Singleton.getExternalMediaFolderPath() + Singleton.getUUIDFileName("jpg");
                try (InputStream imageStream = contentResolver.openInputStream(data.getData())) {
                    // The copy is decoded with BitmapHelper options and re-encoded as JPEG rather
                    // than copied byte for byte. Any failure is swallowed here and caught by the
                    // length check below.
                    Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, BitmapHelper.getBitmapOptions(2));

                    //save it to the external media folder.
                    BitmapHelper.saveBitmap(bitmap, filePath, Bitmap.CompressFormat.JPEG);
                } catch (Exception e) {
                }
                // A copy that was not written leaves nothing to crop.
                if (new File(filePath).length() == 0) {
                    // File.length also reports 0 for a missing file, so an unwritten copy stops
                    // here before cropping.
                    showToast(getString(R.string.error_occur_prompt), R.drawable.sad);
                    return;
                }
            }
        } else if (requestCode == 300 && resultCode == Activity.RESULT_OK) {//request from crop activity

            // Both images are decoded from the crop output at Singleton.getTempImagePath with
            // different size arguments, one kept as the picture and one as the thumbnail. If
            // either is null, the method returns before anything is written.
            Bitmap bitmap = BitmapHelper.getBitmap(Singleton.getTempImagePath(), 360000);
            Bitmap thumbnail = BitmapHelper.getBitmap(Singleton.getTempImagePath(), 40000);
            if (bitmap == null || thumbnail == null) {
                showToast(getString(R.string.error_occur_prompt), R.drawable.sad);
                return;
            }

            // Each upload gets a fresh UUID name. The thumbnail shares it behind the "THUMBNAIL_"
            // prefix, which onCreate and the success callback rely on to find it.
            final String pictureFileName = Singleton.getUUIDFileName("jpg");
            final String thumbnailPictureFileName = "THUMBNAIL_" + pictureFileName;

            String pictureFilePah = Singleton.getExternalMediaFolderPath() + pictureFileName;
            String thumbnailFilePah = Singleton.getExternalMediaFolderPath() + thumbnailPictureFileName;

            BitmapHelper.saveBitmap(bitmap, pictureFilePah
                    , Bitmap.CompressFormat.JPEG);

            BitmapHelper.saveBitmap(thumbnail, thumbnailFilePah
                    , Bitmap.CompressFormat.JPEG);

            showProgressDialog();

            // Only the bare file names are passed; both files were just written under the external
            // media folder.
            ArrayList<String> filesToUpload = new ArrayList<String>();
            filesToUpload.add(pictureFileName);
            filesToUpload.add(thumbnailPictureFileName);

            MultiFileUploader uploader = new MultiFileUploader(filesToUpload);
            uploader.startUpload(new MultiFileUploader.MultiFileUploaderCallback() {
                @Override
                public void didComplete() {

                    hideProgressDialog();
                    showCompleteToast();

                    // "picture" is recorded only here, after the upload completes, so
                    // hasFinishedProfile stays false if it fails. The stored name is the full-size
                    // one, not the thumbnail's.
                    Singleton.preferenceEditor.putString("picture", pictureFileName);
                    Singleton.preferenceEditor.commit();

                    RegisterInfoActivity.this.pictureImageView.setImageBitmap(BitmapHelper.getBitmap(Singleton.getExternalMediaFolderPath() + "THUMBNAIL_" + pictureFileName, 1));
                }

                @Override
                public void didFail() {
                    hideProgressDialog();
                    // On failure nothing is stored, the previous image stays shown, and the two
                    // local files just saved are left in place.
                    showToast(getString(R.string.upload_fail), R.drawable.sad);
                }
            });
        }

        if (hasGotPicture) {
            startCropImageIntent(filePath);
        }
    }
}
