/*
 * Describes a start date with an optional repeat rule, and derives from it, against the current
 * clock, the next occurrence, how many occurrences have passed or remain, and display text. unit
 * is a small code that unitToCalendarField turns into a Calendar field, which is then stepped by
 * interval. Unit 0 means a single occurrence, and count limits the occurrences unless it equals
 * Task2.TIMES_FOREVER. countRemaining builds on countPassed, which for one-off dates builds on
 * nextOccurrence, and the formatters call these in turn. Instances travel as Parcelable or
 * Serializable, and the parcel carries start as epoch milliseconds.
 */
package il.cydetro.model;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import il.cydetro.shared.AppUtils;

public class Recurrence implements Parcelable, Serializable {

	/**
	 * The formatters return null when this is null, but writeToParcel and nextOccurrence past the
	 * unit-0 check call getTime on it.
	 */
	public Date start;
	/**
	 * Code read by unitToCalendarField; 0 means the date does not repeat.
	 */
	public int unit;
	public int interval;
	/**
	 * Total occurrences including start, or Task2.TIMES_FOREVER for no limit.
	 */
	public int count;

	public Recurrence(Date start, int unit, int interval, int count) {
		this.start = start;
		this.unit = unit;
		this.interval = interval;
		this.count = count;
	}

	/**
	 * All-zero rule, so isRepeating is false and nextOccurrence always returns start.
	 */
	public Recurrence(Date start) {
		this.start = start;
		this.unit = 0;
		this.interval = 0;
		this.count = 0;
	}

	public boolean isRepeating() {
		return unit != 0;
	}

	/**
	 * Returns the first occurrence at or after now; a finished finite series instead returns its
	 * last occurrence, which lies in the past.
	 */
	public Date nextOccurrence() {
		if(unit == 0) return start;


		long currentTime = System.currentTimeMillis();
		if(currentTime <= start.getTime()) return start;

		final Calendar c = Calendar.getInstance();
		final int field = Recurrence.unitToCalendarField(unit);

		c.setTime(start);

		// An unlimited series steps until it reaches now or later, so the loop runs once per
		// elapsed interval.
		if(count == Task2.TIMES_FOREVER) {
			while(c.getTime().getTime() < currentTime) c.add(field, interval);
		} else {
			// Takes at most count - 1 steps. For a daily rule starting Jan 1 with count 3 and now
			// Jan 10, it stops at Jan 3 and returns that date.
			for(int i = 0; i < count - 1; i++) {
				c.add(field, interval);
				if(c.getTime().getTime() >= currentTime) break;
			}
		}

		return c.getTime();
	}

	/**
	 * Counts occurrences strictly before now. For a daily rule from Jan 1 00:00 with count 3,
	 * checked at noon on Jan 2, Jan 1 and Jan 2 count and Jan 3 does not, giving 2.
	 */
	public int countPassed() {
		final long currentTime = System.currentTimeMillis();

		int passed = 0;
		if(isRepeating()) {
			final Calendar c = Calendar.getInstance();
			final int field = Recurrence.unitToCalendarField(unit);

			c.setTime(start);

			// An unlimited series is counted up to 512 occurrences at most, so the result never
			// exceeds 512.
			int target = count == Task2.TIMES_FOREVER ? 512 : count;

			for (int i = 0; i < target; i++) {
				if(c.getTime().getTime() >= currentTime) break;
				passed++;
				c.add(field, interval);
			}
		} else {
			// If the date already took place
			if(nextOccurrence().getTime() < currentTime) passed = 1;
		}

		return passed;
	}

	public int countRemaining() {
		int remaining;
		if(isRepeating()) {
			// With count 3 and 2 passed this gives 1; an unlimited series reports TIMES_FOREVER
			// itself.
			remaining = count == Task2.TIMES_FOREVER ? Task2.TIMES_FOREVER : (count - countPassed());
		} else {
			remaining = 1 - countPassed();
		}

		return remaining;
	}

	/**
	 * The passed count comes from the caller rather than from countPassed. The result is like
	 * "(2/5) " with a trailing space, showing ∞ as the total of an unlimited series and 1 for a
	 * one-off, and it is null when start is null.
	 */
	public String formatProgress(final Resources resources, int countPassed) {
		String text = null;
		if(start != null) {
			if (isRepeating()) {
				if(count == Task2.TIMES_FOREVER) {
					text = String.format("(%s/∞) ", AppUtils.formatNumber(resources, countPassed));
				} else {
					text = String.format("(%s/%s) ", AppUtils.formatNumber(resources, countPassed),
							AppUtils.formatNumber(resources, count));
				}
			} else {
				text = String.format("(%s/1) ", AppUtils.formatNumber(resources, countPassed));
			}
		}

		return text;
	}

