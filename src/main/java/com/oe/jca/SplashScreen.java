/*
 * Shows an undecorated 420 by 180 window with the localized application title, centred on white,
 * while the application initialises. It hides that window when JavaFX reports that the
 * application's start comes next.
 */
package com.oe.jca;

import com.oe.jca.bundles.JcaRes;

import javafx.application.Preloader;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * The preloader: a small undecorated window with the application title, shown while App.init runs
 * and hidden just before App.start.
 */
public class SplashScreen extends Preloader {
	/**
	 * Kept so the later state notification can hide the same window the toolkit passed to start.
	 */
	private Stage stage;

	@Override
	public void start (Stage stage)
	{
		this.stage = stage;
		Label title = new Label (JcaRes.get ("app.title"));
		title.setStyle ("-fx-font-size: 22px; -fx-font-weight: bold;");
		StackPane root = new StackPane (title);
		root.setAlignment (Pos.CENTER);
		root.setStyle ("-fx-background-color: white; -fx-border-color: #a0a0a0;");
		stage.initStyle (StageStyle.UNDECORATED);
		stage.setScene (new Scene (root, 420, 180));
		stage.show ();
	}

	@Override
	public void handleStateChangeNotification (StateChangeNotification info)
	{
		// Only BEFORE_START is acted on; every other notification leaves the window as it is.
		if ( info.getType() == StateChangeNotification.Type.BEFORE_START )
		{
			stage.hide ();
		}
	}
}
