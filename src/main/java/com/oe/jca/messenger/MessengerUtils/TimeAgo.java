/*
 * Formats a sent date with a pattern chosen by whether it falls today, earlier this year or in
 * another year, and can append a relative "N units ago" suffix. The suffix comes from three
 * parallel lists scanned with one index. It is dropped once the date is older than a day count
 * read from the resource bundle. bindToTime keeps a label's text current by recomputing it every
 * minute while the label is in a scene.
 */
package com.oe.jca.messenger.MessengerUtils;

import com.oe.jca.bundles.JcaRes;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Label;
import javafx.util.Duration;

public class TimeAgo {

	/**
	 * Index i of this list, unitDurations and intervalUnits go together, and the first threshold
	 * the age exceeds wins, hence the descending order; for example 30 hours passes 24 hours at
	 * index 1 and gives 30h / 1 day = 1 with the single-day text.
	 */
	private static final List<Long> timeDurationBins = Arrays.asList(

			// values should be in desc order
			TimeUnit.DAYS.toMillis(2), // val cannot be smaller than 1 day!!

			TimeUnit.HOURS.toMillis(24),
			TimeUnit.HOURS.toMillis(2),
			TimeUnit.HOURS.toMillis(1),
			TimeUnit.MINUTES.toMillis(2),
			TimeUnit.MINUTES.toMillis(1));

	private static final List<Long> unitDurations = Arrays.asList(
			TimeUnit.DAYS.toMillis(1),
			TimeUnit.DAYS.toMillis(1),
			TimeUnit.HOURS.toMillis(1),
			TimeUnit.HOURS.toMillis(1),
			TimeUnit.MINUTES.toMillis(1),
			TimeUnit.MINUTES.toMillis(1));

	/**
	 * These texts are read from the bundle once, when the class is initialized.
	 */
	private static final List<String> intervalUnits = Arrays.asList(
			JcaRes.get("messenger.date.sent.days.ago"),
			JcaRes.get("messenger.date.sent.day.ago"),
			JcaRes.get("messenger.date.sent.hours.ago"),
			JcaRes.get("messenger.date.sent.hour.ago"),
			JcaRes.get("messenger.date.sent.minutes.ago"),
			JcaRes.get("messenger.date.sent.minute.ago"));

	public static String getSentDate(Date dateBefore,boolean isHideTimeAgo) {
		String formattedSentDate = getFormattedDate(dateBefore);

		if(isHideTimeAgo)
			return formattedSentDate;
		return appendTimeAgo(dateBefore,formattedSentDate );
	}

	public static void bindToTime(Label label, Date dateBefore) {
		// The keyframe at 0 s sets the text, and the empty one at 60 s only sets the cycle length,
		// so with indefinite cycles the text is redone each minute.
		Timeline timeline = new Timeline(new KeyFrame(Duration.seconds(0), new EventHandler<ActionEvent>() {

			public void handle(ActionEvent actionEvent) {

				Calendar currentTime = Calendar.getInstance();
				SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
				label.setText(getSentDate(dateBefore,false));
			}

		}), new KeyFrame(Duration.seconds(60)));
		timeline.setCycleCount(Animation.INDEFINITE);
		// A label taken out of its scene stops its timeline, so a discarded label is let go; shown
		// again, it starts it again.
		label.sceneProperty().addListener((observable, oldScene, newScene) -> {
			if (newScene == null) {
				timeline.stop();
			} else {
				timeline.play();
			}
		});
		timeline.play();
	}



	private static String appendTimeAgo(Date dateBefore, String formattedSentDate) {
		Date now = new Date();
		long duration = now.getTime() - dateBefore.getTime();

		// Parsed on every call; a bundle value that is not an integer makes Integer.parseInt
		// throw.
		int daysToDisplayTimeAgo = Integer.parseInt(JcaRes.get("messenger.show.time.ago.if.sent.less.than.days.ago"));
		if (duration > TimeUnit.DAYS.toMillis(daysToDisplayTimeAgo))
			return formattedSentDate;

		for (int i = 0; i < timeDurationBins.size(); i++) {
			if (duration > timeDurationBins.get(i)) {
				long intervalsCount = duration / unitDurations.get(i);
				return formattedSentDate + " (" + intervalsCount + " " + intervalUnits.get(i) + ")";
			}
		}
		// Reached for ages of one minute or less, including negative ones from a date in the
		// future.
		return formattedSentDate + " (" + JcaRes.get("messenger.date.sent.moments.ago") + ")";
	}

	private static String getFormattedDate(Date dateBefore) {

		Calendar cal = Calendar.getInstance();
		cal.setTime(dateBefore);

		int yearBefore = cal.get(Calendar.YEAR);
		int monthBefore = cal.get(Calendar.MONTH);
		int dayBefore = cal.get(Calendar.DAY_OF_MONTH);
		cal.setTime(new Date());

		if (yearBefore != cal.get(Calendar.YEAR))
			return new SimpleDateFormat(JcaRes.get("messenger.date.sent.time.format.other.year")).format(dateBefore);
		// Reached only when the years match, so month and day are enough to recognise today.
		if (monthBefore == cal.get(Calendar.MONTH) && dayBefore == cal.get(Calendar.DAY_OF_MONTH))
			return new SimpleDateFormat(JcaRes.get("messenger.date.sent.time.format.today")).format(dateBefore);

		return new SimpleDateFormat(JcaRes.get("messenger.date.sent.time.format.same.year.other.day")).format(dateBefore);

	}

}
