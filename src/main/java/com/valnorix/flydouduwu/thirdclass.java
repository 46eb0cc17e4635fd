/*
 * Plays and downloads an audio episode listed on a web page. huoqu fetches the page with Jsoup on
 * a worker thread, takes the title and first link from a fixed table layout, rebuilds and
 * URL-encodes the link, and prepares the shared MediaPlayer. It also starts a Timer that copies
 * the player position into the seek bar. Its Handler then shows the title and starts playback once
 * playRequested is set. The previous and next images, and the completion listener, step through
 * listsrc and call huoqu again, while the download buttons pass mp3address to FileDownloader,
 * whose progress reaches the screen through UIHander.
 */
package com.valnorix.flydouduwu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.Service;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.valnorix.download.DownloadProgressListener;
import com.valnorix.download.FileDownloader;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class thirdclass extends Activity {
	/**
	 * Nonzero once playback was asked for; only then do huoqu's handler and the end of a call
	 * start the player. onCreate sets it to 0, so the first episode is only prepared until the
	 * play image is pressed.
	 */
	int playRequested;
	// 菜单栏功能集
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0, 1 and 2 are the cases onOptionsItemSelected switches on.
		menu.add(0, 0, 0, "帮助").setIcon(R.drawable.help);
		menu.add(0, 1, 0, "关于").setIcon(R.drawable.about);
		menu.add(0, 2, 0, "返回").setIcon(R.drawable.back);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			Toast.makeText(thirdclass.this, "此页面为播放、下载页面！", Toast.LENGTH_SHORT)
					.show();
			break;
		case 1:
			Toast.makeText(
					thirdclass.this,
					"该应用在完善中，希望大家提出宝贵建议！QQ：123456789",
					Toast.LENGTH_SHORT).show();
			break;
		case 2:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	// 下载
	private Button downloadButton;
	private Button stopbutton;
	private TextView resultView;
	private ProgressBar progressBar;

	/**
	 * Built while the activity is constructed on the UI thread, so progress messages sent from the
	 * download thread are handled on the UI thread.
	 */
	private Handler handler1 = new UIHander();
	String href;
	String strhref;
	Uri uri;
	TextView txtback, txttitle, txttoptitle;
	String gethref;
	String title;
	/**
	 * Replaced in onCreate by the intent's array: count is the index of the opening episode and
	 * row is the exclusive upper bound the previous and next steps stay below.
	 */
	String[] listsrc = new String[20];
	int count, row;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView, which is why the custom title
		// layout can only be installed afterwards with setFeatureInt.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.thirdxml);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.top);
		playRequested = 0;
		// 定义Bundle对象，以便接受传过来的值
		Bundle bun = thirdclass.this.getIntent().getExtras();
		href = bun.getString("href");
		title = bun.getString("title");
		listsrc = bun.getStringArray("listsrc");
		count = bun.getInt("count");
		row = bun.getInt("row");
		txtback = (TextView) findViewById(R.id.txtback);
		txttoptitle = (TextView) findViewById(R.id.txttoptitle);
		txttoptitle.setText(title);
		resultView = (TextView) findViewById(R.id.resultView);
		downloadButton = (Button) findViewById(R.id.downloadbutton);
		stopbutton = (Button) findViewById(R.id.stopbutton);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		ButtonClickListener listener = new ButtonClickListener();
		downloadButton.setOnClickListener(listener);
		stopbutton.setOnClickListener(listener);
		// 播放
		mp = new MediaPlayer();
		imgplay = (ImageView) findViewById(R.id.imgplay);
		imgstop = (ImageView) findViewById(R.id.imgstop);
		imgplayup = (ImageView) findViewById(R.id.imgplayup);
		imgplaydown = (ImageView) findViewById(R.id.imgplaydown);
		seekbar = (SeekBar) findViewById(R.id.seekbar);
		seekbar.setOnSeekBarChangeListener(new MySeekbar());
		imgplay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mp.isPlaying()) {
					pause();
				} else {
					play();
				}
			}
		});
		imgstop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(thirdclass.this, "请点击暂停，或拖动进度条，选择进度！",
						Toast.LENGTH_SHORT).show();
			}
		});
		imgplayup.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				jian--;
				// count + zeng + jian is the current index into listsrc. jian counts the steps
				// back and zeng the steps on; a refused step is taken back, so the position stays.
				// The loaded episode's title is shown, and it plays, once huoqu's handler runs.
				if (count + zeng + jian == -1) {
					jian++;
					Toast.makeText(thirdclass.this, "已没有可播放的内容，请点下一集或返回重新选择！",
							Toast.LENGTH_SHORT).show();
				} else {
					// Example: count 3, zeng 1 and jian -2 load listsrc[2].
					gethref = listsrc[count + zeng + jian];
					huoqu(gethref);
					playRequested = 1;
				}
			}
		});
		imgplaydown.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				zeng++;
				// Example: with row 5 and count 4, the first press gives index 5, so zeng is taken
				// back and the toast shows instead.
				if (count + zeng + jian == row) {
					zeng--;
					Toast.makeText(thirdclass.this,
							"已没有可播放的内容，请点上一集或返回重新选择！", Toast.LENGTH_SHORT)
							.show();
				} else {
					gethref = listsrc[count + zeng + jian];
					huoqu(gethref);
					playRequested = 1;
				}
			}
		});
		// When an episode ends, MyPlayerListener moves to the next one the same way as the next
		// image does.
		mp.setOnCompletionListener(new MyPlayerListener());
		TelephonyManager telephonyManager = (TelephonyManager) this
				.getSystemService(Service.TELEPHONY_SERVICE);
		phoneListener = new MyPhoneListener();
		// Call state is watched so MyPhoneListener can pause when the phone rings and resume when
		// the line is idle.
		telephonyManager.listen(phoneListener,
				PhoneStateListener.LISTEN_CALL_STATE);
		// Loads the opening episode; with playRequested still 0 it is prepared but not started.
		huoqu(href);
		txtback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Playback ends with the screen: calls no longer resume it, the seek bar timer stops, and
		// a load still running does not start it.
		((TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE)).listen(phoneListener,
				PhoneStateListener.LISTEN_NONE);
		if (mTimer != null) {
			mTimer.cancel();
		}
		playRequested = 0;
		pause();
		super.onDestroy();
	}

	String mp3address;
	Handler handler;
	private boolean isChanging = false;

	/**
	 * Must be called on the UI thread, since it creates a Handler and shows a dialog; each call
	 * replaces the handler, dialog and thread fields.
	 */
	public void huoqu(final String url) {
		// The Handler is created here on the UI thread, so the dialog is dismissed on the UI
		// thread even though the message is sent from the worker. Once playback was asked for,
		// each loaded episode plays as soon as it is prepared.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				txttoptitle.setText(title);
				// what = 1: the episode could not be loaded, so nothing is played.
				if (msg.what == 1) {
					Toast.makeText(thirdclass.this, "加载失败，请检查网络后重试！", Toast.LENGTH_SHORT).show();
				} else if (playRequested != 0) {
					play();
				}
				// The worker sends what = 1 on a fetch or prepare failure and what = 0 on success,
				// and either message ends here, so the dialog closes in both cases.
				dialog.dismiss();
				super.handleMessage(msg);
			}
		};
		// 实例化Runnable对象，重写run方法
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					// 请求http网站，获取解析后的html文档
					doc = Jsoup
							.connect(url)
							.userAgent("Mozilla").timeout(9000).get();
				} catch (IOException e) {
					e.printStackTrace();
					handler.obtainMessage(1, "").sendToTarget();
					return;
				}
				// 根据文档，分析其中的界面元素
				Elements elems = doc.getElementsByClass("tab6").get(0)
						.getElementsByClass("tab").get(0)
						.getElementsByTag("td").get(0).getElementsByTag("tr");
				title = elems.get(0).text();
				Element elem = elems.get(1).getElementsByTag("a").get(0);
				mp3address = elem.attr("href");
				mp3address = mp3address.substring(7);
				// 对地址进行编码，防止出现特殊字符
				String[] ss = mp3address.split("/");
				mp3address = "";
				for (int i = 3; i < ss.length; i++) {
					try {
						if (i == ss.length - 1) {// 最后一个不是以斜杠结尾，单独处理
							// The regex matches only the closing "mp3". Every piece, including the
							// last, gets "mp3?" appended, so "a b.mp3" becomes "a+b.mp3?".
							String[] dd = ss[i].split("mp3$");
							for (int j = 0; j < dd.length; j++) {
								mp3address = mp3address
										+ URLEncoder.encode(dd[j], "UTF-8")
										+ "mp3?";
							}
						} else {
							mp3address = mp3address
									+ URLEncoder.encode(ss[i], "UTF-8") + "/";
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				mp3address = "http://" + ss[0] + "/" + ss[1] + "/" + ss[2]
						+ "/" + mp3address;
				// The last load's timer stops before the player is reset for this one.
				if (mTimer != null) {
					mTimer.cancel();
				}
				try {
					mp.reset();
					mp.setDataSource(mp3address);
					// prepare() blocks until the stream is ready, which is why it runs here on the
					// worker thread.
					mp.prepare();
				} catch (Exception e) {
					e.printStackTrace();
					handler.obtainMessage(1, "").sendToTarget();
					return;
				}
				// Both the range and the timer's progress are in milliseconds, the units of
				// getDuration and getCurrentPosition.
				seekbar.setMax(mp.getDuration());
				mTimer = new Timer();
				mTimerTask = new TimerTask() {

					@Override
					public void run() {
						// Updates are skipped while the user drags, so the thumb is not pulled
						// back under the finger.
						if (isChanging == true) {
							return;
						}
						seekbar.setProgress(mp.getCurrentPosition());
					}
				};
				// Runs every 10 ms on the Timer's own thread until the next load or onDestroy
				// cancels it.
				mTimer.schedule(mTimerTask, 0, 10);
				handler.obtainMessage(0, "").sendToTarget();
			}
		};
		// 在调用线程start()方法前，实例化进度条对话框
		dialog = ProgressDialog.show(thirdclass.this, "正在加载", "正在加载，请稍等...",
				true, true);
		// 实例化线程，并启动线程
		thread = new Thread(runnable);
		thread.start();
	}

	/**
	 * Setting playRequested here makes later loads start on their own and lets the end of a call
	 * resume playback; a failure in start is printed and ignored.
	 */
	private void play() {
		try {
			playRequested = 1;
			mp.start();
			imgplay.setImageDrawable(getResources().getDrawable(R.drawable.pause));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Leaves playRequested unchanged, so a load or a call ending after a pause still starts the
	 * player.
	 */
	private void pause() {
		try {
			mp.pause();
			imgplay.setImageDrawable(getResources().getDrawable(R.drawable.play));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private MediaPlayer mp;
	private SeekBar seekbar;
	private Timer mTimer;
	private TimerTask mTimerTask;
	private MyPhoneListener phoneListener;
	private ImageView imgplay, imgstop, imgplayup, imgplaydown;
	private ProgressDialog dialog;
	Thread thread;
	Document doc = null;
	int jian;
	int zeng;

	private final class MyPhoneListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			// Ringing pauses only a player that is playing, and taking the call changes nothing.
			case TelephonyManager.CALL_STATE_RINGING:
				if (mp.isPlaying()) {
					pause();
				}
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				// Playback resumes after a call only if it was asked for before.
				if (playRequested != 0) {
					play();
				}
				break;
			}
		}
	}

	class MySeekbar implements OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			isChanging = true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// On release the player jumps to the thumb position in milliseconds, and only then do
			// timer updates resume.
			mp.seekTo(seekbar.getProgress());
			isChanging = false;
		}
	}

	private final class MyPlayerListener implements OnCompletionListener {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// Moves on the same way as the next image; at the end of the list the position stays
			// and a toast shows.
			zeng++;
			if (count + zeng + jian == row) {
				zeng--;
				Toast.makeText(thirdclass.this, "已没有可播放的内容，请点上一集或返回重新选择！",
						Toast.LENGTH_SHORT).show();
			} else {
				gethref = listsrc[count + zeng + jian];
				huoqu(gethref);
				playRequested = 1;
			}
		}
	}

	private final class ButtonClickListener implements OnClickListener {

		private DownloadTask task;

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.downloadbutton:
				// Downloads only when external storage is mounted, saving into its root directory.
				if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
					File saveDir = Environment.getExternalStorageDirectory();
					download(mp3address, saveDir);
					// Download stays disabled until stop is pressed, so the buttons allow one
					// started task at a time.
					downloadButton.setEnabled(false);
					stopbutton.setEnabled(true);
				} else {
					Toast.makeText(thirdclass.this.getApplicationContext(),
							R.string.sdcarderror, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.stopbutton:
				// Stops only the task held in task, which is the most recently started one.
				exit();
				downloadButton.setEnabled(true);
				stopbutton.setEnabled(false);
				break;
			}
		}

		public void exit() {
			if (task != null)
				task.exit();
		}

		// 开始下载文件
		private void download(String path, File saveDir) {
			task = new DownloadTask(path, saveDir);
			// Each download runs on its own thread, and the task field keeps it so the stop button
			// can reach it.
			new Thread(task).start();
		}

		// Runnable实现，目的是为了传参数进去到线程里面
		private final class DownloadTask implements Runnable {
			private String path;
			private File saveDir;
			private FileDownloader loader;

			public DownloadTask(String path, File saveDir) {
				this.path = path;
				this.saveDir = saveDir;
			}

			// 退出下载
			public void exit() {
				if (loader != null)
					loader.exit();
			}

			@Override
			public void run() {
				try {
					// 调用下载类，实现下载操作
					loader = new FileDownloader(thirdclass.this
							.getApplicationContext(), path, saveDir,
							3);
					// Setting the maximum to the file size lets the progress bar count bytes
					// directly.
					progressBar.setMax(loader.getFileSize());// 设置进度条的最大刻度为文件的长度
					loader.download(new DownloadProgressListener() {
						@Override
						// 返回已下载的字节值
						public void onDownloadSize(int size) {
							// Each reported byte count goes to UIHander as what = 1.
							Message msg = new Message();
							msg.what = 1;
							msg.getData().putInt("size", size);
							handler1.sendMessage(msg);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure, including one while the loader is being created, reaches
					// UIHander as what = -1.
					handler1.sendMessage(handler1.obtainMessage(-1));
				}
			}
		}
	}

	private final class UIHander extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				int size = msg.getData().getInt("size");// 取出下载的字节值
				progressBar.setProgress(size);// 更新进度条
				// Example: 2,500,000 of 5,000,000 bytes gives 0.5, shown as "50%"; float division
				// keeps it from truncating to 0.
				float fraction = (float) progressBar.getProgress()
						/ (float) progressBar.getMax();
				int result = (int) (fraction * 100); // 计算进度
				resultView.setText(result + "%");
				// The success toast shows only when the progress equals the file size exactly.
				if (progressBar.getProgress() == progressBar.getMax()) {// 下载完成
					Toast.makeText(thirdclass.this.getApplicationContext(),
							R.string.success, Toast.LENGTH_LONG).show();
				}
				break;
			case -1:
				Toast.makeText(thirdclass.this.getApplicationContext(),
						R.string.error, Toast.LENGTH_LONG).show();
				break;
			}
		}
	}


}
