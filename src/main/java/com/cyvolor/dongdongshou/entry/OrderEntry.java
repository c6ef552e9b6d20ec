/*
 * Serializable order record; price, number, weight, fee and most other values are strings, while
 * volume is an int. The receiver is an Admin, status is compared against the OrderStatus
 * constants, and all fields are private with getters only.
 */
package com.cyvolor.dongdongshou.entry;

import java.io.Serializable;

/**
 * 订单
 */
public class OrderEntry implements Serializable {
	private String id;
	private String status;
	/**
	 * Volume codes 10000 to 50000 in steps of 10000 get labels in MyOrderListAdapter; any other
	 * value shows a blank label there.
	 */
	private int volume;
	private String goodsName;
	/**
	 * Price is kept as text and shown with 元 appended, so no numeric formatting happens on
	 * display.
	 */
	private String price;
	private String number;
	private String weight;
	private String homeDeliveryFee;
	private String carType;
	private String dateOfArrival;
	private String remark;
	private String bookerName;
	private String receiverName;
	private String startPointDetail;
	private String destinationDetail;
	private String fileURL;
	private String pickUpImgs;
	private String orderFinishImgs;
	private Admin receiver;

	public String getId() { return id; }
	public String getStatus() { return status; }
	public int getVolume() { return volume; }
	public String getGoodsName() { return goodsName; }
	public String getPrice() { return price; }
	public String getNumber() { return number; }
	public String getWeight() { return weight; }
	public String getHomeDeliveryFee() { return homeDeliveryFee; }
	public String getCarType() { return carType; }
	public String getDateOfArrival() { return dateOfArrival; }
	public String getRemark() { return remark; }
	public String getBookerName() { return bookerName; }
	public String getReceiverName() { return receiverName; }
	public String getStartPointDetail() { return startPointDetail; }
	public String getDestinationDetail() { return destinationDetail; }
	public String getFileURL() { return fileURL; }
	public String getPickUpImgs() { return pickUpImgs; }
	public String getOrderFinishImgs() { return orderFinishImgs; }
	public Admin getReceiver() { return receiver; }
}
