/*
 * Parcelable holder for a ticket-and-weight request: registration, driver, product and the job's
 * DeliveryId, plus a ticket id and tare and gross weights that start at 0.
 */
package com.telmevik.mindermobile.quarryminder;

import android.os.Parcel;
import android.os.Parcelable;

class QuarryMinderTicketAndWeightRequestData implements Parcelable {
	public String Version = "1.9.75";
	private String Registration = "";
	public String DriverName = "";
	public String ProductName = "";
	public int DeliveryId = 0;
	int TicketId = 0;
	int TareWeight = 0;
	int GrossWeight = 0;

    private QuarryMinderTicketAndWeightRequestData() {

    }

	/**
	 * Reads fields in the same order writeToParcel writes them. The two methods must change
	 * together, or each later field is read from the wrong slot.
	 */
	private QuarryMinderTicketAndWeightRequestData(Parcel source) {
		Registration = source.readString();
		DriverName = source.readString();
		ProductName = source.readString();
		DeliveryId = source.readInt();
		TicketId = source.readInt();
		TareWeight = source.readInt();
		GrossWeight = source.readInt();
	}

    /**
     * Copies only DeliveryId from the delivery; TicketId and both weights keep their initial 0.
     */
    QuarryMinderTicketAndWeightRequestData(String registration, String driverName, String productName, QuarryMinderDeliveryData deliveryData) {
    	this();
		Registration = registration;
		DriverName = driverName;
		ProductName = productName;
		DeliveryId = deliveryData.DeliveryId;
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Save data members to parcel
		dest.writeString(Registration);
		dest.writeString(DriverName);
		dest.writeString(ProductName);
		dest.writeInt(DeliveryId);
		dest.writeInt(TicketId);
		dest.writeInt(TareWeight);
		dest.writeInt(GrossWeight);
	}

	/**
	 * Parcel and Bundle use this to rebuild instances through the private Parcel constructor.
	 */
	public static final Parcelable.Creator<QuarryMinderTicketAndWeightRequestData> CREATOR = new Parcelable.Creator<QuarryMinderTicketAndWeightRequestData>() {

		@Override
		public QuarryMinderTicketAndWeightRequestData createFromParcel(Parcel source) {
			return new QuarryMinderTicketAndWeightRequestData(source);
		}

		@Override
		public QuarryMinderTicketAndWeightRequestData[] newArray(int size) {
			return new QuarryMinderTicketAndWeightRequestData[size];
		}
	};
}
