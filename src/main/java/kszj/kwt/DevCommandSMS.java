/*
 * Lets the user compose a configuration command for a tracking device and hands it to the SMS app
 * as a draft. The device-type radios and the command spinner both refill the content field through
 * the same rules. On submit, the content and destination must be filled in, and the sleep-time
 * command is refused for a vehicle device. Only then is ACTION_SENDTO launched with a
 * comma-separated body.
 */
package kszj.kwt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

public class DevCommandSMS extends MyActivity {
	private Button submit;
	private EditText cmdContentEdit;
	private EditText cmdDestNoEdit;
	private String cmdContent;
	private String cmdType;
	private String cmddestno;

	private RadioButton typecar;
	private RadioButton typebianxie;
	private Spinner choseCmdType;
	// 0: vehicle-mounted device, 1: portable device
	private int devtype = 0;
	/**
	 * Parallel arrays: the spinner shows cmdTypeStr, and submit sends the code at the same index
	 * from cmdTypeCode, so both must keep the same length and order.
	 */
	private String cmdTypeStr[];
	private String cmdTypeCode[];

	@Override
	public void onCreate() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devcommandsms);
		init();
	}

	public void init() {
		Button back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		typecar = (RadioButton) findViewById(R.id.typecar);
		typebianxie = (RadioButton) findViewById(R.id.typebianxie);
		choseCmdType = (Spinner) findViewById(R.id.cmdtype);
		cmdContentEdit = (EditText) findViewById(R.id.content);
		cmdDestNoEdit = (EditText) findViewById(R.id.destno);
		submit = (Button) findViewById(R.id.submit);
		// The radio buttons are toggled by hand rather than by a group, so each listener clears
		// the other and then refreshes the default content for the new type.
		typecar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				typebianxie.setChecked(false);
				typecar.setChecked(true);
				devtype = 0;
				setDataChange();
			}
		});
		typebianxie.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				typebianxie.setChecked(true);
				typecar.setChecked(false);
				devtype = 1;
				setDataChange();
			}
		});
		cmdTypeStr = new String[] { "设置id", "设置IP与PORT", "开启GPRS", "设置时间间隔",
				"设置休眠时间" };
		cmdTypeCode = new String[] { "010", "012", "013", "014", "026" };

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, cmdTypeStr);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		choseCmdType.setAdapter(adapter);
		choseCmdType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Fills in a default content per command position, mirroring setDataChange, so a
				// change to the defaults belongs in both places. Example: position 2 gives "0" for
				// a vehicle device and "1" for a portable one.
				switch (arg2) {
				case 0:
					// Position 0 empties the field and relies on the hint, so submit refuses it
					// until an id is typed.
					cmdContent = "";
					cmdContentEdit.setHint("请输入设备id号");
					break;
				case 1:
					cmdContent = "203.0.113.115.5111";
					break;
				case 2:
					if (devtype == 0) {
						cmdContent = "0";
					} else {
						cmdContent = "1";
					}
					break;
				case 3:
					cmdContent = "00001";
					break;
				// For a vehicle device the warning is shown and the method returns before setText,
				// leaving the field's previous content in place.
				case 4:
					if (devtype == 1) {
						cmdContent = "10";
					} else {
						showMydialog("车载设备不需要设置休眠时间");
						return;
					}
					break;
				default:
					break;
				}
				cmdContentEdit.setText(cmdContent);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Emptiness is checked on the untrimmed text, while the values put into the
				// message are trimmed.
				if (cmdContentEdit.getText().toString().equalsIgnoreCase("")) {
					showMydialog("请输入命令内容");
				} else if (cmdDestNoEdit.getText().toString()
						.equalsIgnoreCase("")) {
					showMydialog("请输入设备SIM卡号");
				} else if (devtype == 0
						&& choseCmdType.getSelectedItemPosition() == 4) {
					showMydialog("车载设备不需要设置休眠时间");
				} else {
					// Example body for position 3 with its default content: "W000000,014,00001",
					// addressed through the smsto URI to the trimmed SIM number.
					Intent intent = new Intent(Intent.ACTION_SENDTO, Uri
							.parse("smsto:"
									+ cmdDestNoEdit.getText().toString().trim()));
					intent.putExtra(
							"sms_body",
							"W000000"
									+ ","
									+ cmdTypeCode[choseCmdType
											.getSelectedItemPosition()]
									+ ","
									+ cmdContentEdit.getText().toString()
											.trim());
					// ACTION_SENDTO opens a compose screen with the prefilled draft; this activity
					// does not send the message itself.
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Shows mes as the title of an alert whose single button only closes it.
	 */
	public void showMydialog(String mes) {
		AlertDialog alert = new AlertDialog.Builder(this).setTitle(mes)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						dialog.dismiss();
					}
				}).create();
		alert.show();
	}

	/**
	 * Runs the same three checks as the submit handler and shows the first failing message,
	 * without building or sending anything.
	 */
	public void checkInfo() {
		if (cmdContentEdit.getText().toString().equalsIgnoreCase("")) {
			showMydialog("请输入命令内容");
		} else if (cmdDestNoEdit.getText().toString().equalsIgnoreCase("")) {
			showMydialog("请输入设备SIM卡号");
		} else if (devtype == 0
				&& choseCmdType.getSelectedItemPosition() == 4) {
			showMydialog("车载设备不需要设置休眠时间");
		}

	}

	/**
	 * Recomputes the default content for the selected command after devtype changes, using the
	 * spinner listener's rules. For position 4 with a vehicle device it warns and leaves the field
	 * unchanged.
	 */
	public void setDataChange() {
		switch (choseCmdType.getSelectedItemPosition()) {
		case 0:
			cmdContent = "";
			cmdContentEdit.setHint("请输入设备id号");
			break;
		case 1:
			cmdContent = "203.0.113.115.5111";
			break;
		case 2:
			if (devtype == 0) {
				cmdContent = "0";
			} else {
				cmdContent = "1";
			}
			break;
		case 3:
			cmdContent = "00001";
			break;
		case 4:
			if (devtype == 1) {
				cmdContent = "10";
			} else {
				showMydialog("车载设备不需要设置休眠时间");
				return;
			}
			break;
		default:
			break;
		}
		cmdContentEdit.setText(cmdContent);
	}
}
