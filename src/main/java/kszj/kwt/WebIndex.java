/*
 * Shows a tree of web navigation entries as a list, one level per screen. Entries arrive in one of
 * two ways. The top level is fetched in the background from the server's links endpoint using the
 * app's stored cookies, then parsed recursively by getItems. A deeper level is passed in the
 * intent by the parent screen with isLoad set. Tapping an entry whose url is empty opens another
 * WebIndex showing its children, and any other entry opens WebPages at its url. errormes is shared
 * between the background fetch and the toast shown when it yields nothing.
 */
package kszj.kwt;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import kszj.tools.WebItem;
import kszj.tools.WebitemAdapter;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//网站首页指引logo
public class WebIndex extends MyActivity {
	private ProgressDialog pdialog;
	/**
	 * Written by getWebIndexData from the server's errorMessage, or a fixed text on an exception,
	 * and read by onPostExecute for the toast.
	 */
	private String errormes="";
	
    @Override
    public void onCreate() {       
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.webapplist);
        Intent intent=getIntent();
        String getappname=intent.getStringExtra("appname");
        TextView title=(TextView)findViewById(R.id.title);
		title.setText(getappname);		
		Button back=(Button)findViewById(R.id.back);
		back.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        boolean isloadData=intent.getBooleanExtra("isLoad", false);
        if(isloadData)//有值 直接加载数据
        {
        	// The list is whatever a parent WebIndex put under childapplist; it reaches here
        	// through the intent's serialization.
        	ArrayList<WebItem> applist=(ArrayList<WebItem>) 
			intent.getSerializableExtra("childapplist");      
			setList(applist);
        }
        else
        {//加载网络数据
        	asyncGetData();	
        }       
        
    }
    public void setList(final ArrayList<WebItem> source)
    {   
    	ListView listView=(ListView)findViewById(R.id.appchilds); 
        WebitemAdapter wa=new WebitemAdapter(WebIndex.this,source);
        listView.setAdapter(wa);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,	long arg3) {
				String url=source.get(arg2).getUrl();	
				// An empty url marks a folder entry, whose children become the next screen's list
				// with isLoad true so no request is made.
				if(url.equalsIgnoreCase(""))//有节点数据 应该传递到下一层出来
				{
					ArrayList<WebItem> childs=source.get(arg2).getChilds();
					
					Intent intent = new Intent(WebIndex.this, WebIndex.class);
					intent.putExtra("childapplist", childs);
					intent.putExtra("appname",  source.get(arg2).getTitle());
					intent.putExtra("isLoad", true);
					startActivity(intent);
				}
				else
				{//打开网址
					Intent it=new Intent(WebIndex.this,WebPages.class);
					it.putExtra("appname",source.get(arg2).getTitle());
					it.putExtra("url",url);					
					startActivity(it);
				}	
			}
		});
    }
    public void asyncGetData()
    {
    	 AsyncTask<Void, Void, ArrayList<WebItem>> mytask = new AsyncTask<Void, Void, ArrayList<WebItem>>() {    		 

				@Override
				protected void onPreExecute() {					
					pdialog = new ProgressDialog(WebIndex.this);  
		            pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);  
		            pdialog.setTitle("");  
		            pdialog.setMessage("正在获取导航信息请稍后");  
		            pdialog.setIndeterminate(false);  
		            pdialog.setCancelable(true); 
		            pdialog.show();
				}
				@Override
				protected void onPostExecute(ArrayList<WebItem> results) {
					if (pdialog != null) {
						pdialog.cancel();
						pdialog.dismiss();
						pdialog = null;
	            	}
	            	// Both a null result and an empty one fall to the toast, which then shows the
	            	// last errormes.
	            	if(results!=null&&results.size()>0)	            	
	            		setList(results);
	            	else
	            		Toast.makeText(WebIndex.this, errormes, Toast.LENGTH_SHORT).show();
				}
				@Override
				protected ArrayList<WebItem> doInBackground(Void... params) {				
					return getWebIndexData();
				}					
			};
    		mytask.execute();
    }
    //访问服务器返回列表数据
    public ArrayList<WebItem> getWebIndexData()
    {
    	try
    	{    		
    		HttpPost httpPost = new HttpPost(Login.newurl+"links");
    		HttpClient httpclient= AppList.getNewHttpClient();
    		// Copies every shared cookie into this client so the request carries the logged-in
    		// session; the cast assumes the client is an AbstractHttpClient.
    		for(int i=0;i<KWTApp.cookies.size();i++)
    			((AbstractHttpClient) httpclient).getCookieStore().addCookie(KWTApp.cookies.get(i));
    		HttpResponse response=httpclient.execute(httpPost);    		
		    HttpEntity entity = response.getEntity();  
		    String str=EntityUtils.toString(entity);  
		    int status_code = response.getStatusLine().getStatusCode();
		    System.out.println(status_code+"  "+str);
		    
		    JSONArray jArr;
			jArr=new JSONArray();
			// The reply must be a JSON object with errorCode and errorMessage, plus a result array
			// when errorCode is 0. A missing key throws, and the catch below replaces errormes
			// with a generic message.
			JSONObject jb =new JSONObject(str);
			int error=jb.getInt("errorCode");
			errormes=jb.getString("errorMessage");
			if(error==0)//获取成功
			{
				 // The result array is turned back into text and parsed again by getItems, which
				 // also handles nested levels.
				 String appliststr=jb.getJSONArray("result").toString();
				 ArrayList<WebItem> items=getItems(appliststr);//看成树形 分层解析
				 System.out.println("获取apptlist");
				 // An empty list becomes null so the caller shows the server's message instead of
				 // an empty screen.
				 if(items!=null&&items.size()>0)
					 return items;
				 else
					 return null;
			}
			else//获取失败
			{
				return null;
			}    		    		
    	}
    	catch(Exception e)
    	{
    		System.out.println("getwebindex error happened  ");
    		e.printStackTrace();
    		errormes="获取网站导航列表失败！";
    		
    		return null;
    	}
    }
    /**
     * Each object needs title, url and childs. A childs value that reads as the text null leaves
     * the entry with no children, and any other value is parsed as a nested array by calling this
     * method again. On a JSONException the entries already added are kept: if the third object
     * lacks url, the first two come back. A childs string that is not an array gives that entry an
     * empty child list. An empty array returns an empty list.
     */
    public ArrayList<WebItem> getItems(String str)
    {
	    ArrayList<WebItem> applist = new ArrayList<WebItem>();
		JSONArray jArr;
		WebItem item;
		try {
			jArr=new JSONArray(str);
			int singlerowCount=jArr.length();//网站导航首页logo个数
			if(singlerowCount>0)
			{
				for(int i=0;i<singlerowCount; i++)
				{
					item=new WebItem();
					JSONObject jObj=jArr.getJSONObject(i);
					String title=jObj.getString("title");
					item.setTitle(title);
					String url=jObj.getString("url");
					item.setUrl(url);
					String childs=jObj.getString("childs");
					if(childs!=null&&!childs.equalsIgnoreCase("null"))
					{
						item.setChilds(getItems(childs));//递归解析子节点
					}
					else
					{
						item.setChilds(null);	
					}	
					applist.add(item);//存起来
				}	
				return applist;
			}
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		return applist;
    }
}
