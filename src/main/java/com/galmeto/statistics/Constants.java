package com.galmeto.statistics;

/**
 * 常量定义
 */
public class Constants {
	
	/**
	 * 检测数据库并上传数据的时间周期
	 */
	protected static final int UPLOAD_PERIOD = 1000 * 60 * 5;
	/**
	 * 时间周期
	 */
	protected static final int CHECK_PERIOD = 1000 * 30;
	/**
	 * 延时开始上传时间
	 */
	protected static final int DELAY_PERIOD = 1000 * 5;
	
	/**
	 * 空闲检测的时间间隔
	 */
	public static final long IDLE_PERIOD = 1000 * 2;

	/**
	 * 读取队列的时间周期，单位毫秒
	 */
	public static final long UPLOAD_QUEUE = 60 * 1000;

	/**
	 * 上传数据库里的个数 对数据库里的数据个数进行检测
	 */
	public static final int DB_COUNT = 100;
	
	/**
	 * 版本
	 */
	public static final int DB_VERSION = 1;
	
	/**
	 * 统计数据的提交地址
	 */
	static final String PATH_POSTCONTENT="http://stats.example/md/Android/";
	/**
	 * 获取服务器提值
	 */
	static final String PATH_IS_UPLOAD="http://stats.example/md/LS";
	
	/**
	 * 开始发送到的服务器地址
	 */
	static final String PATH_POSTBASE="http://10.0.3.177:8081";
	
	/**
	 * 发送静态数据到服务器
	 */
	public static final String PATH_POST_STATIC_CONTENT="http://10.0.3.177:8081/postStaticData";
	
	
}
