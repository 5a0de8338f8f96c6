/*
 * Lays out a title label and a body label on one shared baseline inside a Pane. The title always
 * gets its preferred width; the body follows after a fixed gap and is cut to the space left. If
 * the title, the gap and the body's minimum width don't fit, the title takes the full width and
 * the body gets zero size. styleUnread swaps the labels' style classes by read state.
 */
package com.oe.jca.messenger.inbox;

import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;

/**
 * Message Pane has a "title" label on left and "body" label on right
 * 
 *
 */

class MessagePane extends Pane {
	private static final double SPACING = 10;
	private final Label title, body;

	public void styleUnread(boolean isUnread) {

		if (isUnread) {
			// clear() also drops the labels' default style classes, so only the single class added
			// here styles them.
			title.getStyleClass().clear();
			title.getStyleClass().add("messenger-inbox-table-bold");
			body.getStyleClass().clear();
			body.getStyleClass().add("messenger-inbox-table-plain");

		} else {
			title.getStyleClass().clear();
			title.getStyleClass().add("messenger-inbox-table-plain");
			body.getStyleClass().clear();
			body.getStyleClass().add("messenger-inbox-table-light");
		}
	}

	public MessagePane(Label title, Label body) {
		super(title, body);
		this.title = title;
		this.body = body;

	}

	@Override
	protected void layoutChildren() {
		final double w = getWidth();
		final double h = getHeight();
		// Both labels are placed on the larger of the two baselines, so their text lines up even
		// when the fonts differ.
		final double baselineOffset = Math.max(title.getBaselineOffset(), body.getBaselineOffset());

		// Example: width 200, title pref 120, body min 40 gives 120+10+40=170, which fits; the
		// body starts at 130 with width min(70, body pref). At width 150 it no longer fits, so the
		// title fills all 150 and the body is 0x0.
		if (title.prefWidth(-1) + SPACING + body.minWidth(-1) > w) {
			layoutInArea(title, 0, 0, w, h, baselineOffset, HPos.LEFT, VPos.BASELINE);
			layoutInArea(body, 0, 0, 0, 0, baselineOffset, HPos.LEFT, VPos.BASELINE);
		} else {
			final double titleWidth = title.prefWidth(-1);
			layoutInArea(title, 0, 0, titleWidth, h, baselineOffset, HPos.LEFT, VPos.BASELINE);
			double w2 = Math.max(0, Math.min(w - (titleWidth + SPACING), body.prefWidth(-1)));
			layoutInArea(body, titleWidth + SPACING, 0, w2, h, baselineOffset, HPos.LEFT, VPos.BASELINE);
		}
	}

}
