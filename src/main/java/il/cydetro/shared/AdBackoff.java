package il.cydetro.shared;

import android.content.Context;

import java.security.SecureRandom;
import java.util.Random;

// After an ad was shown, the next calls are skipped for a while before another one may show.
public final class AdBackoff
{
	private final int minMsSinceLastRequest = 8000;
	private final int baseChance = 20;
	private final int maxChance = 50;
	private final int lowChance = 15;
	private final int modeBonus = 8;
	private final int divisor = 5;
	private final int backoffIncrement = 5;
	private final int backoffLimit = 1;
	private int backoffCounter = 0;
	private final Random random = new SecureRandom();
	public int mode = 0;
	public int fallbackValue = 0;
	public int primaryValue = 0;
	
	private void startBackoff()
	{
		// Sets the counter to 6. The next five eligible calls are skipped, the sixth gets the low
		// chance, and after that the full chance returns.
		backoffCounter = backoffLimit + backoffIncrement;
	}
	
	public int selectValue(Context context)
	{
		if(AppUtils.isNetworkConnected(context)) return primaryValue;
		else return fallbackValue;
	}
	public boolean isDefaultMode() {return mode == 0;}
	
	public boolean shouldShowAd(Context context, int msSinceLastRequest)
	{
		// Offline calls, and calls within 8 s of the last request, return before the counter
		// moves, so they do not shorten a backoff.
		if(!AppUtils.isNetworkConnected(context) || msSinceLastRequest <= minMsSinceLastRequest)
		{
			return false;
		}
		
		int probability = 0;
		boolean shouldBeDisplayed = false;
		// rand is 0 to 99, so rand < probability succeeds with that percentage.
		int rand = random.nextInt(100);
		
		if(backoffCounter == 0)
		{
			// Any msSinceLastRequest above 8000 gives at least 1600 + 20, so this is always capped
			// at 50, or 58 in mode 1.
			probability = Math.min(maxChance, (msSinceLastRequest / divisor) + baseChance);
			if(mode == 1) probability += modeBonus;
			if(rand < probability)
			{
				shouldBeDisplayed = true;
				startBackoff();
			}
		}
		else if(backoffCounter <= backoffLimit)
		{
			backoffCounter--;
			probability = lowChance;
			if(mode == 1) probability += modeBonus;
			if(rand < probability)
			{
				shouldBeDisplayed = true;
				startBackoff();
			}
		}
		else
		{
			shouldBeDisplayed = false;
			backoffCounter--;
		}
		return shouldBeDisplayed;
	}
}
