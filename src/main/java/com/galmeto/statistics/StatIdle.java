/*
 * The service polls isIdle(); while it returns false, uploading waits.
 */
package com.galmeto.statistics;

/**
 * 由应用实现：应用空闲时才发送统计数据
 */
public interface StatIdle {
	boolean isIdle();
}
