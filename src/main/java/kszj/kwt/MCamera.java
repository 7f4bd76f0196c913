/*
 * Lets the user record a video through the system camera into a file on external storage and
 * passes it to UploadFile, adding "friendid" when one was given. videopath stays empty until a
 * recording is requested and is cleared when it fails, so upload refuses to run without a video.
 * The screen closes once the upload screen is opened.
 */
package kszj.kwt;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;

import kszj.tools.MyToos;

/**
 * Records a video with the camera into KWT/VID_<date>.mp4 and hands it to UploadFile (with
 * "friendid" when given).
 */
public class MCamera extends MyActivity {
	private static final int REQUEST_VIDEO = 1;
	/**
	 * Empty means there is no recorded video to upload.
	 */
	private String videopath = "";
	private int friendid = -1;

	@Override
	public void onCreate() {
		setContentView(R.layout.camvideo);
		friendid = getIntent().getIntExtra("friendid", -1);
		Button record = (Button) findViewById(R.id.camervideo);
		Button upload = (Button) findViewById(R.id.vidload);
		record.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				File dir = new File(MyToos.getSDPath() + "/KWT");
				if (!dir.exists()) {
					dir.mkdir();
				}
				videopath = MyToos.getDatedFName(dir.getPath() + "/VID.mp4");
				Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				// The recorder is told to write into this file.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(videopath)));
				startActivityForResult(intent, REQUEST_VIDEO);
			}
		});
		upload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The path is set before recording, so a file of zero length shows that the
				// recording produced nothing.
				if (videopath.length() == 0 || new File(videopath).length() <= 0) {
					Toast.makeText(MCamera.this, "对不起录制失败请重新录像！", Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent(MCamera.this, UploadFile.class);
				intent.putExtra("filename", videopath);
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
		// A canceled or failed recording clears the path so that upload shows the error toast.
		if (requestCode == REQUEST_VIDEO && resultCode != RESULT_OK) {
			videopath = "";
		}
	}
}
