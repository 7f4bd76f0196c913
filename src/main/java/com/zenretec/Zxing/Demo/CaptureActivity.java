/*
 * Runs a scan loop split between the main thread and a decode thread. onResume starts the decode
 * thread and opens the camera, either at once or from surfaceCreated if no surface exists yet;
 * initCamera then asks for one preview frame, which onPreviewFrame hands to the decode thread
 * along with the preview size. decode posts success or failure back to handler: a failure asks for
 * the next frame, and a success beeps, vibrates and finishes with the text. Autofocus repeats on
 * its own timer through the same handler, so onPause must clear that handler, quit the decode
 * thread and release the camera.
 */
package com.zenretec.Zxing.Demo;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.HashMap;

import kszj.kwt.R;

/**
 * 扫描二维码：相机预览，逐帧解码，成功后响一声并以 RESULT_OK 带 SCAN_RESULT 返回，按返回键取消。
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private static final long VIBRATE_DURATION = 200L;
	/**
	 * Delay in milliseconds between the end of one autofocus and the next request.
	 */
	private static final long AUTO_FOCUS_INTERVAL = 1500L;

	private Camera camera;
	/**
	 * Set by the surface callbacks and kept across pause, so onResume can open the camera directly
	 * when the surface already exists instead of waiting for surfaceCreated.
	 */
	private boolean hasSurface;
	/**
	 * requestFrame and requestAutoFocus check this, so nothing is asked of a camera that is closed
	 * or not previewing.
	 */
	private boolean previewing;
	private MediaPlayer mediaPlayer;
	private HandlerThread decodeThread;
	private Handler decodeHandler;
	/**
	 * One reader is shared by every frame; decoding uses it only on the decode thread, and decode
	 * resets it after each attempt.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();

	// 主线程：解码结果、对焦、重新预览
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == R.id.decode_succeeded) {
				handleDecode((String) msg.obj);
			} else if (msg.what == R.id.decode_failed || msg.what == R.id.restart_preview) {
				// A failed frame or a restart just asks for another one-shot frame, so frames are
				// decoded strictly one at a time.
				requestFrame();
			} else if (msg.what == R.id.auto_focus) {
				requestAutoFocus();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.zxingscaser);
		HashMap<DecodeHintType, Object> hints = new HashMap<DecodeHintType, Object>();
		// Text inside the codes is read as UTF-8.
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		reader.setHints(hints);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume gets a fresh decode thread, because onPause quits the previous thread's
		// Looper.
		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == R.id.decode) {
					decode((byte[]) msg.obj, msg.arg1, msg.arg2);
				} else if (msg.what == R.id.quit) {
					Looper.myLooper().quit();
				}
			}
		};
		SurfaceHolder holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		if (hasSurface) {
			initCamera(holder);
		} else {
			holder.addCallback(this);
		}
		initBeepSound();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Drops pending autofocus and frame messages so that both loops stop before the camera is
		// released.
		handler.removeCallbacksAndMessages(null);
		// The quit message is queued behind any frame already sent, so that frame is still decoded
		// first.
		Message.obtain(decodeHandler, R.id.quit).sendToTarget();
		closeCamera();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void initCamera(SurfaceHolder holder) {
		try {
			// On any exception while opening the camera or starting the preview, the camera is
			// released and the screen closes with RESULT_CANCELED.
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			previewing = true;
			// Starts both loops: the first one-shot frame and the first focus.
			requestFrame();
			requestAutoFocus();
		} catch (Exception e) {
			e.printStackTrace();
			closeCamera();
			Toast.makeText(this, "无法打开相机，请检查相机权限！", Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private void closeCamera() {
		if (camera != null) {
			// The callback is cleared before stopping, so no further frame reaches onPreviewFrame.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		previewing = false;
	}

	private void requestFrame() {
		if (camera != null && previewing) {
			// A one-shot callback delivers a single frame and then unregisters itself, so only one
			// frame is ever being decoded; the next frame is asked for only after this one's
			// result arrives.
			camera.setOneShotPreviewCallback(this);
		}
	}

	private void requestAutoFocus() {
		if (camera == null || !previewing) {
			return;
		}
		try {
			camera.autoFocus(new Camera.AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean success, Camera c) {
					// Every finished focus, whether it succeeded or not, schedules the next one
					// after AUTO_FOCUS_INTERVAL, so focusing repeats about every 1.5 s plus the
					// time focusing takes.
					handler.sendEmptyMessageDelayed(R.id.auto_focus, AUTO_FOCUS_INTERVAL);
				}
			});
		} catch (RuntimeException e) {
			// 定焦镜头不支持自动对焦
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera c) {
		// The size is read for each frame and passed as arg1 and arg2, so the decode thread never
		// touches the camera.
		Camera.Size size = c.getParameters().getPreviewSize();
		Message.obtain(decodeHandler, R.id.decode, size.width, size.height, data).sendToTarget();
	}

	private void decode(byte[] data, int width, int height) {
		String text = null;
		try {
			// The crop is the whole frame, width by height from 0,0, taken from the frame's
			// leading width×height luminance bytes; false means the image is not mirrored.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
			// decodeWithState throws when the frame holds no readable code, which lands in the
			// catch and leaves text null.
			Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			text = result.getText();
		} catch (Exception e) {
			// 本帧没有可识别的二维码
		} finally {
			// The reader is reset after every attempt, so nothing from this frame carries into the
			// next.
			reader.reset();
		}
		if (text != null) {
			Message.obtain(handler, R.id.decode_succeeded, text).sendToTarget();
		} else {
			handler.sendEmptyMessage(R.id.decode_failed);
		}
	}

	private void handleDecode(String text) {
		playBeepSoundAndVibrate();
		Intent intent = new Intent();
		intent.putExtra("SCAN_RESULT", text);
		setResult(RESULT_OK, intent);
		finish();
	}

	private void initBeepSound() {
		if (mediaPlayer != null) {
			return;
		}
		// Lets the volume keys control the music stream that the beep plays on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		try {
			// If the sound cannot be loaded, mediaPlayer stays null and a successful scan only
			// vibrates.
			mediaPlayer = MediaPlayer.create(this, R.raw.beep);
		} catch (Exception e) {
			mediaPlayer = null;
		}
	}

	private void playBeepSoundAndVibrate() {
		if (mediaPlayer != null) {
			mediaPlayer.start();
		}
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		vibrator.vibrate(VIBRATE_DURATION);
	}

	@Override
	protected void onDestroy() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Guarded so that a repeated callback does not open the camera twice.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}
}
