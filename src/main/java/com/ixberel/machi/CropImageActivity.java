/*
 * Lets the user crop the image named by the FILE_PATH extra and returns the crop under the same
 * extra name. The image is loaded into the CropImageView when the activity is created. Pressing
 * done saves the cropped bitmap as a JPEG to Singleton's temp image path, sets RESULT_OK with that
 * path and finishes.
 */
package com.ixberel.machi;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ixberel.machi.Views.CropImageView;
import com.ixberel.machi.Views.TitleBar;

public class CropImageActivity extends HandyFragmentActivity {
	
	private String filePath;
	private TitleBar titleBarView; 
	private Button doneButton;
	private CropImageView cropImageView;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		filePath = this.getIntent().getExtras().getString("FILE_PATH");
        actionBar.hide();

		setContentView(R.layout.crop_image);
		titleBarView = (TitleBar) findViewById(R.id.titleBarView);
		doneButton = (Button) findViewById(R.id.doneButton);
		cropImageView = (CropImageView) findViewById(R.id.cropImageView);
		
		titleBarView.setTitleText(getString(R.string.crop));
		titleBarView.setTitleBarBackground(R.drawable.title_bar_dark);

		// The image is loaded with a 1000*1000 limit passed to BitmapHelper before it reaches the
		// crop view.
		Bitmap b = BitmapHelper.getBitmap(filePath,1000*1000);
		cropImageView.loadImage(b);
		
		doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Bitmap croppedBitmap = cropImageView.getCroppedImage();
				BitmapHelper.saveBitmap(croppedBitmap, Singleton.getTempImagePath(), Bitmap.CompressFormat.JPEG);

				Intent resultIntent = new Intent();
				// The returned path is the temp path written just above, so the caller reads the
				// crop from there and not from its original file.
				resultIntent.putExtra("FILE_PATH", Singleton.getTempImagePath());
				setResult(RESULT_OK, resultIntent);
				finish();			
			}
		});
	}
}