	public String formatRelative(final Resources resources) {
		String text = null;
		if(start != null) {
			long diffMillis = nextOccurrence().getTime() - System.currentTimeMillis();
			Boolean inPast = false;
			if (diffMillis < 0) {
				inPast = true;
				diffMillis = -diffMillis;
			}
			int days = (int) TimeUnit.MILLISECONDS.toDays(diffMillis);
			// Hours is the remainder after whole days, shown plus one. A gap of 1 day 2h30m reads
			// 1 day and 3 hours, and 10 minutes reads 1 hour.
			int hours = (int) TimeUnit.MILLISECONDS.toHours(diffMillis - TimeUnit.DAYS.toMillis(days));

			if(inPast) {
				if(days > 0) {
					text = String.format(resources.getString(R.string.ago_days_hours_format),
							AppUtils.formatNumber(resources, days),
							TaskHelper.getUnitName(resources, Calendar.DAY_OF_YEAR, days),
							AppUtils.formatNumber(resources, hours + 1),
							TaskHelper.getUnitName(resources, Calendar.HOUR_OF_DAY, hours + 1));
				} else {
					text = String.format(resources.getString(R.string.ago_hours_format),
							AppUtils.formatNumber(resources, hours + 1),
							TaskHelper.getUnitName(resources, Calendar.HOUR_OF_DAY, hours + 1));
				}
			} else {
				if (days > 0) {
					text = String.format(resources.getString(R.string.in_days_hours_format),
							AppUtils.formatNumber(resources, days),
							TaskHelper.getUnitName(resources, Calendar.DAY_OF_YEAR, days),
							AppUtils.formatNumber(resources, hours + 1),
							TaskHelper.getUnitName(resources, Calendar.HOUR_OF_DAY, hours + 1));
				} else {
					text = String.format(resources.getString(R.string.in_hours_format),
							AppUtils.formatNumber(resources, hours + 1),
							TaskHelper.getUnitName(resources, Calendar.HOUR_OF_DAY, hours + 1));
				}
			}
		}

		return text;
	}

	public String formatRelativePrecise(final Resources resources) {
		String text = null;
		if(start != null) {
			long diffMillis = nextOccurrence().getTime() - System.currentTimeMillis();
			Boolean inPast = false;
			if (diffMillis < 0) {
				inPast = true;
				// Shifts the gap by 30 seconds before truncating to minutes. 89m40s ahead becomes
				// 90m10s and reads 1 hour 30 minutes, while 90m20s ago becomes 89m50s and reads 1
				// hour 29 minutes.
				diffMillis = -diffMillis - TimeUnit.SECONDS.toMillis(30);
			} else diffMillis += TimeUnit.SECONDS.toMillis(30);

			int days = (int) TimeUnit.MILLISECONDS.toDays(diffMillis);
			int hours = (int) TimeUnit.MILLISECONDS.toHours(diffMillis - TimeUnit.DAYS.toMillis(days));
			int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(diffMillis - TimeUnit.DAYS.toMillis(days) - TimeUnit
					.HOURS.toMillis(hours));

			String delta = null;
			// Parts that are zero are left out, so 2 days 0 hours 5 minutes reads "2 days, 5
			// minutes". Minutes alone are still shown when days and hours are both zero.
			if(days > 0) {
				if(hours > 0) {
					if(minutes > 0) {
						delta = String.format("%s %s, %s %s, %s %s",
								AppUtils.formatNumber(resources, days),
								TaskHelper.getUnitName(resources, Calendar.DAY_OF_YEAR, days),
								AppUtils.formatNumber(resources, hours),
								TaskHelper.getUnitName(resources, Calendar.HOUR_OF_DAY, hours),
								AppUtils.formatNumber(resources, minutes),
								TaskHelper.getUnitName(resources, Calendar.MINUTE, minutes));
					} else {
						delta = String.format("%s %s, %s %s",
								AppUtils.formatNumber(resources, days),
								TaskHelper.getUnitName(resources, Calendar.DAY_OF_YEAR, days),
								AppUtils.formatNumber(resources, hours),
								TaskHelper.getUnitName(resources, Calendar.HOUR_OF_DAY, hours));
					}
				} else {
					if(minutes > 0) {
						delta = String.format("%s %s, %s %s",
								AppUtils.formatNumber(resources, days),
								TaskHelper.getUnitName(resources, Calendar.DAY_OF_YEAR, days),
								AppUtils.formatNumber(resources, minutes),
								TaskHelper.getUnitName(resources, Calendar.MINUTE, minutes));
					} else {
						delta = String.format("%s %s",
								AppUtils.formatNumber(resources, days),
								TaskHelper.getUnitName(resources, Calendar.DAY_OF_YEAR, days));
					}
				}
			} else {
				if(hours > 0) {
					if(minutes > 0) {
						delta = String.format("%s %s, %s %s",
								AppUtils.formatNumber(resources, hours),
								TaskHelper.getUnitName(resources, Calendar.HOUR_OF_DAY, hours),
								AppUtils.formatNumber(resources, minutes),
								TaskHelper.getUnitName(resources, Calendar.MINUTE, minutes));
					} else {
						delta = String.format("%s %s",
								AppUtils.formatNumber(resources, hours),
								TaskHelper.getUnitName(resources, Calendar.HOUR_OF_DAY, hours));
					}
				} else {
					delta = String.format("%s %s",
							AppUtils.formatNumber(resources, minutes),
							TaskHelper.getUnitName(resources, Calendar.MINUTE, minutes));
				}
			}

			if(inPast) {
				text = String.format(resources.getString(R.string.ago_format), delta);
			} else {
				text = String.format(resources.getString(R.string.in_format), delta);
			}
		}

		return text;
	}

