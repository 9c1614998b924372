/*
 * Holds one car's fields for the car screens and defines the JSON keys and use-state codes those
 * screens use to build requests and parse replies. A new instance starts with id 0, type 0, color
 * 0, a passenger limit of 1, the in-use state and empty strings. The setters then fill it from a
 * server reply.
 */
package com.galratec.coway.ui.detailInfo;

import java.io.Serializable;

/**
 * Used to store the information about car.
 */
public class CarInformation implements Serializable, Cloneable{
	
	
	/**
	 * ID
	 */
	public static final String CARID = "carId";
	/**
	 * Car information style.
	 */
	public static final String CARSTYLE = "carStyle";
	/**
	 * Car information type
	 */
	public static final String CARTYPE = "carType";
	
	/**
	 * Key for the integer color code that the list screen reads with getInt and passes to
	 * setColor.
	 */
	public static final String CARCOLOR = "carColor";
	/**
	 * The maxinum passanger.
	 */
	public static final String MAXPASSENGER = "maxinumPassenger";
	/**
	 * The license number.
	 */
	public static final String PLATENUMBER = "plateNumber";
	/**
	 * The register date
	 */
	public static final String REGISTERTIME =  "registerTime";
	/**
	 * Other remark.
	 */
	public static final String CARREMARKS = "carRemarks";
	/**
	 * Current Car.
	 */
	public static final String CURRENT_CAR = "currentCar";
	/**
	 * Car update flag string.
	 */
	public static final String UPDATE_FLAG_STR = "updateFlag";
	/**
	 * Car add flag string.
	 */
	public static final String ADD_FLAG_STR = "addFlag";
	/**
	 * Car delete flag string.
	 */
	public static final String DELETE_FLAG_STR = "deleteFlag";
	/**
	 * use flag.
	 */
	public static final String USEFLAG = "useFlag";
	/**
	 * Set use car falg.
	 */
	public static final String SET_FLAG = "setFlag";
	/**
	 * Car use flag.
	 */
	public static final int USE_THE_CAR = 1;
	/**
	 * Car un-usered flag.
	 */
	public static final int UN_USE_THE_CAR = 0;
	/**
	 * Log cat tag.
	 */
	public static final String TAG = "CarOperation";
	public static final String EXITS_CAR_PLATE_NUMBER = "exits_car_plate_number";  //如果已存在车辆信息，记录第一条信息的车牌号
	public static final String EMAIL = "email";
	/**
	 * Kept fixed so serialized instances stay readable after the class changes, as long as the
	 * fields remain compatible.
	 */
	private static final long serialVersionUID = 6042718522311115060L;
	private int CarId = 0;
	private String carStyle = new String();
	private int carType = 0;
	private int color = 0;
	private int maxPassenger = 1;
	/**
	 * New instances default to in use; the list screen overwrites this from useFlag.
	 */
	private int useState = USE_THE_CAR;
	private String plateNumber = new String();
	private String registerDate = new String();
	private String remark = new String(); 
	
	public int getUseState() {
		return useState;
	}
	public void setUseState(int use) {
		this.useState = use;
	}
	public int getCarId() {
		return CarId;
	}
	/**
	 * Makes a shallow copy through Object.clone, which succeeds because the class implements
	 * Cloneable. The String fields are shared, which is harmless since strings are immutable.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	@Override
	public boolean equals(Object object) {
		// Two objects are equal if they are the same reference or share the same id, type, style,
		// plate, color, passenger limit and remark. useState and registerDate are ignored, and
		// null or a non-CarInformation object gives false.
		boolean isSame = true;
		if (object != this) {
			if (!(object instanceof CarInformation)) {
				isSame = false;
			} else {
				CarInformation currentCar = (CarInformation)object;
				if (currentCar.getCarId() != this.CarId || currentCar.getCarType() != this.getCarType()
						|| !currentCar.getCarStyle().equals(this.getCarStyle()) || !currentCar.getPlateNumber().equals(this.getPlateNumber())
						|| currentCar.getColor() != this.getColor() || currentCar.getMaxPassenger() != this.getMaxPassenger()
						|| !currentCar.getRemark().equals(this.getRemark())) {
					isSame = false;
				}
			}
		}
		return isSame;
	}
	public String getCarStyle() {
		return carStyle;
	}
	public int getCarType() {
		return carType;
	}
	public int getColor() {
		return color;
	}
	public int getMaxPassenger() {
		return maxPassenger;
	}
	public String getPlateNumber() {
		return plateNumber;
	}
	public String getRegisterDate() {
		return registerDate;
	}
	public String getRemark() {
		return remark;
	}
	public void setCarId(int carId) {
		CarId = carId;
	}
	public void setCarStyle(String carStyle) {
		this.carStyle = carStyle;
	}
	public void setCarType(int carType) {
		this.carType = carType;
	}
	public void setColor(int color) {
		this.color = color;
	}
	public void setMaxPassenger(int maxPassenger) {
		this.maxPassenger = maxPassenger;
	}
	public void setPlateNumber(String plateNumber) {
		this.plateNumber = plateNumber;
	}
	public void setRegisterDate(String registerDate) {
		this.registerDate = registerDate;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	@Override
	public String toString() {
		return "CarInformation [CarId=" + CarId + ", carStyle=" + carStyle + ", carType=" + carType + ", color=" + color
				+ ", maxPassenger=" + maxPassenger + ", useState=" + useState + ", plateNumber=" + plateNumber + ", registerDate="
				+ registerDate + ", remark=" + remark + "]";
	}	
}
