/*
 * Shows one listing page of a work (title, description, cover image, chapter list and numbered
 * page links) by scraping the page's HTML on a background thread. huoqu opens a progress dialog
 * and starts a worker that fetches the page with Jsoup, fills shared fields and the lists behind
 * the adapters, then messages a Handler that binds them on the UI thread and dismisses the dialog.
 * Tapping a page number clears every list and calls huoqu with that page's link. Tapping a chapter
 * opens thirdclass with the chapter's link, the whole listsrc array, its position and the chapter
 * count.
 */
package com.valnorix.flydouduwu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class secondclass extends Activity {

	Document doc = null;
	/**
	 * elems is the lt2 block; from it elems1 takes the a2 chapter-link items, elems2 the a1
	 * chapter titles and elems3 the option elements that list the pages.
	 */
	Elements elems,elems1,elems2,elems3;
	ArrayAdapter<String> adapter,adapter1,adapter2;
	/**
	 * A chapter tap reads listtitle and listhref at the same position; listtitle2 holds page
	 * numbers and listhref2 their links in matching order.
	 */
	List<String> listtitle,listtitle1,listhref,listhref2,listtitle2;
	ListView listzy,listjj;
	String title,href,strjj,strimg,strnext,strhref,strtitle,strpagehref,strpage;
	/**
	 * Chapter-link count from the latest load, passed to thirdclass together with the tapped
	 * position.
	 */
	int row;
	ImageView imgview;
	TextView txtview,txtmain;
	Bitmap bitmap = null;
	Button btnback,btnnext;
	GridView gridpage;
	String strview;
	/**
	 * Filled by index from the chapter links in the same order as listhref; each load makes it
	 * as long as its page's chapter links.
	 */
	String[] listsrc=new String[20];    

	/**
	 * Recreated on each huoqu call; the worker posts to whatever handler this field holds when it
	 * finishes.
	 */
	Handler handler;
	 private ProgressDialog dialog;  
	 Thread thread;  
	 /**
	  * The ids 0, 1 and 2 given here are the cases onOptionsItemSelected switches on.
	  */
	 public boolean onCreateOptionsMenu(Menu menu) {
			menu.add(0,0,0,"帮助").setIcon(R.drawable.help);
			menu.add(0,1,0,"关于").setIcon(R.drawable.about);
			menu.add(0,2,0,"返回").setIcon(R.drawable.back);
			return super.onCreateOptionsMenu(menu);
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// Ids 0 and 1 show short toasts; id 2 closes the activity, then falls through to the
			// default break.
			switch (item.getItemId()) {
			case 0:
				Toast.makeText(secondclass.this,"点击章节，进入对应试听或下载界面！",Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(secondclass.this,"该应用在完善中，希望大家提出宝贵建议！QQ：10000001",Toast.LENGTH_SHORT).show();
				break;
			case 2:
				finish();
			default:
				break;
			}
			return super.onOptionsItemSelected(item);
		}
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A custom title must be requested before setContentView and its layout set after it, so
        // these three calls keep this order.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.secondxml);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.up);
        // The starting intent must carry title and href extras; href is the first page to load.
        Bundle bun=this.getIntent().getExtras();
        title=bun.getString("title");
        href=bun.getString("href");
        txtview=(TextView)findViewById(R.id.txtview);
        listjj=(ListView)findViewById(R.id.listjj);
        listzy=(ListView)findViewById(R.id.listzy);
        gridpage=(GridView)findViewById(R.id.gridpage);
        btnback=(Button)findViewById(R.id.btnback);
        btnnext=(Button)findViewById(R.id.btnnext);
        imgview=(ImageView)findViewById(R.id.imgview);
        txtmain=(TextView)findViewById(R.id.txtmain);
        txtmain.setText(title);
        listtitle=new ArrayList<String>();
        listhref=new ArrayList<String>();
        listtitle1=new ArrayList<String>();
        listhref2=new ArrayList<String>();
        listtitle2=new ArrayList<String>();
        // Each adapter wraps its list directly, so list edits appear after notifyDataSetChanged or
        // when the handler sets the adapter.
        adapter=new ArrayAdapter<String>(this,R.layout.secondfill,R.id.txtzy,listtitle);
        adapter1=new ArrayAdapter<String>(this,R.layout.secondfill1,R.id.txtjj,listtitle1);
        adapter2=new ArrayAdapter<String>(this,R.layout.secondfill2,R.id.txtpage,listtitle2);
        huoqu(href);
        listzy.setOnItemClickListener(new OnItemClickListener() {
        	 public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                 String posttitle=listtitle.get(arg2);
                 String posthref=listhref.get(arg2);
                 // thirdclass gets the tapped title and link, every chapter link in listsrc, the
                 // position as count, and the chapter total as row.
                 Intent toother=new Intent(secondclass.this,thirdclass.class);
                 toother.putExtra("title",posttitle);
                 toother.putExtra("href", posthref);
                 toother.putExtra("listsrc",listsrc);
                 toother.putExtra("count", arg2);
                 toother.putExtra("row", row);
                 startActivityForResult(toother, 0);
 		}});
        btnback.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        btnnext.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(secondclass.this,"请直接选择下面的页码！",Toast.LENGTH_SHORT).show();
			}
		});
        gridpage.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				// The link is read before listhref2 is cleared below, since the clear would empty
				// it.
				href=listhref2.get(arg2);
				listtitle.clear();
		        listtitle1.clear();
		        listtitle2.clear();
		        listhref.clear();
		        listhref2.clear();
		        // The views show nothing until the handler attaches the refilled lists.
		        adapter.notifyDataSetChanged();
		        adapter1.notifyDataSetChanged();
		        adapter2.notifyDataSetChanged();
		        huoqu(href);
			}
		});
    }
    public void huoqu(final String url)
    {
    	// Runs on the thread that called huoqu, here the UI thread, so the view and dialog updates
    	// are made there.
    	handler=new Handler()
    	{
    		@Override
            public void handleMessage(Message msg) {
    			
    			// Applies the worker's results on the UI thread; what = 1: the page could not be loaded.
    			if (msg.what == 1) {
    				Toast.makeText(secondclass.this, "加载失败，请检查网络后重试！", Toast.LENGTH_SHORT).show();
    			}
    			txtview.setText(strview);
    	        imgview.setImageBitmap(bitmap);
    	        listjj.setAdapter(adapter1);
    	        listzy.setAdapter(adapter);
    	        gridpage.setAdapter(adapter2);
    	        dialog.dismiss();
    			super.handleMessage(msg);
    		}
    	};

    	// Loads the page, its cover image, chapter links and page links in the background
    	Runnable runnable=new Runnable(){  
   		 public void run() { 
   			{
   			try
   			{			
   				// Uses a nine-second timeout; on IOException the worker sends message 1 and
   				// returns, so the handler toasts and binds whatever the fields already hold.
   				doc=Jsoup.connect(url).userAgent("Mozilla")
   			    .timeout(9000).get();		   			
   			} 
   			catch (IOException e)
   			{
   				e.printStackTrace();
   				handler.obtainMessage(1, "").sendToTarget();
   				return;
   			}
   			 elems = doc.getElementsByClass("lt2");
             // The chapter links and chapter titles come from separate class lookups inside the
             // first list4 element.
             elems1 = elems.get(0).getElementsByClass("list4").get(0).getElementsByClass("a2");
             elems2= elems.get(0).getElementsByClass("list4").get(0).getElementsByClass("a1");          
             elems3= elems.get(0).getElementsByClass("list5").get(0).getElementsByTag("option");
             
             strimg = elems.get(0).getElementsByClass("a").get(0).getElementsByTag("img").attr("src");
             // Drops the first two characters of the src attribute, e.g. "../pic/1.jpg" becomes
             // "/pic/1.jpg" before the host prefix is added.
             strimg=strimg.substring(2);
             strimg = "http://www.pingshu8.com"+strimg;
             strview=elems.get(0).getElementsByClass("b").text();
             // Four leading spaces indent the description, which listjj then shows as its only
             // item.
             strjj="    "+elems.get(0).getElementsByClass("c").text();
             listtitle1.add(strjj);
             // The cover is fetched with a separate HttpClient, buffered in full before its stream
             // is decoded.
             HttpGet httpRequest = new HttpGet(strimg);
             HttpClient httpclient = new DefaultHttpClient();
             HttpResponse response = null;
             InputStream is = null;
             // If the cover cannot be had, is stays null and the page is shown without it.
             try {
				response = httpclient.execute(httpRequest);
				HttpEntity entity = response.getEntity();
				BufferedHttpEntity bufferedHttpEntity = new BufferedHttpEntity(entity);
				is = bufferedHttpEntity.getContent();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
             bitmap = BitmapFactory.decodeStream(is);
            // The number of chapter links, and of the slots in listsrc.
            row=elems1.size();
            // Replaces the array with one of exactly row slots, so index i holds the same link as
            // listhref at i.
            listsrc=new String[row];
             for(int i=0;i<row;i++)
             {
            	 strhref=elems1.get(i).getElementsByTag("a").attr("href");
            	 // The href attributes are site-relative, so the host prefix is added to each one.
            	 strhref="http://www.pingshu8.com"+strhref;
            	 listsrc[i]=strhref;
            	 listhref.add(strhref);
             }
             for(int j=0;j<elems2.size();j++)
             {
            	 strtitle=elems2.get(j).text(); 
            	 listtitle.add(strtitle);
             }   	
             // Page labels count from one: with three option elements the grid shows "1", "2",
             // "3", each paired with its value attribute as a link.
             for(int k=0;k<elems3.size();k++)
             {
            	 strpage=""+(k+1);
            	 strpagehref=elems3.get(k).attr("value");
            	 strpagehref="http://www.pingshu8.com"+strpagehref;
            	 listtitle2.add(strpage);
            	 listhref2.add(strpagehref);
             }
   			// Message 0 marks a successful load; the handler binds the refilled lists and the
   			// cover.
   			handler.obtainMessage(0,"").sendToTarget(); 
   		}
   		 }  
   	 };
    
    	
		// The dialog is indeterminate and can be cancelled by the user; the handler dismisses it
		// when the worker reports back.
		dialog=ProgressDialog.show(this,"正在加载","正在加载，请稍等...",true,true); 
		// A new thread is started for each call, so the initial load and each page tap get their
		// own worker.
		thread = new Thread(runnable);
		thread.start();
    }
}
