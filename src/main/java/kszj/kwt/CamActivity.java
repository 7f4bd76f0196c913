/*
 * Lets the user take a photo through the system camera into a file on external storage and preview
 * it downsampled to the screen. The upload button then passes the file to UploadFile. picpath is
 * the shared state: it is empty until a capture succeeds and is reset when one fails, so upload
 * refuses to run without a photo. In webupload mode the screen waits for UploadFile's result and
 * passes its path back to its own caller.
 */
package kszj.kwt;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;

import kszj.tools.MyToos;

/**
 * Takes a photo with the camera into KWT/IMG_<date>.jpg, previews it and hands it to UploadFile
 * (with "friendid" when given). Started for a result with "webupload"=1, it returns UploadFile's
 * "filepath".
 */
public class CamActivity extends MyActivity {
	private static final int REQUEST_TAKEPIC = 1;
	private static final int REQUEST_UPLOAD = 0;
	/**
	 * Empty means there is no usable photo yet.
	 */
	private String picpath = "";
	private int friendid = -1;
	private int webupload = 0;

	@Override
	public void onCreate() {
		setContentView(R.layout.cam);
		friendid = getIntent().getIntExtra("friendid", -1);
		webupload = getIntent().getIntExtra("webupload", 0);
		Button take = (Button) findViewById(R.id.cameraButton);
		Button upload = (Button) findViewById(R.id.picload);
		take.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				File dir = new File(MyToos.getSDPath() + "/KWT");
				if (!dir.exists()) {
					// mkdir creates only the last directory level under the storage path.
					dir.mkdir();
				}
				picpath = MyToos.getDatedFName(dir.getPath() + "/IMG.jpg");
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes the full picture to this file, not into the returned intent.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(picpath)));
				startActivityForResult(intent, REQUEST_TAKEPIC);
			}
		});
		upload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both checks are needed: picpath is set before the camera runs, so a file of zero
				// length means nothing was saved.
				if (picpath.length() == 0 || new File(picpath).length() <= 0) {
					Toast.makeText(CamActivity.this, "请先拍照！", Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent(CamActivity.this, UploadFile.class);
				intent.putExtra("filename", picpath);
				// In web upload mode this screen stays open to receive UploadFile's "filepath";
				// otherwise it hands over and closes.
				if (webupload == 1) {
					intent.putExtra("webupload", 1);
					startActivityForResult(intent, REQUEST_UPLOAD);
					return;
				}
				if (friendid != -1) {
					intent.putExtra("friendid", friendid);
				}
				startActivity(intent);
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_TAKEPIC) {
			// A canceled or empty capture clears picpath so the upload button asks for a photo
			// again.
			if (resultCode == RESULT_OK && new File(picpath).length() > 0) {
				((ImageView) findViewById(R.id.preview)).setImageBitmap(decodePreview(picpath));
			} else {
				picpath = "";
			}
		} else if (requestCode == REQUEST_UPLOAD && data != null) {
			// UploadFile's path is copied into this activity's own intent and returned with result
			// code 0.
			getIntent().putExtra("filepath", data.getStringExtra("filepath"));
			setResult(0, getIntent());
			finish();
		}
	}

	/**
	 * Decodes the photo at a power-of-two reduction that fits the screen. For a 4000x3000 photo on
	 * a 1080x1920 screen, 4000/2=2000 is still too wide, so the sample becomes 4 (1000x750).
	 */
	private Bitmap decodePreview(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first decode reads only the dimensions, without allocating pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		// The limits are at least 1, so the loop always compares against a positive size.
		int maxW = Math.max(1, getResources().getDisplayMetrics().widthPixels);
		int maxH = Math.max(1, getResources().getDisplayMetrics().heightPixels);
		int sample = 1;
		while (opts.outWidth / sample > maxW || opts.outHeight / sample > maxH) {
			sample *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}
}
