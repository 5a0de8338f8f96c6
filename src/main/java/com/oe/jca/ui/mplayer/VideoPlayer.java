/*
 * Builds a MediaPlayer for the URL, then a window with the video above a centred play/pause
 * button, shows the window and starts playback. The button, the status listener and the window's
 * hide handler all act on that one player, which lives from this call until the window closes.
 * Failures at creation or during playback are logged and shown through Message.error.
 */
package com.oe.jca.ui.mplayer;

import com.oe.common.util.Message;
import com.oe.jca.bundles.JcaRes;

import java.net.URL;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.media.Media;
import javafx.scene.media.MediaException;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plays a video in a window of its own with a play/pause button. A missing video, or one that
 * cannot be played, is reported in an error message instead.
 */
public class VideoPlayer {
	private static final Logger log = LoggerFactory.getLogger(VideoPlayer.class);
	private final URL media;

	public VideoPlayer(URL media) {
		this.media = media;
	}

	/**
	 * Opens the window and starts playing; call it on the FX thread. Closing the window releases
	 * the player.
	 */
	public void play() {
		if (media == null) {
			Message.error(JcaRes.get("message.type.error"), JcaRes.get("videoplayer.missing"));
			return;
		}
		MediaPlayer player;
		try {
			// A MediaException from Media or MediaPlayer ends the call after the error message,
			// before any window exists.
			player = new MediaPlayer(new Media(media.toExternalForm()));
		} catch (MediaException ex) {
			showError(ex);
			return;
		}

		// Labelled Pause from the start because playback begins at the end of this method.
		Button btnPlay = new Button(JcaRes.get("videoplayer.pause"));
		btnPlay.setOnAction(ae -> {
			if (player.getStatus() == MediaPlayer.Status.PLAYING) {
				player.pause();
			} else {
				player.play();
			}
		});
		// Keeps the label in step with the player: Pause while PLAYING, Play for any other status
		// such as PAUSED or STOPPED.
		player.statusProperty().addListener((obs, oldStatus, status) -> btnPlay.setText(
				JcaRes.get(status == MediaPlayer.Status.PLAYING ? "videoplayer.pause" : "videoplayer.play")));

		HBox controls = new HBox(btnPlay);
		controls.setAlignment(Pos.CENTER);
		controls.setPadding(new Insets(6));
		MediaView view = new MediaView(player);
		view.setPreserveRatio(true);
		BorderPane root = new BorderPane(view);
		root.setBottom(controls);
		view.fitWidthProperty().bind(root.widthProperty());
		// The video gets the window's height less the button bar's. For example, 600 minus a
		// 40-pixel bar leaves 560, so the picture never covers the controls.
		view.fitHeightProperty().bind(root.heightProperty().subtract(controls.heightProperty()));

		Stage stage = new Stage();
		stage.setTitle(JcaRes.get("app.title"));
		stage.setScene(new Scene(root, 960, 600));
		stage.setOnHidden(we -> player.dispose());
		// back to the start, so Play replays the video
		player.setOnEndOfMedia(() -> player.stop());
		// Closing the stage fires its onHidden handler, so the player is disposed before the error
		// is shown.
		player.setOnError(() -> {
			stage.close();
			showError(player.getError());
		});
		stage.show();
		player.play();
	}

	private void showError(MediaException ex) {
		log.error("Cannot play " + media, ex);
		Message.error(JcaRes.get("message.type.error"), String.format(JcaRes.get("videoplayer.error"), ex.getLocalizedMessage()));
	}
}
