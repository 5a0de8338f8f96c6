/*
 * Lets the user pick an image file, shrinks it to fit the given bounds and returns it as a
 * Base64-encoded JPEG string. It also decodes such strings back into JavaFX Images and rescales FX
 * images. Picking flows through askForFile, convertImageFileToString, convertBufferedImageToString
 * and rescale. The dialog's starting folder comes from one static property that every call shares
 * and updates.
 */
package com.oe.jca.util;

import com.oe.jca.model.EmployeeInfo;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javafx.beans.property.SimpleObjectProperty;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.stage.FileChooser;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.codec.binary.Base64OutputStream;

public class PhotoUtil {

	// not thread safe, but that's ok because FX is single threaded.
	private static SimpleObjectProperty<File> lastKnownDirectoryProperty = new SimpleObjectProperty<>();

	/**
	 * Always stores an image of at most 80x80. Cancelling the dialog leaves the employee
	 * unchanged.
	 */
	public static void choosePhoto(EmployeeInfo employee) throws IOException {
		File photoFile = askForFile();
		if (photoFile == null)
			return;

		String photoString = convertImageFileToString(photoFile, 80, 80);
		employee.setPhoto(photoString);
	}

	/**
	 * Returns null when the user cancels the dialog.
	 */
	public static String choosePhotoAsString(int maxWidth, int maxHeight) throws IOException {
		File photoFile = askForFile();
		if (photoFile == null)
			return null;

		return convertImageFileToString(photoFile, maxWidth, maxHeight);
	}
	
	/**
	 * Reverses convertBufferedImageToString: the stream decodes Base64 while the Image reads the
	 * JPEG bytes.
	 */
	public static Image fromBase64String(String s) {
		Base64InputStream stream = new Base64InputStream(new ByteArrayInputStream(s.getBytes()));
		return new Image(stream);
	}


	/**
	 * The binding makes the dialog open in the folder of the previously chosen file. After a pick,
	 * that file's parent becomes the start folder for the next call.
	 */
	private static File askForFile() {
		FileChooser fc = new FileChooser();
		fc.initialDirectoryProperty().bindBidirectional(lastKnownDirectoryProperty);
		File photoFile = fc.showOpenDialog(null);
		if (photoFile != null) {
			lastKnownDirectoryProperty.setValue(photoFile.getParentFile());
		}
		return photoFile;
	}

	private static String convertImageFileToString(File photoFile, int maxWidth, int maxHeight) throws IOException {
		BufferedImage image = ImageIO.read(photoFile);
		return convertBufferedImageToString(image, maxWidth, maxHeight);
	}

	/**
	 * The rescaled image is TYPE_INT_RGB with no alpha, which the "jpg" writer needs. The output
	 * is the Base64 text of the JPEG bytes.
	 */
	public static String convertBufferedImageToString(BufferedImage image, int maxWidth, int maxHeight) throws IOException {
		// ImageIO.read gives null for a file in no format it can read.
		if (image == null)
			throw new IOException("The file is not in a readable image format.");
		BufferedImage bufferedImage = rescale(image, maxWidth, maxHeight);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		Base64OutputStream encStream = new Base64OutputStream(stream);
		ImageIO.write(bufferedImage, "jpg", encStream);
		// closing flushes the remaining encoded bytes and padding
		encStream.close();
		return new String(stream.toByteArray());
	}

	private static BufferedImage rescale(BufferedImage image, int maxWidth, int maxHeight) {
		// Fits the image inside maxWidth by maxHeight, keeping its aspect ratio, and may scale
		// small images up. For 200x100 into 80x80 the ratio is 2, giving 80x40. For 100x200 it is
		// 0.5, giving 40x80. A square image gives 80x80. For 200x100 into 40x100 it gives 40x20.
		double aspectRatio = (double) image.getWidth(null) / image.getHeight(null);
		double boundsRatio = (double) maxWidth / maxHeight;
		// The casts round down, so 300x200 into 80x80 has a ratio of 1.5 and a height of 53.33,
		// which becomes 53, giving 80x53. When the ratios are equal, both dimensions take the
		// maximum.
		int height = (aspectRatio > boundsRatio) ? (int) (maxWidth / aspectRatio) : maxHeight;
		int width = (aspectRatio < boundsRatio) ? (int) (maxHeight * aspectRatio) : maxWidth;
		// The white fill uses the full max bounds, but drawing is clipped to the smaller image.
		// Transparent source pixels end up white, not black, in the RGB result.
		BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = bufferedImage.createGraphics();
		graphics.setColor(Color.white);
		graphics.fillRect(0, 0, maxWidth, maxHeight);
		graphics.setComposite(AlphaComposite.SrcOver);
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		graphics.drawImage(image, 0, 0, width, height, null);
		graphics.dispose();
		return bufferedImage;
	}

	/**
	 * newWidth and newHeight are bounds, not an exact size: the result keeps the aspect ratio, so
	 * 200x100 with 80x80 gives 80x40. The conversion goes through AWT and back.
	 */
	public static Image rescaleImage(Image image, int newWidth, int newHeight) {
		BufferedImage sourceImage = SwingFXUtils.fromFXImage(image, null);
		return SwingFXUtils.toFXImage(rescale(sourceImage, newWidth, newHeight), null);
	}
}
