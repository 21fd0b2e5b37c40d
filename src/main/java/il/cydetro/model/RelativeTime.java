/*
 * Holds an offset of some amount of a Calendar field, optionally pinned to a minute of the day,
 * and turns it into either a millisecond delta from a given instant or a display phrase. unit goes
 * straight to Calendar.add, so it holds Calendar field constants rather than Recurrence's unit
 * codes. A negative minuteOfDay means no time of day, and offsetFrom and describe both check for
 * it through hasTime.
 */
package il.cydetro.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import il.cydetro.shared.AppUtils;

public final class RelativeTime implements Parcelable, Serializable {

	/**
	 * Stays -1 unless the five-argument constructor, the copy constructor or a parcel sets it.
	 */
	public int id = -1;
	public int unit;
	public int amount;
	public int minuteOfDay;
	/**
	 * Final and fixed at construction; hasTime reads minuteOfDay, not this flag.
	 */
	public final boolean timeSet;

	public RelativeTime(int unit, int amount, int minuteOfDay) {
		this.unit = unit;
		this.amount = amount;
		this.minuteOfDay = minuteOfDay;
		this.timeSet = true;
	}

	public RelativeTime(int unit, int amount) {
		this.unit = unit;
		this.amount = amount;
		this.minuteOfDay = -1;
		this.timeSet = false;
	}

	public RelativeTime(int id, int unit, int amount, int minuteOfDay, boolean timeSet) {
		this.id = id;
		this.unit = unit;
		this.amount = amount;
		this.minuteOfDay = minuteOfDay;
		this.timeSet = timeSet;
	}

	public RelativeTime(RelativeTime rt) {
		this.id = rt.id;
		this.unit = rt.unit;
		this.amount = rt.amount;
		this.minuteOfDay = rt.minuteOfDay;
		this.timeSet = rt.timeSet;
	}

	/**
	 * For 9 hours and 30 minutes this gives 570.
	 */
	public static int toMinutes(int hours, int minutes) {
		return hours * 60 + minutes;
	}

	public boolean hasTime() {
		return minuteOfDay >= 0;
	}

	private String formatTime(Context context, DateFormat timeFormat) {

		if(!hasTime()) return null;

		int hours = minuteOfDay / 60;
		boolean hours24Default = AppUtils.is24HourFormat(context, context.getString(R.string.preference_time_format_key));
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hours);
		calendar.set(Calendar.MINUTE, minuteOfDay % 60);

		// Uses the singular format for hour 1, and also for 13 in 12-hour mode, where it is shown
		// as 1.
		if (hours == 1 || (!hours24Default && hours == 13))
			return String.format(context.getResources().getString(R.string.at_hour_format), AppUtils
					.formatTime(timeFormat, calendar.getTime()));
		else
			return String.format(context.getResources().getString(R.string.at_hours_format), AppUtils
					.formatTime(timeFormat, calendar.getTime()));
	}

	/**
	 * Adds amount of unit, then pins hour and minute while keeping the seconds. From 15:20 with
	 * one day and minuteOfDay 540, it lands at 09:00 the next day, an offset of about 17h40m.
	 */
	public long offsetFrom(long timeMillis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(timeMillis));
		calendar.add(unit, amount);

		if(hasTime()) {
			int hours = minuteOfDay / 60;
			calendar.set(Calendar.HOUR_OF_DAY, hours);
			calendar.set(Calendar.MINUTE, minuteOfDay % 60);
		}

		return calendar.getTime().getTime() - timeMillis;
	}

	/**
	 * Calendar field constants YEAR, MONTH, WEEK_OF_YEAR and DAY_OF_YEAR are all at most 8, while
	 * HOUR_OF_DAY, MINUTE and SECOND are larger, so only day-or-longer units count.
	 */
	public boolean isCoarse() {
		return unit <= 8;
	}

	public String describe(DateFormat timeFormat, Context context) {
		String description = "";
		// A day offset of 0 reads as today and 1 as tomorrow; anything else reads as "in N units",
		// and a set time is appended.
		if(unit == Calendar.DAY_OF_YEAR && amount == 0)
			description = context.getResources().getString(R.string.today);
		else if(unit == Calendar.DAY_OF_YEAR && amount == 1)
			description = context.getResources().getString(R.string.tomorrow);
		else description = String.format(context.getResources().getString(R.string.in_format), String.format("%s %s",
				AppUtils.formatNumber(context.getResources(), amount), TaskHelper.getUnitName(context.getResources(),
				unit, amount)));

		if(hasTime()) description = String.format("%s %s", description, formatTime(context, timeFormat));

		return description;
	}

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	* * * * * * * * * * * * * * * * *   Parcelable   * * * * * * * * * * * * * * * * * * *
	* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the private Parcel constructor, with timeSet as one byte.
		dest.writeInt(id);
		dest.writeInt(unit);
		dest.writeInt(amount);
		dest.writeInt(minuteOfDay);
		dest.writeByte((byte) (timeSet? 1 : 0));
	}

	public static final Parcelable.Creator<RelativeTime> CREATOR = new Parcelable.Creator<RelativeTime>() {

		@Override
		public RelativeTime createFromParcel(Parcel in) {
			return new RelativeTime(in);
		}

		@Override
		public RelativeTime[] newArray(int size) {
			return new RelativeTime[size];
		}
	};

	private RelativeTime(Parcel in) {
		id = in.readInt();
		unit = in.readInt();
		amount = in.readInt();
		minuteOfDay = in.readInt();
		timeSet = in.readByte() != 0;
	}
}
