/*
 * Shows three tabbed grids of titles. Each title is paired by index with a page address, and
 * tapping a cell opens a detail screen with that title and address. The first two grids end in a
 * "more" cell that clears their lists and calls huoqu. huoqu downloads a listing page with jsoup
 * on a worker thread, appends the scraped titles and links, and posts to a handler that refreshes
 * the grids and closes the progress dialog. A spinner picks one of three search address prefixes,
 * and the search button appends the GBK-encoded query and opens a search screen. The options menu
 * and the back key both offer to end the process.
 */
package com.valnorix.flydouduwu;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.Toast;

import com.yeahyoo.psj.SuggestManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * The six title and href lists, doc, strtitle and strhref are shared between the UI thread and the
 * worker thread started by huoqu. The worker writes them and the grids read them.
 */
public class FlydouduwuActivity extends TabActivity {
	GridView gridps,gridxs,gridnovel;
	EditText edtsearch;
	Button btnsearch;
	Handler handler;
	Thread thread;
	private ProgressDialog dialog;
	Document doc = null;
	/**
	 * Each href list runs parallel to the title list with the same suffix. The title at index i is
	 * shown in the grid, and the href at the same index is the page that cell opens.
	 */
	List<String> listhrefps,listhrefxs,listhrefnovel;
	List<String> listtitleps,listtitlexs,listtitlenovel;
	ArrayAdapter<String> adapterps,adapterxs,adapternovel;
	/**
	 * strtitle and strhref hold the latest scraped pair inside huoqu's loop. strpc holds the
	 * search prefix chosen in the spinner.
	 */
	String strtitle,strhref,strpc;
	Spinner sp1;
	ArrayAdapter<String>adapter;
	/**
	 * Spinner labels. Entry i of arr is paired with entry i of Value, so the two arrays must keep
	 * the same length and order.
	 */
	private static String[] arr = new String[] { " 专辑", " 演员", " 名称" };
	/**
	 * Search address prefixes. The button handler appends the encoded query to the one selected,
	 * so position 1 gives the SingerSearch prefix followed by the keyword.
	 */
	private static String[] Value = new String[] { "http://www.pingshu8.com/bzmtv_inc/SpecialSearch.asp?keyword=", "http://www.pingshu8.com/bzmtv_inc/SingerSearch.asp?keyword=", "http://www.pingshu8.com/bzmtv_inc/MusicSearch.asp?keyword="};
	String searchtitle,searchhref;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0, 1 and 2 are the cases handled in onOptionsItemSelected, so changing an id
		// here means changing the switch as well.
		menu.add(0, 0, 0, "帮助").setIcon(R.drawable.help);
		menu.add(0, 1, 0, "关于").setIcon(R.drawable.about);
		menu.add(0, 2, 0, "退出").setIcon(R.drawable.close);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0: {
			Toast.makeText(this, "可选择类别后，输入内容查询您要查找内容，也可直接点击页面显示的信息，听对应的内容！", Toast.LENGTH_SHORT).show();
			break;
		}
		case 1: {
			Toast.makeText(this, "该应用在完善中，希望大家提出宝贵建议！QQ：123456789", Toast.LENGTH_SHORT).show();
			break;
		}
		case 2: {
			AlertDialog.Builder exitdialog = new AlertDialog.Builder(
					FlydouduwuActivity.this);
			exitdialog.setMessage("是否退出")
					.setPositiveButton("退出", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// Kills the whole process rather than finishing this activity, so
							// every screen of the app goes with it.
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {

						}
					});
			AlertDialog ad = exitdialog.create();
			ad.show();// 显示对话框
			break;
		}
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The custom title must be requested before content is added; requesting a window feature
		// after setContentView throws.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// This works only after setContentView, which creates the custom title area that titlebtn
		// fills.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebtn);
		SuggestManager.getManager().init(this);
		gridps=(GridView) findViewById(R.id.gridps);
		gridxs=(GridView) findViewById(R.id.gridxs);
		gridnovel=(GridView)findViewById(R.id.gridnovel);
		edtsearch=(EditText)findViewById(R.id.edittext1);
		btnsearch=(Button)findViewById(R.id.btnsearch);
		listtitleps=new ArrayList<String>();
		listhrefps=new ArrayList<String>();
		listtitlexs=new ArrayList<String>();
		listhrefxs=new ArrayList<String>();
		listtitlenovel=new ArrayList<String>();
		listhrefnovel=new ArrayList<String>();
		// Each performer grid has fourteen titles, and the last one is the "more" cell. The click
		// handlers compare against this exact text, so it must not be changed in one place only.
		listtitleps.add("袁阔成");listtitleps.add("单田芳");listtitleps.add("田连元");
		listtitleps.add("刘兰芳");listtitleps.add("王玥波");listtitleps.add("张少佐");
		listtitleps.add("孙一");listtitleps.add("田战义");listtitleps.add("连丽如");
		listtitleps.add("刘利福");listtitleps.add("张庆生");listtitleps.add("孙刚");
		listtitleps.add("王传林");listtitleps.add("更多演员");
		listtitlexs.add("侯宝林");listtitlexs.add("马三立");listtitlexs.add("马志明");
		listtitlexs.add("李伯祥");listtitlexs.add("杨少华");listtitlexs.add("侯耀文");
		listtitlexs.add("马季");listtitlexs.add("郭德纲");listtitlexs.add("李金斗");
		listtitlexs.add("常宝华");listtitlexs.add("刘宝瑞");listtitlexs.add("牛群");
		listtitlexs.add("苏文茂");listtitlexs.add("更多演员");
		listtitlenovel.add("刑侦反腐");listtitlenovel.add("恐怖科幻");listtitlenovel.add("玄幻小说");
		listtitlenovel.add("言情小说");listtitlenovel.add("武侠小说");listtitlenovel.add("经典文学");
		listtitlenovel.add("纪实文学");listtitlenovel.add("儿童故事");listtitlenovel.add("人物传记");
		listtitlenovel.add("文化科教");listtitlenovel.add("历史社会");listtitlenovel.add("其他类");
		// Hrefs are added in the same order as the titles above. Inserting or removing one without
		// its partner shifts every later pairing.
		listhrefps.add("http://www.pingshu8.com/Special/Msp_33.Htm");
		listhrefps.add("http://www.pingshu8.com/Special/Msp_7.Htm");
		listhrefps.add("http://www.pingshu8.com/Special/Msp_27.Htm");
		listhrefps.add("http://www.pingshu8.com/Special/Msp_15.Htm");
		listhrefps.add("http://www.pingshu8.com/Special/Msp_235.Htm");
		listhrefps.add("http://www.pingshu8.com/Special/Msp_38.Htm");
		listhrefps.add("http://www.pingshu8.com/Special/Msp_25.Htm");
		listhrefps.add("http://www.pingshu8.com/Special/Msp_28.Htm");
		listhrefps.add("http://www.pingshu8.com/Special/Msp_13.Htm");
		listhrefps.add("http://www.pingshu8.com/Special/Msp_16.Htm");
		listhrefps.add("http://www.pingshu8.com/special/msp_37.htm");
		listhrefps.add("http://www.pingshu8.com/Special/Msp_24.Htm");
		listhrefps.add("http://www.pingshu8.com/Special/Msp_239.Htm");
		listhrefps.add("http://www.pingshu8.com/Music/bzmtv_1.Htm");
		listhrefxs.add("http://www.pingshu8.com/Special/Msp_61.Htm");
		listhrefxs.add("http://www.pingshu8.com/Special/Msp_137.Htm");
		listhrefxs.add("http://www.pingshu8.com/Special/Msp_135.Htm");
		listhrefxs.add("http://www.pingshu8.com/Special/Msp_102.Htm");
		listhrefxs.add("http://www.pingshu8.com/Special/Msp_173.Htm");
		listhrefxs.add("http://www.pingshu8.com/Special/Msp_60.Htm");
		listhrefxs.add("http://www.pingshu8.com/Special/Msp_138.Htm");
		listhrefxs.add("http://www.pingshu8.com/Special/Msp_63.Htm");
		listhrefxs.add("http://www.pingshu8.com/Special/Msp_107.Htm");
		listhrefxs.add("http://www.pingshu8.com/Special/Msp_77.Htm");
		listhrefxs.add("http://www.pingshu8.com/Special/Msp_126.Htm");
		listhrefxs.add("http://www.pingshu8.com/Special/Msp_111.Htm");
		listhrefxs.add("http://www.pingshu8.com/Special/Msp_214.Htm");
		listhrefxs.add("http://www.pingshu8.com/Music/bzmtv_2.Htm");
		listhrefnovel.add("http://www.pingshu8.com/Special/Msp_226.Htm");
		listhrefnovel.add("http://www.pingshu8.com/Special/Msp_201.Htm");
		listhrefnovel.add("http://www.pingshu8.com/Special/Msp_280.Htm");
		listhrefnovel.add("http://www.pingshu8.com/Special/Msp_229.Htm");
		listhrefnovel.add("http://www.pingshu8.com/Special/Msp_231.Htm");
		listhrefnovel.add("http://www.pingshu8.com/Special/Msp_203.Htm");
		listhrefnovel.add("http://www.pingshu8.com/Special/Msp_210.Htm");
		listhrefnovel.add("http://www.pingshu8.com/Special/Msp_291.Htm");
		listhrefnovel.add("http://www.pingshu8.com/Special/Msp_228.Htm");
		listhrefnovel.add("http://www.pingshu8.com/Special/Msp_227.Htm");
		listhrefnovel.add("http://www.pingshu8.com/Special/Msp_234.Htm");
		listhrefnovel.add("http://www.pingshu8.com/Special/Msp_204.Htm");
		// This only warns when no network is active; the app carries on. A later load that fails
		// with an IOException is reported by huoqu's handler.
		ConnectivityManager cwjManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo info = cwjManager.getActiveNetworkInfo();
		if (info == null || !info.isAvailable()) {
			Toast.makeText(this, "网络未打开，如果进行下面操作程序将会自动终止！", Toast.LENGTH_SHORT).show();// 网络未连接
		}
		TabHost xh_TabHost = getTabHost();
		xh_TabHost.addTab(xh_TabHost.newTabSpec("tab_test1")
				.setIndicator("", getResources().getDrawable(R.drawable.ps))
				.setContent(R.id.gridps));
		xh_TabHost.addTab(xh_TabHost.newTabSpec("tab_test2")
				.setIndicator("", getResources().getDrawable(R.drawable.xs))
				.setContent(R.id.gridxs));
		xh_TabHost.addTab(xh_TabHost.newTabSpec("tab_test2")
				.setIndicator("", getResources().getDrawable(R.drawable.novel))
				.setContent(R.id.gridnovel));
		xh_TabHost.setCurrentTab(0);
		// Each adapter wraps the live title list. Clearing or appending to that list and then
		// calling notifyDataSetChanged updates the grid without building a new adapter.
		adapterps=new ArrayAdapter<String>(this,R.layout.mainfillps,R.id.txttitleps,listtitleps);
		adapterxs=new ArrayAdapter<String>(this, R.layout.mainfillxs, R.id.txttitlexs, listtitlexs);
		adapternovel=new ArrayAdapter<String>(this, R.layout.mainfillnovel, R.id.txttitlenovel, listtitlenovel);
		gridps.setAdapter(adapterps);
		gridxs.setAdapter(adapterxs);
		gridnovel.setAdapter(adapternovel);
		gridps.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,long id) {
				String  title=listtitleps.get(position);
				String href=listhrefps.get(position);
				// Only the last cell, position 13, carries this title. Tapping it replaces the
				// fourteen fixed entries with the scraped list instead of opening a detail screen.
				if (title.equals("更多演员")) {
					listtitleps.clear();
					listhrefps.clear();
					// pageType 1 makes huoqu refill the ps lists. Clearing them first leaves only
					// the scraped entries in the grid.
					huoqu(href,1);
					// The adapter wraps the same lists; huoqu's handler tells it once they are refilled.
					gridps.setAdapter(adapterps);
				} else {
					// The detail screen receives the chosen title and its page address under the
					// keys "title" and "href".
					Intent intent=new Intent(FlydouduwuActivity.this,firstclass.class);
					intent.putExtra("title", title);
					intent.putExtra("href", href);
					startActivityForResult(intent,0);
				}
		     }
		});
		gridxs.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,long id) {
				String  title=listtitlexs.get(position);
				String href=listhrefxs.get(position);
				if (title.equals("更多演员")) {
					listtitlexs.clear();
					listhrefxs.clear();
					// Any pageType other than 1 fills the xs lists, so the value 2 here selects
					// the second grid.
					huoqu(href,2);
					gridxs.setAdapter(adapterxs);
				} else {
					Intent intent=new Intent(FlydouduwuActivity.this,firstclass.class);
					intent.putExtra("title", title);
					intent.putExtra("href", href);
					startActivityForResult(intent,0);
				}
		     }
		});
		// The novel grid has no "more" cell, so every tap opens the detail screen.
		gridnovel.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,long id) {
				String  title=listtitlenovel.get(position);
				String href=listhrefnovel.get(position);
				Intent intent=new Intent(FlydouduwuActivity.this,firstclass.class);
				intent.putExtra("title", title);
				intent.putExtra("href", href);
				startActivityForResult(intent,0);
		     }
		});
		sp1 = (Spinner) findViewById(R.id.spinner1);// 获取下拉列表组件
		// 数组适配器
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, arr);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);// 设置下拉样式
		sp1.setAdapter(adapter);// 为下拉列表框添加适配器
		// 为下拉列表框组件设置事件监听器
		sp1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// arg2 is the spinner position and is used directly as an index into Value; with
				// three labels it ranges from 0 to 2.
				strpc=Value[arg2];
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				Toast.makeText(FlydouduwuActivity.this, "没选中", 10).show();

			}
		});
		btnsearch.setOnClickListener(new View.OnClickListener() {  
			@Override  
			public void onClick(View v) {
				searchtitle=edtsearch.getText().toString();
				try {
					// The query is encoded as GBK, so each Chinese character becomes two %XX bytes
					// and "a b" becomes "a+b". If encoding throws, searchhref keeps the value from
					// the previous search.
					searchhref=strpc+URLEncoder.encode(searchtitle,"GBK");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// The address is built before this emptiness check, but it is only sent when the
				// text is non-empty.
				if (searchtitle.equals("")) {
					Toast.makeText(FlydouduwuActivity.this, "请输入内容后再查询！", Toast.LENGTH_SHORT).show();
				} else {
					Intent intent=new Intent(FlydouduwuActivity.this,searchclass.class);
					intent.putExtra("searchtitle", searchtitle);
					intent.putExtra("searchhref", searchhref);
					startActivityForResult(intent,0);
				}
		        }  
		    });
	}
	/**
	 * Downloads url in the background and appends every li of the page's first "t2" element to the
	 * grids' lists: pageType 1 fills the ps lists and any other value fills the xs lists. Each
	 * call replaces the handler, dialog and thread fields. Overlapping calls therefore post to the
	 * newest handler and dismiss the newest dialog.
	 */
	public void huoqu(final String url,final int pageType) {
		// Created here on the calling thread, so handleMessage runs there and can touch the
		// dialog and the grids.
		handler =new Handler(){
			@Override
			public void handleMessage(Message msg){
				// what = 1: the page could not be loaded.
				if (msg.what == 1) {
					Toast.makeText(FlydouduwuActivity.this, "加载失败，请检查网络后重试！", Toast.LENGTH_SHORT).show();
				}
				// Both adapters are notified whichever grid was refilled. Success (what 0) and
				// failure (what 1) both reach this point, so either outcome closes the dialog.
				adapterps.notifyDataSetChanged();
				adapterxs.notifyDataSetChanged();
				dialog.dismiss();
				super.handleMessage(msg);
			}
		};
		Runnable runnable =new Runnable(){
			@Override
			public void run() {
				try {
					// Blocking fetch with a 9000 ms timeout and a browser-like user agent. It runs
					// on the worker thread so the UI thread never waits on the network.
					doc = Jsoup.connect(url).userAgent("Mozilla").timeout(9000).get();
				} catch (IOException e) {
					e.printStackTrace();
					// Posts what 1 to the handler and returns, so no parsing runs after a failed
					// fetch.
					handler.obtainMessage(1, "").sendToTarget();
					return;
				}
				// Only the first element with class t2 is read, and each li inside it yields one
				// title and one link.
				Elements content = doc.getElementsByClass("t2");
				Element link = content.get(0);
				Elements links = link.getElementsByTag("li");
				int i=0;
				// The iterator only counts the items, while i indexes the same list in step. After
				// n items, i equals n and each list has gained n entries.
				Iterator<Element> itVals = links.listIterator();
				if (pageType==1) {
					while (itVals.hasNext()) {
						itVals.next();
						strtitle=links.get(i).text();
						// The anchor's href is relative, so the site root is prefixed. An href of
						// /Special/Msp_1.Htm becomes an absolute address in the same form as the
						// fixed hrefs set in onCreate.
						strhref="http://www.pingshu8.com"+links.get(i).getElementsByTag("a").attr("href");
						listtitleps.add(strtitle);
						listhrefps.add(strhref);
						i++;
					}
				} else {
					while (itVals.hasNext()) {
						itVals.next();
						strtitle=links.get(i).text();
						strhref="http://www.pingshu8.com"+links.get(i).getElementsByTag("a").attr("href");
						listtitlexs.add(strtitle);
						listhrefxs.add(strhref);
						i++;	
					}
				}
				// what 0 tells the handler that the lists were filled.
				handler.obtainMessage(0, "").sendToTarget();
			}
		};
		// Shown before the thread starts, so dialog is already set when the worker posts to the
		// handler. The final true lets the user cancel the dialog with back.
		dialog = ProgressDialog.show(this, "正在加载", "正在加载，请稍等...", true, true);
		thread = new Thread(runnable);
		thread.start();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens the same exit confirmation as menu item 2 instead of closing the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	AlertDialog.Builder exitdialog = new AlertDialog.Builder(
                    FlydouduwuActivity.this);
            exitdialog.setMessage("是否退出")
                    .setPositiveButton("退出", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialogInterface, int i) {
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
            AlertDialog ad = exitdialog.create();
            ad.show();// 显示对话框
            // Handled here, so the back key does not also close the screen behind the dialog.
            return true;
        }
        // Every other key keeps the default handling.
        return super.onKeyDown(keyCode, event);
    }
}
