/*
 * A search screen that lists results from a web site in two clickable columns. onCreate loads the
 * address passed in "searchhref". A spinner picks one of three search address prefixes, and the
 * button appends the GBK-encoded query and loads again. huoqu fetches and parses the page on a
 * worker thread into five index-aligned lists. A main-thread Handler then attaches MyAdapter and
 * closes the progress dialog. In each row, tapping the title opens secondclass and tapping the
 * content opens firstclass, each with that cell's text and link.
 */
package com.valnorix.flydouduwu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class searchclass extends Activity {
	/**
	 * Scratch fields the worker thread overwrites once per parsed row.
	 */
	String title,strtitle,href,strcontent,strcontenthref,strpc,strtitlehref;
	String searchtitle,searchhref;
	Document doc = null;
	HashMap<String, Object> map=null; 
	private ProgressDialog dialog;
	ListView listsearch;
	Thread thread;
	TextView txtsearchtitle;
	/**
	 * One map per row with keys "title" and "content"; MyAdapter takes its row count and cell
	 * texts from here.
	 */
	List<HashMap<String, Object>> list; 
	EditText edtsearch;
	Button btnsearch;
	Spinner sp1;
	
	Handler handler;
	BaseAdapter adapter1;
	/**
	 * listtitle/listhref hold the title column's text and links, and listtitle1/listhref1 hold the
	 * content column's; all share list's indices.
	 */
	List<String> listhref,listtitle,listhref1,listtitle1;
	 /**
	  * arr and Value are paired by index: the spinner position chosen in arr selects the address
	  * prefix at the same index in Value.
	  */
	 private static String[] arr = { " 专辑"," 演员"," 名称"};
	 private static String[] Value = {"http://www.pingshu8.com/bzmtv_inc/SpecialSearch.asp?keyword=","http://www.pingshu8.com/bzmtv_inc/SingerSearch.asp?keyword=","http://www.pingshu8.com/bzmtv_inc/MusicSearch.asp?keyword="};
	 ArrayAdapter<String> adapter; 
	 
	 public boolean onCreateOptionsMenu(Menu menu)
	 {
	  menu.add(0,0,0,"帮助").setIcon(R.drawable.help);
	  menu.add(0,1,0,"关于").setIcon(R.drawable.about);
	  menu.add(0,2,0,"返回").setIcon(R.drawable.back);
	  return super.onCreateOptionsMenu(menu);
	 }
	 
	 public boolean onOptionsItemSelected(MenuItem mi)
	 {
	  switch (mi.getItemId()) {
	  case 0:
	   Toast.makeText(this,"可选择类别后，输入内容查询您要查找内容，也可直接点击页面显示的信息，听对应的内容！",Toast.LENGTH_SHORT).show();
	  break;
	  case 1:
	   Toast.makeText(this,"该应用在完善中，希望大家提出宝贵建议！QQ：123456789",Toast.LENGTH_SHORT).show();
	  break;
	  case 2:
	   this.finish();
	  break;
	  }
	  return super.onOptionsItemSelected(mi);
	 }
	
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before content is set, so this must
		// precede setContentView.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);// 代码：自定义标题栏
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchxml);
		// Installs the custom title layout once the content view exists.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.titlebtn);// 代码：自定义标题栏
		Bundle bun=this.getIntent().getExtras();   
		title=bun.getString("searchtitle") ;   
		href=bun.getString("searchhref") ;// href为传入的连接地址
		txtsearchtitle=(TextView)findViewById(R.id.txtsearchtitle);
		txtsearchtitle.setText(title);
		edtsearch=(EditText)findViewById(R.id.edittext1);
		btnsearch=(Button)findViewById(R.id.btnsearch);
		listsearch=(ListView)findViewById(R.id.listsearch);
		sp1=(Spinner)findViewById(R.id.spinner1);		
		 //将可选内容与ArrayAdapter连接起来   
		adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, arr);   	    
		//设置下拉列表的风格   
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);   	    
		//将adapter 添加到spinner中   
		sp1.setAdapter(adapter);   
		//添加事件Spinner事件监听    
		sp1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {   	            
			@Override   
			public void onItemSelected(AdapterView<?> arg0, View arg1,int arg2, long arg3) {   
				// Holds the prefix that the next button press builds its search address from.
				strpc=Value[arg2];
			}   	            
		    @Override   
		    public void onNothingSelected(AdapterView<?> arg0) {   
		    	Toast.makeText(searchclass.this,"没选中", 10).show();   
		    }           });

		btnsearch.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				searchtitle=edtsearch.getText().toString();
				try {
					// Percent-encodes the query as GBK bytes and appends it to the chosen prefix;
					// spaces become '+', so "ab c" becomes "ab+c".
					searchhref=strpc+URLEncoder.encode(searchtitle, "GBK");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} 
				if(searchtitle.equals(""))
				{
					Toast.makeText(searchclass.this, "请输入内容后再查询！", Toast.LENGTH_SHORT).show();
				}
				else
				{
					// All five lists are cleared together so their indices stay aligned for the
					// next load.
					listtitle.clear();
					listhref.clear();
					list.clear();
					listtitle1.clear();
					listhref1.clear();
					// The list shows nothing until the handler attaches the new results.
					adapter1.notifyDataSetChanged();
					txtsearchtitle.setText(searchtitle);
					huoqu(searchhref);
				}
			}					
		});
		// Created after the click listener is registered but before any click can run it, so the
		// lists exist when it clears them.
		listtitle=new ArrayList<String>();
		listhref=new ArrayList<String>();
		listtitle1=new ArrayList<String>();
		listhref1=new ArrayList<String>();
		list=new ArrayList<HashMap<String, Object>>();		
		adapter1=new MyAdapter(this);
		huoqu(href);
	}

	// 多线程下获取网络信息
	public void huoqu(final String url) {
		handler = new Handler(){
			public void handleMessage(Message msg)
			{
				// what = 1: the page could not be loaded.
				if (msg.what == 1) {
					Toast.makeText(searchclass.this, "加载失败，请检查网络后重试！", Toast.LENGTH_SHORT).show();
				}
				// Attaches the adapter again after each load so the list redraws from the refilled
				// data.
				listsearch.setAdapter(adapter1);
				// 关闭进度框
				dialog.dismiss();
				super.handleMessage(msg);
			}
		};
		
		Runnable runnable=new Runnable(){
			
			@Override
			public void run() {
				try {
					doc = Jsoup.connect(url).userAgent("Mozilla").timeout(9000).get();
				} catch (IOException e2) {
					e2.printStackTrace();
					handler.obtainMessage(1, "").sendToTarget();
					return;
				}
				// Results sit in the third table inside the first "tab" element, which is inside
				// the first "tab6" element.
				Elements elems1=doc.getElementsByClass("tab6").get(0).getElementsByClass("tab").get(0).getElementsByTag("table");
				// With fewer than three tables there is no result table, so a single row with a
				// "sorry" title is added. Its content text and links keep whatever the previous
				// load left in the fields, or null if nothing was loaded before.
				if(elems1.size()<3)
				{
					strtitle="sorry,无此内容！";
					map=new HashMap<String, Object>();				 
					map.put("title", strtitle);	 						
					map.put("content", strcontent);					 
					list.add(map);	
					listhref.add(strtitlehref);
					listtitle.add(strtitle);
					listtitle1.add(strcontent);
					listhref1.add(strcontenthref);					
				}
				else 
				{
					Elements elems=elems1.get(2).getElementsByTag("tr");		
					// Row 0 is skipped; in each later row, the first cell feeds the title column
					// and the second cell feeds the content column.
					for (int i = 1; i <elems.size(); i++) {
						strtitle = elems.get(i).getElementsByTag("td").get(0).text(); 														// 获取标题
						strtitlehref = elems.get(i).getElementsByTag("td").get(0).getElementsByTag("a").attr("href");						// 获取链接	
						// Drops the first two characters before the host is prefixed. For example,
						// "ab/c" becomes "/c". A cell without a link gives the bare host.
						strtitlehref=strtitlehref.substring(Math.min(2, strtitlehref.length()));
						strtitlehref="http://www.pingshu8.com"+strtitlehref;	
						strcontent =elems.get(i).getElementsByTag("td").get(1).text(); 														// 获取内容
						strcontenthref= elems.get(i).getElementsByTag("td").get(1).getElementsByTag("a").attr("href");						// 获取链接	
						// Same two-character trim and host prefix as the title link above.
						strcontenthref=strcontenthref.substring(Math.min(2, strcontenthref.length()));
						strcontenthref="http://www.pingshu8.com"+strcontenthref;	
						map=new HashMap<String, Object>();				 
						map.put("title", strtitle);	 						
						map.put("content", strcontent);					 
						list.add(map);	
						listhref.add(strtitlehref);
						listtitle.add(strtitle);
						listtitle1.add(strcontent);
						listhref1.add(strcontenthref);
					}				
				}
				// what = 0 marks success; the handler then attaches the filled lists.
				handler.obtainMessage(0, "").sendToTarget();
			}
		};
		// Shown before the worker starts, so the handler always has a dialog to close.
		dialog = ProgressDialog.show(searchclass.this, "正在加载", "正在加载，请稍等...",true, true);
		thread=new Thread(runnable);
		thread.start();
	}
	 
		//自定义内部类
		public class MyAdapter extends BaseAdapter 
		{
			private LayoutInflater mInflater;
			
			public MyAdapter(Context context)
			{
				this.mInflater=LayoutInflater.from(context);
			}
			@Override
			public int getCount() {
				// Row count follows list, which always grows in step with the four parallel lists.
				return list.size();
			}

			@Override
			public Object getItem(int arg0) {
				// getView reads list directly by position, so neither getItem nor getItemId
				// supplies row data.
				return null;
			}

			@Override
			public long getItemId(int arg0) {
				return 0;
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) 
			{
				ViewHolder holder=null;
				// A new row view is inflated only when none is recycled; its two TextViews are
				// cached in a ViewHolder stored as the view's tag.
				if(convertView==null)
				{   
					holder=new ViewHolder();  
					convertView = mInflater.inflate(R.layout.searchfill, null);
					holder.txttitle = (TextView)convertView.findViewById(R.id.txtsearchfill1);					
					holder.txtcontent = (TextView)convertView.findViewById(R.id.txtsearchfill2);					
					//为view设置标签
					convertView.setTag(holder);
				}
				else
				{    //取出holder
					holder = (ViewHolder)convertView.getTag();    
				}
				holder.txttitle.setText((String)list.get(position).get("title"));
				holder.txtcontent.setText((String)list.get(position).get("content"));
				// Listeners are set again on every bind so that a recycled view opens the entry at
				// its current position.
				holder.txttitle.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 点击事件跳转
						String posttitle = listtitle.get(position);
						String posthref = listhref.get(position);
						Intent intent = new Intent(searchclass.this, secondclass.class);
						intent.putExtra("title", posttitle);
						intent.putExtra("href", posthref);
						startActivityForResult(intent, 0);
					}
				});
				holder.txtcontent.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 点击事件跳转
						String posttitle = listtitle1.get(position);
						String posthref = listhref1.get(position);
						Intent intent = new Intent(searchclass.this, firstclass.class);
						intent.putExtra("title", posttitle);
						intent.putExtra("href", posthref);
						startActivityForResult(intent, 0);
					}
				});
				return convertView;
			}
		}
		
		/**
		 * Caches a row's two TextViews so that recycled rows skip findViewById.
		 */
		public final class ViewHolder
		{    
			public TextView txttitle;
			public TextView txtcontent;			

		}
	
}