	/**
	 * Joins the date and the time of the next occurrence, calling nextOccurrence separately for
	 * each part.
	 */
	public String formatDateRange(DateFormat dateFormat, DateFormat timeFormat) {
		return String.format("%s %s", AppUtils.formatDate(dateFormat, nextOccurrence()),
				AppUtils.formatTime(timeFormat, nextOccurrence()));
	}

	/**
	 * Builds "every N units" and then appends either "forever" in lower case or the total times
	 * with the remaining count in brackets; it is null for a one-off.
	 */
	public String formatRepeat(final Resources resources) {
		String text = null;
		if(isRepeating()) {
			text = String.format(resources.getString(R.string.every_format),
					AppUtils.formatNumber(resources, interval),
					TaskHelper.getUnitName(resources, Recurrence.unitToCalendarField(unit), interval));
			if(count == Task2.TIMES_FOREVER) {
				text = String.format("%s, %s", text, resources.getString(R.string.forever).toLowerCase());
			} else {
				text = String.format("%s, %s", text, String.format("%s (%s)",
						TaskHelper.getTimesText(resources, count),
						TaskHelper.getRemainingText(resources, countRemaining())));
			}
		}

		return text;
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
		// The write order must match the private Parcel constructor below.
		dest.writeLong(start.getTime());
		dest.writeInt(unit);
		dest.writeInt(interval);
		dest.writeInt(count);
	}

	public static final Parcelable.Creator<Recurrence> CREATOR = new Parcelable.Creator<Recurrence>() {

		@Override
		public Recurrence createFromParcel(Parcel in) {
			return new Recurrence(in);
		}

		@Override
		public Recurrence[] newArray(int size) {
			return new Recurrence[size];
		}
	};

	private Recurrence(Parcel in) {
		start = new Date(in.readLong());
		unit = in.readInt();
		interval = in.readInt();
		count = in.readInt();
	}

	/**
	 * Maps 1 to MINUTE, 2 to HOUR_OF_DAY, 4 to WEEK_OF_YEAR, 5 to MONTH, 6 to YEAR and 7 to
	 * SECOND; any other code, including 0 and 3, gives DAY_OF_YEAR.
	 */
	public static int unitToCalendarField(int unit) {
		int result;
		switch (unit) {
			case 1:
				result = Calendar.MINUTE;
				break;
			case 2:
				result = Calendar.HOUR_OF_DAY;
				break;
			case 4:
				result = Calendar.WEEK_OF_YEAR;
				break;
			case 5:
				result = Calendar.MONTH;
				break;
			case 6:
				result = Calendar.YEAR;
				break;
			case 7:
				result = Calendar.SECOND;
				break;
			default:
				result = Calendar.DAY_OF_YEAR;
				break;
		}

		return  result;
	}

	/**
	 * Gives the unit code of a list position. Without a placeholder the position shifts by one, so
	 * position 0 gives 7 with a placeholder and 1 without. Position 5 gives 5, and 6 or any other
	 * uncovered position gives 6.
	 */
	public static int positionToUnit(int position, boolean usesPlaceholder) {
		if(!usesPlaceholder) position++;
		int field = 5;
		switch(position) {
			case 0:
				field = 7;
				break;
			case 1:
				field = 1;
				break;
			case 2:
				field = 2;
				break;
			case 3:
				field = 3;
				break;
			case 4:
				field = 4;
				break;
			case 5:
				break;
			default:
				field = 6;
				break;
		}

		return field;
	}

	/**
	 * Returns the Calendar field constant of a list position. When usesPlaceholder is false the
	 * position shifts by one, and 3 or any unlisted value gives DAY_OF_YEAR.
	 */
	public static int positionToCalendarField(int position, boolean usesPlaceholder) {
		if(!usesPlaceholder) position++;
		// For positions 0 to 6 after the shift, the result equals
		// unitToCalendarField(positionToUnit(position, usesPlaceholder)).
		int result = Calendar.DAY_OF_YEAR;
		switch(position) {
			case 0:
				result = Calendar.SECOND;
				break;
			case 1:
				result = Calendar.MINUTE;
				break;
			case 2:
				result = Calendar.HOUR_OF_DAY;
				break;
			case 4:
				result = Calendar.WEEK_OF_YEAR;
				break;
			case 5:
				result = Calendar.MONTH;
				break;
			case 6:
				result = Calendar.YEAR;
				break;
			default:
				break;
		}

		return result;
	}

}
