/*
 * Shows the static shijuanjiaojie layout, with no behaviour of its own.
 */
package kszj.kwt;

public class ShiJuanjiaojie extends MyActivity {

	@Override
	public void onCreate() {
		setContentView(R.layout.shijuanjiaojie);
	}
	
}
