/*
 * Adds a service-range text to the inherited parking-space fields and exposes the inherited server
 * charge under shorter names.
 */
package com.galratec.coway.ui.roundservices;

/**
 * 一条代驾服务信息：在车位信息之外还有服务范围，收费即serverCharge
 */
public class CarryDriveInformation extends ParkingSpaceInformation {
	private static final long serialVersionUID = 1L;

	private String serverRange = "";

	public String getServerRange() {
		return serverRange.toString();
	}

	public void setServerRange(String serverRange) {
		this.serverRange = serverRange;
	}

	public String getCharge() {
		return getServerCharge();
	}

	/**
	 * Writes through setServerCharge, so both accessor pairs act on the same inherited value.
	 */
	public void setCharge(String charge) {
		setServerCharge(charge);
	}
}
