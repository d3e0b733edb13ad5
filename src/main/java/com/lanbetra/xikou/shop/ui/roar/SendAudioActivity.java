/*
 * Records a voice message while the record image is held down, lets the user play it back and add
 * a greeting, then uploads it with a maximum grab count. An accepted press starts an
 * AudioRecorder2Mp3Util and a one-second ticker thread, and the ticker posts elapsed seconds to
 * handler. On release, et_maxRobNum is checked, then a worker thread stops and converts the
 * recording and posts mHandler message 2, which leads into loadAudio and its send dialog. The
 * dialog's OK button calls sendAudioToShops, and the server reply is mapped to mHandler codes 1,
 * 101 or 102. ifStopRecord, startRecordTime, recordTime and recordAudioFile are shared between the
 * UI thread and these worker threads.
 */
package com.lanbetra.xikou.shop.ui.roar;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbetra.xikou.shop.R;
import com.lanbetra.xikou.shop.ui.BaseActivity;
import com.lanbetra.xikou.shop.ui.login.LoginActivity;
import com.lanbetra.xikou.utils.AudioRecorder2Mp3Util;
import com.lanbetra.xikou.utils.MyResource;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;
import com.torbebex.mobile.de.ServerEngine;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("InlinedApi")
public class SendAudioActivity extends BaseActivity{
	
	private TextView tv_recordState;
	private ImageView iv_mediaRecorder;

