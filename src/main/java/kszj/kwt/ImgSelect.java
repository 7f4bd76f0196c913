/*
 * Lets the user pick an image through an ACTION_GET_CONTENT chooser and preview it. It also tries
 * to resolve a file path for the image from the MediaStore DATA column. The select button must be
 * used first: onActivityResult fills filePath, and the upload button later reads it and passes it
 * as the "filename" extra to UploadFile.
 */
package kszj.kwt;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;


public class ImgSelect extends MyActivity {
     
    /**
     * Matched in onActivityResult to tell the image-picker result apart from any other request.
     */
    private final static int REQUEST_IMAGE = 2;
    
    /**
     * Shared between onActivityResult and the upload listener; "" means no path has been resolved
     * yet.
     */
    private String filePath = "";
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker normally returns no data, which leaves both the preview and filePath
        // as they were; resultCode itself is not checked.
        if(data != null) {
            switch (requestCode) {
            case REQUEST_IMAGE: {
                // 获得图片的uri
                getContentResolver();
                Uri bmpUri = data.getData();
                // 显示
                Cursor cursor = getContentResolver().query(bmpUri, null, null, null, null);  
                // Reset before the lookup so a failed lookup does not leave the previous image's
                // path behind.
                filePath = "";
                if (cursor != null) {
                    // getColumnIndex returns -1 when the provider has no DATA column, and then
                    // filePath stays "".
                    int col = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (cursor.moveToFirst() && col >= 0) {
                        filePath = cursor.getString(col); // 图片文件路径
                    }
                    cursor.close();
                }
                ImageView imgPreview = (ImageView)findViewById(R.id.imgpreview);
                // The preview loads from the URI itself, so it still shows the image when no file
                // path could be found.
                imgPreview.setImageURI(bmpUri);
                break;
            }
            }

        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onCreate() {
		 setContentView(R.layout.imgselect);

         Button select = (Button) findViewById(R.id.imgSelectButton);
         Button upload = (Button) findViewById(R.id.picload);
         // 选择图片
         select.setOnClickListener(new View.OnClickListener() {

             @Override
             public void onClick(View v) {
                 Intent intent = new Intent();  
                 /* 开启Pictures画面Type设定为image */  
                 intent.setType("image/*");  
                 /* 使用Intent.ACTION_GET_CONTENT这个Action */  
                 intent.setAction(Intent.ACTION_GET_CONTENT);   
                 /* 取得相片后返回本画面 */  
                 startActivityForResult(intent, REQUEST_IMAGE);
             }
         });
         
         upload.setOnClickListener(new View.OnClickListener() {

            @Override
	        public void onClick(View v) {
	           Bundle bundle = new Bundle();
	           String filenames = null;
	           // While filePath still holds the "" literal set above, filenames stays null and the
	           // "filename" extra carries null.
	           if(filePath!=""){
	               filenames =  filePath;
	           	}
	           bundle.putString("filename", filenames);
	           Intent intent = new Intent(ImgSelect.this, UploadFile.class);
	           intent.putExtras(bundle);  
	           startActivity(intent);
	       }
	     });
	
	}
    
}
