/*
 * Shows five command labels in a list and, when a row is tapped, sends a fixed command text by SMS
 * to the number passed in the "phoneno" intent extra. onCreate reads that number, wires the back
 * button and then builds the list. The tapped position picks the command string. sendSMS checks
 * the number, sends through the default SmsManager and reports the outcome in a toast. The
 * destination number is the only state the methods share.
 */
package com.beldavel.xmt;

import android.telephony.SmsManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import kszj.kwt.MyActivity;
import kszj.kwt.R;

/**
 * 校门通 调了系统发送短信的方式发送短信
 *
 */

public class XiaoMenTong extends MyActivity {
    /**
     * Number the command texts are sent to (the "phoneno" extra); sendSMS sends nothing while this
     * is null or empty.
     */
    private String destphoneno;

    @Override
    public void onCreate() {
        // The no-title feature has to be requested before setContentView, otherwise Android
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.xiaomentong);
        destphoneno = getIntent().getStringExtra("phoneno");

        setMenu();
        setListView();
    }

    /**
     * 监听返回
     */
    public void setMenu() {

        Button back = (Button) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });
    }

    public void setListView() {
        // 获取控件
        ListView lv = (ListView) findViewById(R.id.mylist);

        // The order of these labels fixes the positions the click switch tests, so reordering them
        // changes which command each row sends.
        String source[] = { "布防", "撤防", "拍照", "现场监听", "查询状态" };

        SquareItemAdapter myitemadapter = new SquareItemAdapter(this, source);

        lv.setAdapter(myitemadapter);
        lv.setDivider(null);
        // 为ListView的条目设置点击事件
        lv.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // arg2 is the tapped row position; for example position 0 sends "#01#" and
                // position 4 sends "#07#".
                switch (arg2) {
                    case 0:
                    { // 布防
                        String bufang = "#01#";
                        sendSMS(bufang);
                    }
                    break;
                    case 1:
                    { // 撤防
                        String chefang = "#02#";
                        sendSMS(chefang);
                    }
                    break;
                    case 2:
                    { // 拍照
                        String paizhao = "#03#1#";
                        sendSMS(paizhao);
                    }
                    break;
                    case 4:
                    { // 查询状态
                        String state = "#07#";
                        sendSMS(state);
                    }
                    break;

                    default:
                        break;

                }

            }
        });

    }

    /**
     * 发送短信
     *
     * @param mes
     */
    public void sendSMS(String mes) {
        String moblenum = destphoneno;


        // A missing or empty number only shows a toast and sends nothing.
        if (moblenum == null || moblenum.equalsIgnoreCase("")) {
            Toast.makeText(getApplicationContext(), "没有获取到设备号！", Toast.LENGTH_LONG).show();
        } else {
            try {
                SmsManager smsManager = SmsManager.getDefault();
                // With no service centre and no sent or delivery intents, the success toast below
                // only means this call did not throw, not that the message arrived.
                smsManager.sendTextMessage(moblenum, null, mes, null, null);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "发送失败", Toast.LENGTH_LONG).show();
                // Returning here skips the success toast.
                return;
            }
            Toast.makeText(getApplicationContext(), "发送成功", Toast.LENGTH_LONG).show();
        }
    }


}
