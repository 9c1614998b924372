/*
 * Turns a post timestamp into a short label relative to a reference time by comparing calendar
 * fields from year down to minute and picking the first level where they differ. Each label joins
 * string resources with numbers zero-padded by changeNumber.
 */
package com.galratec.coway.ui.sociality;

import android.content.Context;

import com.galratec.coway.R;

import java.util.Date;

public class BlogUtil {
	/**
	 * Formats time relative to presentTime for a post header. The Date getters give years counted from
	 * 1900 and months counted from 0, so both are corrected before display.
	 */
	public static String getDate(Context activity, Date presentTime,Date time  )
	{
		
		int pre_year = presentTime.getYear();
		int pre_month = presentTime.getMonth();
		int pre_day = presentTime.getDate();
		int pre_hour = presentTime.getHours();
		int pre_minute = presentTime.getMinutes();
		int pre_second = presentTime.getSeconds();
		
		int year = time.getYear();
		int month = time.getMonth();
		int day = time.getDate();
		int hour = time.getHours();
		int minute = time.getMinutes();
		int second = time.getSeconds();
		
		long pre_tm  = presentTime.getTime();
		long tm = time.getTime();
		// A time later than the reference gets the "right now" label instead of a negative count.
		if(pre_tm-tm<0)
		{
			return activity.getString(R.string.right_now);
		}
		else if(year == pre_year && month == pre_month && day == pre_day && hour == pre_hour && minute == pre_minute)
		{
			// Same minute: for example 12:05:30 against 12:05:50 gives 20 plus the seconds label,
			// while a gap under 4 seconds gives "right now".
			int sec = pre_second - second;
			if(sec < 4)
			{
				return activity.getString(R.string.right_now);
			}
			else 
			{
				return sec + activity.getString(R.string.seconds);
			}
		}
		else if(year == pre_year && month == pre_month && day == pre_day && hour == pre_hour)
		{
			// Same hour: for example 12:03 against 12:08 gives 5 plus the minutes label, and a gap
			// of ten or more minutes falls back to "today" plus the clock time.
			int min = pre_minute - minute;
			if(min<10)
				return min + activity.getString(R.string.minutes);
			else 
				return activity.getString(R.string.today) + changeNumber(hour)+":"+changeNumber(minute);
		}
		else if(year == pre_year && month == pre_month && day == pre_day)
		{
			return activity.getString(R.string.today) + changeNumber(hour)+":"+changeNumber(minute);
		}
		else if(year == pre_year && month == pre_month)
		{
			
			// Only a one-day gap inside the same month counts as yesterday. A post from the last
			// day of the previous month lands in the next branch instead and shows month and day.
			if(pre_day - day ==1)
			{
				return activity.getString(R.string.yesterday) + changeNumber(hour)+":"+changeNumber(minute);
			}
			else
			{
				return changeNumber(month+1) +"-"+changeNumber(day)+" "+changeNumber(hour)+":"+changeNumber(minute);
			}
		}
		else if(year == pre_year)
		{
			return changeNumber(month+1) +"-"+changeNumber(day)+" "+changeNumber(hour)+":"+changeNumber(minute);
		}
		else
		{
			return (year+1900) +"-"+changeNumber(month+1) +"-"+changeNumber(day)+" "+changeNumber(hour)+":"+changeNumber(minute);
		}
	}
	public static String changeNumber(int num){
		// Pads one-digit values, so 7 becomes "07" and 12 stays "12".
		return num<10?"0"+num:num+"";
	}
}
