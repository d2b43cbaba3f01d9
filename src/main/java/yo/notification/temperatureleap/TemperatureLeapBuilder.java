/*
 * Turns today's and tomorrow's temperatures plus a unit suffix into a NotificationData. Callers
 * set the three inputs, then call build. build creates a fresh object and fills it in a fixed
 * order: top text and icon first, then badge and color, then bottom text. Each build returns a new
 * instance, so a later build doesn't alter an object returned earlier.
 */
package yo.notification.temperatureleap;

import android.graphics.Color;

import rs.lib.core.DebugFlags;
import rs.lib.locale.Localizer;

import yo.app.R;
import yo.lib.model.weather.WeatherUtil;

/**
 * Creates temperature leap notification info
 */
public final class TemperatureLeapBuilder {
	private float todayTemp;
	private float tomorrowTemp;
	private String unitSuffix = "?";
	private NotificationData notification = new NotificationData();

	public final void setTodayTemp(float temp) {
		this.todayTemp = temp;
	}

	public final void setTomorrowTemp(float temp) {
		this.tomorrowTemp = temp;
	}

	public final void setUnitSuffix(String unitSuffix) {
		this.unitSuffix = unitSuffix;
	}

	public final NotificationData build() {
		this.notification = new NotificationData();
		this.applyTopText();
		this.applyIconAndColor();
		this.applyBottomText();
		return this.notification;
	}

	private final void applyIconAndColor() {
		int badgeRes;
		if(this.tomorrowTemp < this.todayTemp) {
			badgeRes = R.drawable.ic_tem_fall_notification;
		} else {
			badgeRes = R.drawable.ic_tem_rise_notification;
		}

		// Cold needs a fall to below zero, and warm a rise to at least 25. For example, 20 to 26
		// is warm, 2 to -3 is cold, and 30 to 26 keeps the neutral grey-blue. With the debug flag
		// on, any rise to above zero counts as warm.
		boolean cold = this.tomorrowTemp < this.todayTemp && this.tomorrowTemp < 0;
		boolean warm = this.tomorrowTemp > this.todayTemp && this.tomorrowTemp >= 25;
		if(DebugFlags.debug && this.tomorrowTemp > this.todayTemp && this.tomorrowTemp > 0) {
			warm = true;
		}

		int color = Color.parseColor("#8b9faf");
		if(cold) {
			color = Color.parseColor("#54a0c7");
		} else if(warm) {
			color = Color.parseColor("#e88f5f");
		}

		this.notification.setBadgeRes(badgeRes);
		this.notification.setColor(color);
	}

	private final void applyTopText() {
		int iconRes;
		String text = Localizer.translate("Warming expected tomorrow");
		// Only a strict fall picks the cooling text and icon; equal temperatures take the warming
		// branch.
		if(this.tomorrowTemp < this.todayTemp) {
			text = Localizer.translate("Cooling expected tomorrow");
			iconRes = R.drawable.ic_tem_fall;
		} else {
			iconRes = R.drawable.ic_tem_rise;
		}

		this.notification.setTopText(text);
		this.notification.setIconRes(iconRes);
	}

	private final void applyBottomText() {
		// The unit suffix follows the translated text after a space, and it stays "?" unless
		// setUnitSuffix was called.
		String text = Localizer.translate("About {0}", WeatherUtil.formatTemperature(this.tomorrowTemp, true, true));
		this.notification.setBottomText(text + " " + this.unitSuffix);
	}
}
