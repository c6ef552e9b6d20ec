/*
 * One wallet trade: a type label, money as a double and tradeDate as a long, which the history
 * adapter formats as yyyy-MM-dd HH:mm.
 */
package com.cyvolor.dongdongshou.entry;

/**
 * 交易记录
 */
public class TradeRecordEntry {
	private String tradeType;
	private double money;
	private long tradeDate;

	public String getTradeType() { return tradeType; }
	public double getMoney() { return money; }
	public long getTradeDate() { return tradeDate; }
}
