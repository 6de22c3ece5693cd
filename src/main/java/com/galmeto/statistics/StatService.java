/*
 * Collects page and event records, moves them into a local database on a timer and posts the
 * stored rows to a server. init stores identity values and reads two manifest flags. It then asks
 * the server whether collection is allowed; a "1" reply turns collection on, creates the in-memory
 * queue and starts two timers. One timer moves queued records into the database every 60 s. The
 * other checks the row count every 5 min and sends either at once or once the app is idle.
 * onDestory and backstageSendData run a single final flush and send, guarded by hasDestory.
 */
package com.galmeto.statistics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.galhttprequest.GalHttpRequest;

import java.util.Date;
import java.util.Iterator;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 基础数据上传 单例实现
 */
@SuppressLint({ "CommitPrefEdits" })
public class StatService {
	/** 用户ID */
	private long userId = 0;
	/** 设备ID */
	private String deviceId = "";
	/** 是否用后台 */
	private int isActive = 0;
	/** sessionId */
	private String sessionId = "";
	/** 上下文 */
	private Context context;
	/** 是否启用统计 */
	private boolean useStatistics = false;
	/** debugLog */
	private boolean debugLog = false;

	/** mStatIdle */
	public StatIdle mStatIdle;

	// Key in the "StatService" preferences for the millisecond time of the last refused permission
	// request; a missing key reads as 0, which means ask again.
	private static final String REQUEST_TIME="request_time";
	/** sharedPreferences */
	private SharedPreferences sharedPreferences;
	/** dbHelper */
	private StatisticsDBHelper dbHelper;
	
	/** insertStat队列. */
	private Queue<Statistics> statQueue = null;

	/**
	 * 新增主页id
	 */
	private String pageHomeId;
	/** currPageId  */
	private String currPageId;
	/** hasDestory */
	private boolean hasDestory = false;
	
	/**
	 * 单例
	 */
	private static StatService statServiceInstance = null;
	public StatService() {
	}

	// Creates the shared instance lazily on the first call and returns that same object on later
	// calls.
	public static StatService getInstance() {
		if (statServiceInstance == null) {
			statServiceInstance = new StatService();
		}
		return statServiceInstance;
	}
	

