/*
 * Carries the outcome of an alarm limit check: whether a limit was exceeded, the smallest limit
 * value and the unmodified display text, all set and read through plain accessors.
 */
package kd.data.idi.data;

public class AlarmResult {

	/**
	 * 是否超过限定
	 */
	private boolean overLimit;
	
	/**
	 * 最小的限定值
	 */
	private int minLimitCount;
	
	/**
	 * 原始显示文本
	 */
	private String originalShowText;

	public boolean isOverLimit() {
		return overLimit;
	}

	public void setOverLimit(boolean overLimit) {
		this.overLimit = overLimit;
	}

	public int getMinLimitCount() {
		return minLimitCount;
	}

	public void setMinLimitCount(int minLimitCount) {
		this.minLimitCount = minLimitCount;
	}

	public String getOriginalShowText() {
		return originalShowText;
	}

	public void setOriginalShowText(String originalShowText) {
		this.originalShowText = originalShowText;
	}
	
	
}
