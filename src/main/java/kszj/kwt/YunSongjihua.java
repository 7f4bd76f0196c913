/*
 * Screen that only sets the yunsongjihua layout when it is created.
 */
package kszj.kwt;

public class YunSongjihua extends MyActivity {

	@Override
	public void onCreate() {
		setContentView(R.layout.yunsongjihua);
	}

}