	/**
	 * 初始化
	 * 
	 * @param setUserId
	 * @param setContext
	 */
	public void init(StatIdle setStatIdle, long setUserId, Context setContext,
			String setDeviceId,int setIsActive,String setSessionId,String setPageHomeId) {
		this.mStatIdle = setStatIdle;
		this.userId = setUserId;
		this.context = setContext;
		this.deviceId=setDeviceId;
		this.isActive=setIsActive;
		this.sessionId=setSessionId;
		this.pageHomeId=setPageHomeId;
		this.context = setContext;
		
		// Must be set before getIsCollect below, which reads and writes these preferences.
		sharedPreferences = context.getSharedPreferences("StatService", Context.MODE_PRIVATE);
		sharedPreferences
				.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
					@Override
					public void onSharedPreferenceChanged(
							SharedPreferences sharedPreferences, String s) {
					}
				});
		
		initHttpPost();
		
		// Defaults to true, so if the meta-data lookup throws (for example when metaData is null),
		// permission is still requested; a missing "Statistics_LOG" key reads as false and
		// disables collection.
		boolean useStatist=true;
		ApplicationInfo appInfo = null;
		try {
			// 判断是否使用统计功能
			appInfo = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			useStatist =  appInfo.metaData
					.getBoolean("Statistics_LOG");
			debugLog=appInfo.metaData
					.getBoolean("Debug_LOG");
			Log.setDebugLog(debugLog);
			Log.d("useStatist", "===============>>useStatist"+useStatist);
		} catch (Exception e) {
		}
		
		// getIsCollect only asks the server; useStatistics becomes true later, in the reply
		// callback through uploadAgree.
		if (useStatist) {
			getIsCollect();
		}else {
			useStatistics = false;
		}
		// The timer tasks return early while dbHelper is null, so nothing reaches the database
		// before this line runs.
		dbHelper = StatisticsDBHelper.getInstance(context);
		dbHelper.setDeviceId(deviceId);
	}

	// Turning this on does not create the queue, so records are still dropped until uploadAgree
	// has run.
	public void setUseStatistics(boolean setUseStatistics) {
		useStatistics = setUseStatistics;
	}

	public void setStatIdle(StatIdle setStatIdle) {
		mStatIdle = setStatIdle;
	}

	/**
	 * 设置用户id
	 * 
	 * @param setUserId
	 */
	public void setUserId(long setUserId) {
		userId = setUserId;
	}
	/**
	 * 设置后台活动
	 * 
	 * @param setIsActive
	 */
	public void setIsActive(int setIsActive) {
		isActive = setIsActive;
	}

	/**
	 * 设置会话id
	 * 
	 * @param setSessionId
	 */
	public void setSessionId(String setSessionId) {
		sessionId = setSessionId;
	}

	/**
	 * 插入队列
	 * 
	 * @param pgaeName 页面名称
	 * @param EventVale 事件的内容
	 */
	public void insertStat(String pgaeName,String EventVale) {
		// Records are ignored until the server has allowed collection.
		if (!useStatistics) {
			return;
		}
		insertQueue(pgaeName,EventVale,null);
	}
	
	/**
	 * 插入队列
	 * 
	 * @param pgaeName 页面名称
	 */
	public void insertStat(String pgaeName) { // 页面事件
		if (!useStatistics) {
			return;
		}
		// Only the page-only overloads update currPageId, which sendInfo uses to hold back sends
		// while the home page is current.
		currPageId=pgaeName;
		insertQueue(pgaeName,null,null);
	}
	
	/**
	 * 插入队列
	 * 
	 * @param pgaeName 页面名称
	 * @param EventVale 事件的内容
	 * @param remark 备注
	 */
	public void insertStatRemark(String pgaeName,String EventVale, String remark) {
		if (!useStatistics) {
			return;
		}
		insertQueue(pgaeName,EventVale,remark);
	}
	
	/**
	 * 插入队列
	 * 
	 * @param pgaeName 页面名称
	 * @param remark 备注
	 */
	public void insertStatRemark(String pgaeName, String remark) {
		if (!useStatistics) {
			return;
		}
		currPageId=pgaeName;
		insertQueue(pgaeName,null,remark);
	}
	/**
	 * 插入队列
	 * 
	 * @param pgaeName
	 * @param EventVale
	 * @param remark
	 */
	private void insertQueue(String pgaeName,String EventVale, String remark){
		Statistics _Statistics=new Statistics();
		if (EventVale!=null) {
			_Statistics.setAction(EventVale);
		}
		_Statistics.setIsActive(isActive);
		_Statistics.setPage(pgaeName);
		_Statistics.setSessionId(sessionId);
		_Statistics.setUserId(userId);
		// Milliseconds since the epoch as a string, the same form as the cutoff that
		// sendHttpRequest later uses for deletion.
		_Statistics.setDateTime(System.currentTimeMillis()+"");
		// An empty remark is treated like null and left unset.
		if (remark!=null&&!remark.equalsIgnoreCase("")) {
			_Statistics.setRemark(remark);
		}
		// Before uploadAgree the queue is null, so the record is discarded.
		if (statQueue!=null) {
			statQueue.add(_Statistics);
		}
	}
	
	/**
	 * 与服务器通信
	 * 
	 * @return
	 */
	public boolean getIsCollect() {
		long requestTime=sharedPreferences.getLong(REQUEST_TIME,0);
		Date startTime = new Date();
		/**
		 * 毫秒数
		 */
		double lm = startTime.getTime() - requestTime;
		/**
		 * 天数
		 */
		double day = lm / (24 * 60 * 60 * 1000.0);
		// Example: a time stored 8 days ago gives lm = 691,200,000 ms and day = 8.0, so a request
		// is sent; 3 days gives 3.0 and no request. The method returns false in every case,
		// because the answer only arrives through the callback.
		if ((requestTime == 0) || (day >= 7)) { // 首次或距上次请求超过7天时，发起请求
			GalHttpRequest mGalHttpRequest = GalHttpRequest.requestWithURL(
					context, Constants.PATH_IS_UPLOAD);
			try {
				// On a thread without a Looper this call throws NullPointerException, and the
				// catch then prepares a Looper for the asynchronous request.
				Looper.myQueue();
			} catch (NullPointerException e) {
				Looper.prepare();
			}
			mGalHttpRequest
					.startAsynRequestBoolean(new GalHttpRequest.GalHttpLoadTextCallBack() {
						/**
						 *
						 * @param html 返回的数据
						 */
						public void textLoaded(String html) {
							Log.i("StatService", "timer data uploaded.="+html);
							if (html.equalsIgnoreCase("1")) {// 服务器允许上传
								uploadAgree();// 发送数据
							} else {
								// A refusal disables collection and stores the current time, so
								// the next init waits seven days before asking again.
								useStatistics = false;
								SharedPreferences.Editor editor = sharedPreferences.edit();
								editor.putLong(REQUEST_TIME, new Date().getTime());
								editor.commit();
							}

						}
					});
		}
		return false;
	}

	/**
	 * 允许上传
	 */
	private void uploadAgree() {
		useStatistics = true;

		// LinkedBlockingQueue lets callers add records while the queue timer thread reads and
		// removes them.
		if (statQueue == null) {
			statQueue = new LinkedBlockingQueue<Statistics>();
		}

		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putLong(REQUEST_TIME,0);

		// Each timer is created once, and again after cancelTimer, which also drops the tasks: a
		// cancelled task can't be scheduled again, so new ones are made. Both first fire after
		// 5 s. Then the upload check repeats every 5 min and the queue flush every 60 s.
		if (timer == null) {
			timer = new Timer();
			if (task == null) { task = new UploadTask(); }
			timer.schedule(task, Constants.DELAY_PERIOD, Constants.UPLOAD_PERIOD);// 接受timer信号的类
		}
		if(timerQueue==null){
			timerQueue = new Timer();
			if (taskQueue == null) { taskQueue = new QueueTask(); }
			timerQueue.schedule(taskQueue, Constants.DELAY_PERIOD, Constants.UPLOAD_QUEUE);// 接受timer信号的类
		}
	}
	/**
	 * 初始化请求服务器
	 */
	private void initHttpPost(){
		// Only the reply is logged; it changes no state.
		GalHttpRequest mGalHttpRequest = GalHttpRequest.requestWithURL(
				context, "127.0.0.1");
		try {
			Looper.myQueue();
		} catch (NullPointerException e) {
			Looper.prepare();
		}
		mGalHttpRequest
		.startAsynRequestBoolean(new GalHttpRequest.GalHttpLoadTextCallBack() {
			/**
			 *
			 * @param html 返回的数据
			 */
			public void textLoaded(String html) {
				Log.i("StatService", "timer data uploaded.="+html);
			}
		});
	}

	Timer timer = null;//发送到服务器
	Timer timer_idle = null;
	
	TimerTask task = new UploadTask();

	class UploadTask extends TimerTask {
		public void run() {
			// A non-null idle timer means idle polling is already running, so this run does
			// nothing rather than start a second poll.
			if (timer_idle == null) {
				if (dbHelper == null) {
					return;
				}
				if (dbHelper != null) {
					int sqCount = dbHelper.getSqlCount();
					Log.d("sqCount", "===============>>sqCount" + sqCount);

					// Example: with 99 stored rows nothing happens; with 100 or more the rows are
					// sent, now or once the app is idle.
					if (sqCount >= Constants.DB_COUNT) {
						if (mStatIdle == null) {
							return;
						}
						Log.d("mStatIdle.isIdle()",
								"===============>>mStatIdle.isIdle()"
										+ mStatIdle.isIdle());

						if (mStatIdle.isIdle()) {
							// 直接发送信息
							sendInfo();

						} else {// 定时器检测app的空闲时间
							// A task runs on one timer only, so each idle poll gets a new one.
							timer_idle = new Timer();
							task_idle = new IdleTask();
							timer_idle
									.schedule(task_idle, 0, Constants.IDLE_PERIOD);
						}
					}
				}

			}
		}
	}
	
	Timer timerQueue = null;//发送到队列
	TimerTask taskQueue = new QueueTask();

	class QueueTask extends TimerTask {
		public void run() {
			// dbHelper is assigned at the end of init; until then queued records stay in memory.
			if (dbHelper == null) {
				return;
			}
			readQueue();
		}
	}

	/**
	 * 读取队列
	 */
	private void readQueue() {
		/*************************将队列中的统计数据插入到数据库中****************************/
		if (statQueue == null) {
			return;
		}
		Log.d("statQueue.size()", "===============>>statQueue.size()"
				+ statQueue.size());
		// The iterator of LinkedBlockingQueue tolerates removal through the queue during the loop
		// without ConcurrentModificationException. Records whose insert fails stay queued and are
		// tried again on the next run.
		if (statQueue.size() > 0) {
			Iterator<Statistics> i = statQueue.iterator();
			while (i.hasNext()) {
				Statistics _Statistics = i.next();
				boolean isSucc = insertStatictics(_Statistics);
				Log.d("isSuccinsertStatictics", "===============>>isSuccinsertStatictics"
						+ isSucc + i);
				if (isSucc) {
					boolean hasRemove = statQueue.remove(_Statistics);
					Log.d("statQueue.remove", "===============>>hasRemove" + hasRemove
							+ i);
				}
			}
		}
	}
	/**
	 * 后台发送
	 */
	public void backstageSendData(String pgaeName, String EventVale) {
		{
			// Like onDestory, but timers and the database are left in place.
			if (!hasDestory) {
				insertStat(pgaeName, EventVale);

				readQueue();
				String postTimerData = dbHelper.queryStatisticsAll();
				sendHttpRequest(postTimerData);
				hasDestory = true;
			}
		}
	}

	/**
	 * 销毁时调用的方法 
	 * 
	 * @param pgaeName
	 *            页面名称
	 * @param EventVale
	 *            事件的内容
	 */
	public void onDestory(String pgaeName, String EventVale) {
		// The queue is flushed to the database before reading all rows, so the final event is
		// included in the post.
		if (!hasDestory) {
			insertStat(pgaeName, EventVale);

			readQueue();
			String postTimerData = dbHelper.queryStatisticsAll();
			sendHttpRequest(postTimerData);

			// 数据销毁
			cancelTimer();
			dbHelper.cleanup();

			// Blocks repeat calls until setHasDestory(false) is called.
			hasDestory = true;
		}
	}

	/**
	 * 计时器销毁
	 */
	private void cancelTimer() {
		// Timer.cancel stops future runs; a task already running finishes.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (timer_idle != null) {
			timer_idle.cancel();
			timer_idle = null;
		}
		
		if (timerQueue != null) {
			timerQueue.cancel();
			timerQueue = null;
		}
		
		if (task != null) {
			task.cancel();
			task = null;
		}
		if (task_idle != null) {
			task_idle.cancel();
			task_idle = null;
		}
		if (taskQueue != null) {
			taskQueue.cancel();
			taskQueue = null;
		}

	}

	/**
	 * 保存record到数据库中
	 * 
	 * @param _Statistics
	 * @return 返回
	 */
	private boolean insertStatictics(Statistics _Statistics) {
		boolean isSucc=false;
		String name = _Statistics.getPage();
		String eventValue = _Statistics.getAction();
		Log.d("name", "===============>>name=" + name + "|||eventValue="
				+ eventValue);

		// Records without a page name are rejected and stay in the queue.
		if (name == null || name.equalsIgnoreCase("")) {
			return isSucc;// 如果为空，就返回
		}
		isSucc = dbHelper.insertStatistics(name, eventValue,
				_Statistics.getSessionId(), _Statistics.getIsActive(),
				_Statistics.getUserId(), _Statistics.getDateTime(),
				_Statistics.getRemark());
		return isSucc;
	}
	TimerTask task_idle = null;

	// Runs every 2 s until a send's reply cancels timer_idle; if sendInfo sends nothing (for
	// example on the home page), polling continues.
	class IdleTask extends TimerTask {
		public void run() {
			if (mStatIdle != null) {
				Log.d("mStatIdle.isIdle()", "===============>>mStatIdle.isIdle()"
						+ mStatIdle.isIdle());

				if (mStatIdle.isIdle()) {
					sendInfo();
				}
			}

		}
	}

	/**
	 * 发送到服务器
	 */
	public void sendInfo(){
		if (!useStatistics) {
			return;
		}
		if (dbHelper == null) {
			return;
		}
		if(currPageId!=null&&!currPageId.equalsIgnoreCase(
				"")){
			// If currPageId is null, empty or the home page, nothing is sent.
			if(!isPageActHome(currPageId)){
				String postTimerData = dbHelper.queryStatisticsAll();
				sendHttpRequest(postTimerData);
			}
		}
	}
	

	/**
	 * 要上传的时间
	 */
	String dateTime;

	/**
	 * 发送数据
	 * @param postTimerData json数据
	 */
	private void sendHttpRequest(String postTimerData) {
		// With no rows nothing is posted, so any idle timer keeps running.
		if (postTimerData == null
				|| postTimerData.equalsIgnoreCase("")
				|| postTimerData.length() <= 0) {
			return;
		}
		// The cutoff has the form of the stored times, so rows stored after this are kept.
		dateTime = System.currentTimeMillis()+""; // 当前时间
		GalHttpRequest mGalHttpRequest = GalHttpRequest.requestWithURL(
				context, Constants.PATH_POSTCONTENT);
		mGalHttpRequest.setPostValueForKey("postTimerData",
				postTimerData);
		Log.d("postTimerData", "===============>>postTimerData"
				+ postTimerData);
		try {
			Looper.myQueue();
		} catch (NullPointerException e) {
			Looper.prepare();
		}
		mGalHttpRequest
				.startAsynRequestBoolean(new GalHttpRequest.GalHttpLoadTextCallBack() {
					public void textLoaded(String text) {
						Log.d("text", "===============>>text" + text);
						// Only the reply "1" deletes rows, and only those stored at or before the
						// cutoff taken when the request was built.
						if (text.equalsIgnoreCase("1")) {
							int hasDeleteCount = dbHelper
									.deleteStatisticsByTime(dateTime);
							Log.d("hasDeleteCount",
									"===============>>hasDeleteCount"
											+ hasDeleteCount);
						}
						// Idle polling stops after any reply, so the next UploadTask run can start
						// a new check.
						if (timer_idle != null) {
							timer_idle.cancel();
							timer_idle = null;
						}

					}
				});
	}

	/**
	 * 是否是主页
	 * @param currPageId 当前页面的id
	 * @return 是返回true
	 */
	private boolean isPageActHome(String currPageId) {
		boolean isPageActHome=false;
		if(currPageId!=null&&!currPageId.equalsIgnoreCase(
				"")){
			// The comparison ignores case; a null pageHomeId never matches.
			if(currPageId.equalsIgnoreCase(pageHomeId)){
				isPageActHome=true;
			}
		}
		return isPageActHome;
	}
	
	/**
	 * 设置hasDestory
	 * @param setHasDestory 设置hasDestory
	 */
	public void setHasDestory(boolean setHasDestory){
		// Setting this to false allows onDestory or backstageSendData to run again.
		hasDestory=setHasDestory;
	}

}
