/*
 * Shows an image held as a Base64 string, or a fallback text when there is none. Setting
 * stringPhoto, directly or through a binding, fires the listener. The listener decodes the string,
 * rescales it to the maximum width and height, and shows it as the graphic. An empty or null
 * string switches back to the text and sets empty to true. An optional drop handler turns a
 * dropped image file into a rescaled Base64 string and passes it to the caller, who decides where
 * to store it.
 */
package com.oe.jca.ui.components;

import com.oe.common.util.FileUtil;
import com.oe.jca.util.PhotoUtil;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Dragboard;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Base64ImageLabel extends Label
{
	private static final Logger log = LoggerFactory.getLogger(Base64ImageLabel.class);

	private int maxWidth;
	private int maxHeight;
	/**
	 * Null when built with the two-argument constructor, so the empty state then shows no text.
	 */
	private String emptyText;

	private Consumer<String> dropHandler;

	private BooleanProperty empty = new SimpleBooleanProperty(true);
	private StringProperty stringPhoto = new SimpleStringProperty();

	public Base64ImageLabel(int maxWidth, int maxHeight)
	{
		super();
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		
		// The listener fires only on a change, so the initial null value never calls setImage; the
		// label keeps its constructor text until the first real value.
		stringPhoto.addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {setImage(newValue);});
	}

	public Base64ImageLabel(String text, int maxWidth, int maxHeight)
	{
		super(text);
		this.emptyText = text;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		
		stringPhoto.addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {setImage(newValue);});
	}

	public boolean isEmpty()
	{
		return empty.get();
	}

	public BooleanProperty emptyProperty()
	{
		return empty;
	}

	public void setEmpty(boolean empty)
	{
		this.empty.set(empty);
	}

	public StringProperty stringPhotoProperty()
	{
		return stringPhoto;
	}

	public void setImage(Image image)
	{
		if(image != null)
		{
			this.setEmpty(false);
			// GRAPHIC_ONLY hides any text still set, so the empty text needs no clearing here.
			this.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
			ImageView view = new ImageView(image);
			this.setGraphic(view);
		}
		else
		{
			this.setEmpty(true);
			this.setContentDisplay(ContentDisplay.TEXT_ONLY);
			// The previous graphic is left in place but hidden by TEXT_ONLY.
			this.setText(emptyText);
		}
	}
	
	public void setImage(String base64String)
	{
		if(base64String != null && !base64String.isEmpty())
		{
			Image image = PhotoUtil.fromBase64String(base64String);
			// Rescaling to maxWidth and maxHeight keeps a large stored photo from enlarging the
			// label.
			this.setImage(PhotoUtil.rescaleImage(image, maxWidth, maxHeight));
		}
		else
		{
			this.setImage((Image) null);
		}

	}

	public void setDropHandler(Consumer<String> dropHandler)
	{
		if(dropHandler  != null)
		{
			this.setOnDragDropped(event -> {
				// The drop is reported complete and consumed before the file is read, so a read
				// failure is not reported back to the drag source.
				event.setDropCompleted(true);
				event.consume();
				Dragboard dragboard = event.getDragboard();
				// Only the first existing file in the drop is used.
				File file = FileUtil.filterExistingFiles(dragboard.getFiles()).get(0);
				try
				{
					dropHandler.accept(PhotoUtil.convertBufferedImageToString(ImageIO.read(file), maxWidth, maxHeight));
				}
				catch(IOException e)
				{
					// On a read error the handler is not called, and the shown image stays
					// unchanged.
					log.error("Error loading image " + file.getName(), e);
				}
			});
		}
		else
		{
			// Passing null removes any drop handler set earlier.
			this.setOnDragDropped(null);
		}
	}
}
