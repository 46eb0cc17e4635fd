/*
 * An Android screen that downloads one web page on a worker thread and shows a list of its entries
 * in a grid. huoqu builds a main-thread Handler, opens a progress dialog and starts the thread.
 * The thread scrapes titles and links into two parallel lists, then messages the Handler, which
 * attaches the grid adapter and closes the dialog. Tapping a cell opens secondclass with that
 * cell's title and link.
 */
package com.valnorix.flydouduwu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class firstclass extends Activity {
	String title,strtitle,strhref,href;
	Document doc = null;
	private ProgressDialog dialog;
	GridView gridtitle;
	/**
	 * Parallel lists: index i of listtitle and listhref describe the same entry, so a grid
	 * position maps straight to its link.
	 */
	List<String> listhref,listtitle;
	ArrayAdapter<String> adapter;
	Thread thread;
	Handler handler;
	Elements elems;


	 /**
	  * Item ids 0, 1 and 2 match the cases handled in onOptionsItemSelected.
	  */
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
	   Toast.makeText(this,"点击资源名称，进入在线听书界面！",Toast.LENGTH_SHORT).show();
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
		super.onCreate(savedInstanceState);
		setContentView(R.layout.firstxml);
		// The starting intent must carry "title" and "href" extras; href is the page that gets
		// scraped.
		Bundle bun=this.getIntent().getExtras();   
		title=bun.getString("title") ;   
		href=bun.getString("href") ;// href为传入的连接地址
		gridtitle=(GridView)findViewById(R.id.gridtitle);
		listtitle=new ArrayList<String>();
		listhref=new ArrayList<String>();
		// The adapter wraps listtitle itself, so entries the worker adds appear once the handler
		// sets this adapter on the grid.
		adapter=new ArrayAdapter<String>(firstclass.this, R.layout.firstfill, R.id.txttitle, listtitle);
		huoqu(href);

		gridtitle.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 点击事件跳转
				String posttitle = listtitle.get(position);
				String posthref = listhref.get(position);
				Intent intent = new Intent(firstclass.this, secondclass.class);
				intent.putExtra("title", posttitle);
				intent.putExtra("href", posthref);
				startActivityForResult(intent, 0);
			}
		});
	}
	
	// 多线程下获取网络信息
	public void huoqu(final String url) {
		// Created on the calling main thread, so handleMessage runs where views may be touched.
		handler = new Handler(){
			public void handleMessage(Message msg)
			{
				// what = 1: the page could not be loaded.
				if (msg.what == 1) {
					Toast.makeText(firstclass.this, "加载失败，请检查网络后重试！", Toast.LENGTH_SHORT).show();
				}
				// Runs on failure too; the lists are then empty and the grid shows nothing.
				gridtitle.setAdapter(adapter);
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
				elems=doc.getElementsByClass("jj2").get(0).getElementsByTag("div");
				// Skips the first two matched divs and the last one; with 6 divs only indices 2, 3
				// and 4 are read.
				for (int i = 2; i <elems.size()-1; i++) {
					strtitle = elems.get(i).text(); 														// 获取标题
					strhref = elems.get(i).getElementsByTag("a").attr("href");		// 获取链接
					// The scraped href is relative, so the site host is prefixed to make it
					// absolute.
					strhref="http://www.pingshu8.com"+strhref;
					listtitle.add(strtitle);
					listhref.add(strhref);
				}	
				handler.obtainMessage(0, "").sendToTarget();
				
			}
		};
		// Shown before the thread starts, so the handler always has a dialog to dismiss.
		dialog = ProgressDialog.show(firstclass.this, "正在加载", "正在加载，请稍等...",true, true);
		thread=new Thread(runnable);
		thread.start();
	}
}
