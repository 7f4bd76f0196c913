/*
 * Encrypts and decrypts files with DES in two schemes. The older pair, enoldCrByteFile and
 * deoldCrByteFile, uses the key string's bytes directly through DESKeySpec, ciphers the whole file
 * in independently padded chunks and reports success as a boolean. The newer encrypt and decrypt
 * methods derive the key with getRawKey, cipher only the file's leading block, copy the remainder
 * unchanged and let exceptions reach the caller. A file must be decrypted by the method of the
 * same scheme and with the same key string.
 */
package kszj.tools;

import android.app.ProgressDialog;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DecryptFile {

	private static byte[] iv = {1,2,3,4,5,6,7,8};
	
 	/**
 	 * Only the first 8 bytes of the key string are used by DESKeySpec. Each 1024-byte chunk goes
 	 * through its own doFinal and is therefore padded separately: with the usual default PKCS5
 	 * padding for "DES", 1024 input bytes become 1032 output bytes, and a last chunk of 100 bytes
 	 * becomes 104. The inner catches only print, so a setup failure surfaces later as an exception
 	 * in the outer catch, which returns false.
 	 */
 	public static  boolean  enoldCrByteFile ( String file1 , String  file2, String key) {
         try  {
        	 byte[] newkey = key.getBytes();
             IvParameterSpec iv =  null ;  // "DES" is ECB, which takes no IV
             DESKeySpec dks =  null ;
             try  {
                 dks =  new  DESKeySpec (newkey) ;
             }  catch (InvalidKeyException e1){
                e1.printStackTrace ();
             }
 	        SecretKeyFactory keyFactory =  null ;
             try  {
                 keyFactory = SecretKeyFactory.getInstance ( "DES" ) ;
             }  catch  (NoSuchAlgorithmException e1){
                e1.printStackTrace ();
             }
 	        SecretKey secureKey =  null ;
             try  {
                 secureKey = keyFactory.generateSecret (dks) ;
             }  catch  (InvalidKeySpecException e1){
                e1.printStackTrace ();
             }
 	        Cipher cipher =  null ;
             try  {
                 cipher = Cipher.getInstance ( "DES" ) ;
             }  catch (NoSuchAlgorithmException e1 ){
                e1.printStackTrace ();
             }  catch  (NoSuchPaddingException e1){
                e1.printStackTrace ();
             }
 	        try  {
                 cipher.init ( Cipher.ENCRYPT_MODE, secureKey, iv) ;
             }  catch  (InvalidKeyException e1){
                e1.printStackTrace ();
             }  catch  (InvalidAlgorithmParameterException e1) {
                e1.printStackTrace ();
             }
             File file_in =  new  File (file1) ;  //要加密的文件
             File file_out =  new  File ( file2 ) ;        //要加密保存的文件
             FileInputStream in =  new  FileInputStream (file_in) ;        //要加密的文件流
             FileOutputStream out =  new FileOutputStream (file_out) ;            //加密保存的文件流
             byte [] bytes =  new  byte [1024];
             int n;
             while  ((n = in.read (bytes))!=(-1)) {
                 byte [] bout = cipher.doFinal (bytes, 0, n);
                 System.out.println (bytes.length);
                 System.out.println (bout.length);
                 out.write (bout, 0 ,bout.length);
             }
             in.close();
             out.close();
             return  true ;
        }  catch  (Exception e) {
                e.printStackTrace ();
                 System.out.println ( "File enCrypto Error!" );
                 return  false ;
        }
    }

 	/**
 	 * Mirrors enoldCrByteFile in decrypt mode. The 1032-byte buffer holds one encrypted 1024-byte
 	 * chunk plus its 8 padding bytes, and each read goes to its own doFinal, so 1032 cipher bytes
 	 * give back 1024. Errors return false in the same way.
 	 */
 	public static  boolean  deoldCrByteFile ( String file1 , String  file2, String key) {
         try  {
        	 byte[] newkey = key.getBytes();
             IvParameterSpec iv =  null ;  // "DES" is ECB, which takes no IV
             DESKeySpec dks =  null ;
             try  {
                 dks =  new  DESKeySpec (newkey) ;
             }  catch (InvalidKeyException e1){
                e1.printStackTrace ();
             }
 	        SecretKeyFactory keyFactory =  null ;
             try  {
                 keyFactory = SecretKeyFactory.getInstance ( "DES" ) ;
             }  catch  (NoSuchAlgorithmException e1) {
                e1.printStackTrace ();
             }
 	        SecretKey secureKey =  null ;
             try  {
                 secureKey = keyFactory.generateSecret (dks) ;
             }  catch  (InvalidKeySpecException e1) {
                e1.printStackTrace ();
             }
 	        Cipher cipher =  null ;
             try  {
                 cipher = Cipher.getInstance ( "DES" ) ;
             }  catch (NoSuchAlgorithmException e1 ) {
                e1.printStackTrace ();
             }  catch  (NoSuchPaddingException e1){
                e1.printStackTrace ();
             }
 	        try  {
                 cipher.init ( Cipher.DECRYPT_MODE, secureKey, iv) ;
             }  catch  (InvalidKeyException e1){
                e1.printStackTrace ();
             }  catch  (InvalidAlgorithmParameterException e1){
                e1.printStackTrace ();
             }
             File file_in =  new  File (file1) ;  //要加密的文件
             File file_out =  new  File ( file2 ) ;        //要加密保存的文件
             FileInputStream in =  new  FileInputStream (file_in) ;        //要加密的文件流
             FileOutputStream out =  new FileOutputStream (file_out) ;            //加密保存的文件流
             byte [] bytes =  new  byte [1024+8];
             int n;
             while  ((n = in.read (bytes))!=(-1) ) {
                 byte [] bout = cipher.doFinal (bytes, 0, n);
                 out.write (bout,0,bout.length);
                 System.out.println (bout.length);
             }
             in.close();
             out.close();
             return  true ;
        }  catch  (Exception e) {
                e.printStackTrace ();
                 System.out.println ( "File deCrypto Error!" );
                 return  false ;
        }

             
     }
 	
 	/**
 	 * A background thread with its own Looper shows the dialog while this thread does the work,
 	 * and the dialog is cancelled and dismissed after all output is written. The DES key is the
 	 * 8-byte result of getRawKey, not the raw string. Example: a 20000-byte file yields 16384
 	 * enciphered bytes followed by its last 3624 bytes copied as they are, 20008 bytes in all.
 	 */
 	public static void encrypt(String file, String destFile, String key, final ProgressDialog dialog) throws Exception {
                 Thread t=new Thread(new Runnable(){//封装dialog的弹出代码到Runnable中
             		@Override
             		public void run(){
             			Looper.prepare();
             			dialog.show();
                        Looper.loop();
             		}
             		});
                 t.start();	
 		        byte[] newkey = key.getBytes();	 		    
 		        SecretKeySpec skeySpec = new SecretKeySpec(getRawKey(newkey), "DES");
 		        Cipher cipher = Cipher.getInstance("DES");

 		        long starttime=System.currentTimeMillis();
 		        System.out.println("开始加密时间："+starttime);
 		        
 		        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
 		        InputStream is = new FileInputStream(file);
 		        OutputStream out = new FileOutputStream(destFile);
 		        // the first 0x3FF8 bytes are run through the cipher (0x4000 with the padding), the rest is copied as is
 		        byte[] buffer=new byte[0x4000];
				int r=is.read(buffer, 0, 0x3FF8);
				if (r > 0)
				{
					out.write(cipher.doFinal(buffer, 0, r));
					out.flush();
				}				
				// A second stream over the same file, skipped past the enciphered part, supplies
				// the unchanged tail to the copy loop.
				InputStream is1 = new FileInputStream(file);
				is1.skip(0x3FF8);
        		while ((r=is1.read(buffer)) > 0) 
        		{
        		    out.write(buffer, 0, r);
        		}
        		long endttime=System.currentTimeMillis();
        		System.out.println("完成加密时间："+endttime);
        		System.out.println("加密所耗时间："+(endttime-starttime));
        		is.close();
        		is1.close();
        		out.close();
        		dialog.cancel();
        		dialog.dismiss();
    }	
 	
    /**
     * Reverse of encrypt: one read of up to 0x4000 bytes takes the enciphered header, which
     * doFinal turns back into up to 0x3FF8 bytes (16384 become 16376). A second stream then skips
     * the r bytes read and copies the rest unchanged, so the 20008-byte example from encrypt is
     * restored to 20000 bytes. On failure the dialog, if non-null, is closed and the exception is
     * rethrown.
     */
    public static void decrypt(String file, String dest, String key, final ProgressDialog dialog) throws Exception {
	    new Thread(new Runnable(){//封装dialog的弹出代码到Runnable中
		    		@Override
		    		public void run(){
		    			Looper.prepare();
		    			dialog.show();
		                Looper.loop();
		    		}
		 }).start();
	    
	    try {
	        byte[] newkey = key.getBytes();
	        Cipher cipher = Cipher.getInstance("DES");
	        SecretKeySpec skeySpec = new SecretKeySpec(getRawKey(newkey), "DES");
	        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
	
	        InputStream is = new FileInputStream(file);//解密的文件
	        OutputStream out = new FileOutputStream(dest);//解密得到的文件
	        byte[] buffer = new byte[0x4000];
	        int i=is.available();//获取文件a可读字节数
	        int hasread=0;
	        i=i/3;
	        int r=0;	        
	        long starttime=System.currentTimeMillis();
	        System.out.println("开始解密时间："+starttime);
	        
	        r=is.read(buffer);
			// For an empty file read returns -1, so no doFinal is attempted.
			if (r >= 0) {
				out.write(cipher.doFinal(buffer, 0, r));
			}
			InputStream is1 = new FileInputStream(file);
			is1.skip(r);
        	hasread+=r;
        	while ((r=is1.read(buffer)) >= 0) 
        	{
        		out.write(buffer, 0, r);
        		hasread+=r;
			
        	}
        	long endttime=System.currentTimeMillis();
        	System.out.println("完成解密时间："+endttime);
        	System.out.println("解密所耗时间："+(endttime-starttime));
        	out.close();
			is1.close();
			dialog.cancel();
			dialog.dismiss();
	    }catch(Exception e){
			e.printStackTrace();
			if(dialog!=null){
				dialog.cancel();
				dialog.dismiss();
			}
			throw e;
	    }
    }
    
	/**
	 * Same header-then-tail decryption as the dialog version, without any dialog; errors are
	 * printed and rethrown.
	 */
	public static void decrypt(String file, String dest, String key) throws Exception {
	    try {
	        byte[] newkey = key.getBytes();
	        Cipher cipher = Cipher.getInstance("DES");
	        SecretKeySpec skeySpec = new SecretKeySpec(getRawKey(newkey), "DES");
	        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
	
	        InputStream is = new FileInputStream(file);
	        OutputStream out = new FileOutputStream(dest);
	        byte[] buffer = new byte[0x4000];
	        int i=is.available();//获取文件a可读字节数
	        int hasread=0;
	        i=i/3;
	        int r=0;	        
	        long starttime=System.currentTimeMillis();
	        System.out.println("开始解密时间："+starttime);
	        
	        r=is.read(buffer);
			if (r >= 0) {
				out.write(cipher.doFinal(buffer, 0, r));
			}
			InputStream is1 = new FileInputStream(file);
			is1.skip(r);
        	hasread+=r;
        	while ((r=is1.read(buffer)) >= 0) 
        	{
        		out.write(buffer, 0, r);
        		hasread+=r;

			
        	}
        	long endttime=System.currentTimeMillis();
        	System.out.println("完成解密时间："+endttime);
        	System.out.println("解密所耗时间："+(endttime-starttime));
        	out.close();
			is1.close();
	    }catch(Exception e){
			e.printStackTrace();
			throw e;
	    }
    }  	
	 
	//生成密钥
	public static byte[] getRawKey(byte[] seed) throws Exception {
	     return Arrays.copyOf(MessageDigest.getInstance("MD5").digest(seed), 8);
	}
 	
}