	/**
	 * Created once with the activity and reused for every playback; each playback resets it before
	 * loading the file, and onDestroy releases it.
	 */
	private MediaPlayer mediaPlayer=new MediaPlayer();
	private MediaRecorder mr;							//音频录制
	private String mediaSavePath="";
	/**
	 * Minimum gap in seconds between the last loadAudio call (uptime) and an accepted press; a
	 * press inside that gap only shows a too-frequent toast.
	 */
	private int  recordInterval=2;
	/**
	 * Milliseconds when loadAudio last ran; it starts at zero, so the first press always passes
	 * the interval check.
	 */
	private long uptime=0;
	private File recordAudioFile=null;
	/**
	 * Recorder for the current press; each accepted press replaces it, and it is set to null once
	 * the upload reply arrives.
	 */
	AudioRecorder2Mp3Util audiorecorder=null;
	/**
	 * Receives the ticker's elapsed seconds as msg.what. While recording it shows that count; a
	 * tick that arrives after ifStopRecord is set shows the same verdict as loadAudio, judged from
	 * wall-clock time since startRecordTime.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(ifStopRecord){
				if (new Date().getTime()-startRecordTime>recordTimeValue*1000) {
					if (new Date().getTime()-startRecordTime>maxRecordTime*1000) {
						// maxRecordTime is in seconds and integer division gives whole minutes, so
						// 60 shows 1.
						tv_recordState.setText("请保证你的录音时间不要超过"+maxRecordTime/60+"分钟");
					}else {
						tv_recordState.setText("录制完成，长按重新录制");
					}
				}else {
					tv_recordState.setText("内容太短，请重新录制！");
				}
			}else {
				tv_recordState.setText("正在录制...["+msg.what+"]");
			}
		}
	};
	
	/**
	 * True from an accepted press until mediaStop succeeds; it gates ACTION_UP, so a release after
	 * a too-frequent press does nothing.
	 */
	private boolean startRecord=false;
	/**
	 * Set on each accepted press, and also used by the ticker thread in mediaRecord to tell
	 * whether it still belongs to the current press.
	 */
	private long startRecordTime=0;
	/**
	 * Minimum length in seconds; the check is strictly greater than, so exactly 2000 ms counts as
	 * too short.
	 */
	private int recordTimeValue=2;
	/**
	 * Over this limit the warning text is shown, but loadAudio still opens the send dialog.
	 */
	private int maxRecordTime=60;
	private EditText et_maxRobNum;
	/**
	 * Parsed from et_maxRobNum on release; it falls back to 1 when parsing fails.
	 */
	private int robNum=1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sendaudio);
		// The stream type is set once here, before any prepare call on this player.
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		ImageViewListener listener=new ImageViewListener();
		tv_recordState=(TextView) findViewById(R.id.tv_recordState);
		iv_mediaRecorder=(ImageView)findViewById(R.id.iv_mediaRecorder);
		et_maxRobNum=(EditText)findViewById(R.id.et_maxRobNum);
		
		iv_mediaRecorder.setOnClickListener(listener);
		iv_mediaRecorder.setOnTouchListener(listener);
		
	}
	
	/**
	 * Runs on the UI thread from mHandler message 2, after stopping and conversion have finished.
	 * Length is measured up to now, so conversion time counts: a 1.5 s press plus 0.6 s of
	 * conversion gives 2.1 s and passes the 2 s minimum.
	 */
	public void loadAudio() {
		if(new Date().getTime()-startRecordTime>recordTimeValue*1000){
			if (new Date().getTime()-startRecordTime>maxRecordTime*1000) {
				tv_recordState.setText("请保证你的录音时间不要超过"+maxRecordTime/60+"分钟");
			}else {
				tv_recordState.setText("录制完成，长按重新录制");
			}
			
			final Dialog dialog_sendAudio=new Dialog(this, R.style.MyDialog1);
			dialog_sendAudio.setContentView(R.layout.sendaudio_dialog);
			// Not cancelable, so only the OK and cancel buttons close it; the playback button
			// leaves it open.
			dialog_sendAudio.setCancelable(false);
			
			TextView tvSure=(TextView) dialog_sendAudio.findViewById(R.id.dialog_button_ok);
			TextView tvCancel=(TextView) dialog_sendAudio.findViewById(R.id.dialog_button_cancel);
			TextView tvAudio=(TextView) dialog_sendAudio.findViewById(R.id.dialog_button_audio);
			final EditText editGreetings=(EditText) dialog_sendAudio.findViewById(R.id.edit_greetings);
			
			tvSure.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// robNum was already parsed and checked on release; the greeting text is sent
					// as remarkinfo.
					sendAudioToShops(robNum,editGreetings.getText().toString());
					dialog_sendAudio.dismiss();
				}
			});
			tvCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog_sendAudio.dismiss();
				}
			});
			tvAudio.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					try{
						// The preview dialog is shown before playback starts. Closing it only
						// resets the player, so the same player is reused for the next preview.
						new AlertDialog.Builder(SendAudioActivity.this).setMessage("正在试听...").
							setPositiveButton("关闭语音", new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									if(mediaPlayer!=null){
										mediaPlayer.reset();
									}
								}
							}).setCancelable(false).show();
						// reset puts the player back to idle, which setDataSource requires when a
						// previous playback is still loaded.
						mediaPlayer.reset();
						mediaPlayer.setDataSource(recordAudioFile.getAbsolutePath());
						mediaPlayer.prepare();
	    				mediaPlayer.start();
					}catch(Exception e){
						Log.i("mediaPlayerlog", e.toString());
					}
				}
			});
			dialog_sendAudio.show();
		}else {
			tv_recordState.setText("内容太短，请重新录制!");
		}
		
		// Starts the recordInterval wait for the next press, whether or not the recording was
		// accepted.
		uptime=new Date().getTime();
		iv_mediaRecorder.setImageResource(R.drawable.ico_roar_bg);
	}
	
	private void mediaSetUp(){
		try{
			mr = new MediaRecorder();//实例化音频对象
		 	mr.setAudioSource(MediaRecorder.AudioSource.MIC);//设置音频的源为麦克风
	    	mr.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);//设置输出格式为3GP
	    	mr.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);//设置音频编码为AMR_NB
	    	setMediaSaveTempPath();
	    	if(recordAudioFile!=null){
	    		iv_mediaRecorder.setEnabled(true);
	    		mr.setOutputFile(recordAudioFile.getAbsolutePath());//设置录音文件的保存路径
	    	}else{
	    		iv_mediaRecorder.setEnabled(false);
	    		Toast.makeText(this, "遇到内部错误,请退出重试！", Toast.LENGTH_SHORT).show();
	    	}
		}catch(Exception e){
			Toast.makeText(this, "你的手机内存不足无法录制音频", Toast.LENGTH_SHORT).show();
		}
	}
	private String setMediaSavePath(){
		String mediaSavePath="";
		String parentFolder="com.lanbetra.xikou";
    	String subFolder="audio";
		try{
			String keys=MyResource.createFile(parentFolder, subFolder);
			Log.i("keys",""+keys);
			if(keys.equals("success")){
				mediaSavePath=MyResource.getPhoneRootPath()+"/"+parentFolder+"/"+subFolder; 
			}
		}catch(Exception e){
			
		}
		return mediaSavePath;
	}
	
	/**
	    *  创建临时录音文件
	    */
	 private void setMediaSaveTempPath(){
		try {
			recordAudioFile= File.createTempFile("record"+new Date().getTime(), ".mp3");
		} catch (Exception e) {
			recordAudioFile=null;
			e.printStackTrace();
		}
	 } 
	/**
	 * Clears the stop flag and counter, then ticks once a second until ifStopRecord becomes true
	 * or a newer press starts its own ticker. recordTime is also sent as audiotime, so the
	 * duration has one-second resolution.
	 */
	private void mediaRecord(){
		ifStopRecord=false;
		recordTime=0;
		// A newer press sets ifStopRecord back to false, so without this captured start time an
		// older loop would keep running and a second ticker would also increment recordTime.
		final long started=startRecordTime;
		try {
			new Thread(){
				public void run() {
					while (!ifStopRecord && started==startRecordTime) {
						// Incremented before each message, so the first tick shows 1.
						// sendAudioToShops later sends this count as audiotime.
						recordTime++;
						handler.sendEmptyMessage(recordTime);
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				};
			}.start();
			// Each accepted press gets a new recorder, named from the current time in
			// milliseconds.
			audiorecorder=new AudioRecorder2Mp3Util(new Date().getTime()+"");
			audiorecorder.startRecording();
		}catch (Exception e) {
			Log.i("keys", ""+e.toString());
		}
  
    	
	}
	/**
	 * Whole seconds counted by the ticker for the current recording; mediaRecord resets it to 0.
	 */
	int recordTime=0;//秒数
	/**
	 * Set by a release, by a successful mediaStop and by onDestroy; it ends the ticker loop and
	 * switches handler to its final text.
	 */
	boolean ifStopRecord=false;
	/**
	 * Runs on the worker thread started by a release. It returns the converted file, or null when
	 * stopping or converting throws; mHandler message 2 treats null as a failed recording.
	 */
	private File mediaStop(){
		File sendFile=null;
		try {
			sendFile=audiorecorder.stopRecordingAndConvertFile();
			audiorecorder.close();
			ifStopRecord=true;
			// startRecord is only cleared here, so later releases are ignored until another
			// accepted press.
			startRecord=false;
		} catch (Exception e) {
			if(audiorecorder!=null){
				audiorecorder.close();
			}
			// This runs on the stopping thread, so the text is set on the UI thread.
			tv_recordState.post(new Runnable() {
				public void run() {
					tv_recordState.setText("按住说话，松手即可发送录制内容");
				}
			});
		}
		return sendFile;
	}
	
/**
     * 上传录音并发布
     */
	private synchronized void sendAudioToShops(int robNum,String remarkInfo)
    {
        if (!NetworkUtil.isOnline(this)) {
        	ToastManager.getInstance(getApplicationContext()).showToast("网络连接失败！");
        	return;
        }
        mHandler.sendEmptyMessage(0);
       // This is checked after progress is shown, so this early return must close the progress
       // again.
       if(recordAudioFile==null){
    	   closeProgress();
    	   return;
       }
        Map<String,Object> params = new HashMap<String, Object>();
        params.put("cityname", LoginActivity.cityName);
        params.put("storeid", DE.getShoperId());
        // The ticker's whole-second count, not a length read from the file.
        params.put("audiotime",recordTime);
        params.put("robnum", robNum);
        params.put("remarkinfo", remarkInfo);
        Log.i("rora/roar_user_list", DE.getShoperId()+"");
     
        Log.i("roar/sendAudioToShops", DE.getUserId()+"/"+recordTime+"/"+recordAudioFile);
		ServerEngine.sendAudioToShops("rora/send_audioTo_users", params,recordAudioFile,new ServerCallback() {
			@Override
			public boolean serverCallback(
					String name, Object data, boolean success, int code,
					String desc, Map<String, Object> request_params) {
				Log.i("rora/roar_user_list", data+"/"+code+"/"+desc);
				if(code==0){
					mHandler.sendEmptyMessage(1);
				}else if(code==1004){
					mHandler.sendEmptyMessage(101);
				}else {
					mHandler.sendEmptyMessage(102);//未知错误，发表失败
				}
				
				// Runs for every reply code; the null also keeps onDestroy from closing this
				// recorder again.
				if(audiorecorder!=null){
					audiorecorder.cleanFile(2);
					audiorecorder=null;
				}
				
				return false;
			}
		});
	}


	/**
	 * Created on the main thread, so worker threads post here to get UI work done. Codes: 0
	 * progress, 1 success, 2 recording stopped, 101 and 102 upload failures.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				showProgress();
				break;
			case 1:
				closeProgress();
				ToastManager.getInstance(SendAudioActivity.this).showToast("发布成功！");
				finish();
				break;
			case 2:
				closeProgress();
				// mediaStop returns null when stopping fails, so this case checks the file before
				// opening the send dialog.
				if(recordAudioFile==null){
					ToastManager.getInstance(SendAudioActivity.this).showToast("录制失败，请重试！");
				}else{
					loadAudio();
				}
				break;
			case 101:
				closeProgress();
				Toast.makeText(SendAudioActivity.this, "发布失败，请先在商家后台填写店铺准确的位置！",
						Toast.LENGTH_LONG).show();
				finish();
				break;
			case 102:
				closeProgress();
				ToastManager.getInstance(SendAudioActivity.this).showToast("发布失败，请重试！");
				finish();
				break;
				
			default:
				break;
			}
		};
	};
	
	/**
	 * Leaving the screen ends a recording still under way and releases the player.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ifStopRecord=true;
		if(audiorecorder!=null){
			audiorecorder.close();
		}
		mediaPlayer.release();
	}

	class ImageViewListener implements View.OnClickListener,View.OnTouchListener{
		@Override
		public void onClick(View v) {
			if(v.getId()==R.id.iv_mediaRecorder){
				Log.i("keys","454584");
				
			}
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {  
			if(v.getId()==R.id.iv_mediaRecorder){
				// Only a release that follows an accepted press is handled. ifStopRecord is set
				// before validation, so the ticker stops even when the input is rejected; a
				// rejected release also ends the recording.
				if (event.getAction() == MotionEvent.ACTION_UP) {
		    		if(startRecord){
			    		Log.i("keys","抬起");
			    		ifStopRecord=true;
			    		try {
							// Integer.valueOf throws on empty or non-numeric text, and the catch
							// handles that the same as zero; only these two cases are rejected.
							robNum=Integer.valueOf(et_maxRobNum.getText().toString());
							if (robNum==0) {
								audiorecorder.close();
								tv_recordState.setText("按住说话，松手即可发送录制内容");
								ToastManager.getInstance(SendAudioActivity.this).showToast("最大抢单次数输入有误！");
								return false;
							}
						} catch (Exception e) {
							robNum=1;
							audiorecorder.close();
							tv_recordState.setText("按住说话，松手即可发送录制内容");
							ToastManager.getInstance(SendAudioActivity.this).showToast("最大抢单次数输入有误！");
							return false;
						}
			    		// Stopping and MP3 conversion run off the UI thread; message 0 shows
			    		// progress first, and message 2 passes the result back.
			    		new Thread(){
			    			public void run() {
			    				mHandler.sendEmptyMessage(0);
			    				recordAudioFile =mediaStop();//停止录音
			    				mHandler.sendEmptyMessage(2);
			    			}
			    		}.start();
		    		}
  
	            }  
		    	if (event.getAction() == MotionEvent.ACTION_DOWN) {
		    		// Cleared on every press, including one refused as too frequent.
		    		recordAudioFile =null;
		    		Log.i("keys","按下");
	    			// Example: with uptime at 10000 ms, a press at 11500 ms gives 1500, which is
	    			// not above 2000, so the press is refused.
	    			if(new Date().getTime()-uptime>recordInterval*1000){
	    				startRecordTime=new Date().getTime();
	    				mediaRecord();//主要录音
				    	startRecord=true;
	    				tv_recordState.setText("正在录制...");
			    		iv_mediaRecorder.setImageResource(R.drawable.ico_roar_bg);
	    			}else{
	    				Toast.makeText(SendAudioActivity.this, "请不要操作太频繁!", Toast.LENGTH_SHORT).show();
	    			}
		    	}  
		    } 
			// Returning false lets the view handle the event itself, so it still receives its
			// click events.
			return false;
		}
	}
	

}
