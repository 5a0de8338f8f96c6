/*
 * Keeps an annotation's attachment list and the files in the assessment's local attachment
 * directory in step. Each row is linked to its file only by filename within that directory. Files
 * come in through the add button or a drop, both copying via AnnoUtil.copyInAttachments; deleting
 * removes the file before the list entry. Downloading and dragging rows out hand over a copy of
 * the stored file. Two flags gate behaviour: readOnly blocks every path that changes the
 * attachments, and dragFromTable stops the table from accepting its own outgoing drag. Button
 * states follow the table selection through refreshControls.
 */
package com.oe.jca.ui.anno;

import com.oe.common.bundles.Res;
import com.oe.common.ui.Forms;
import com.oe.common.ui.dialogs.FileCopyProgressDialog;
import com.oe.common.util.FileUtil;
import com.oe.common.util.Message;
import com.oe.common.util.ServiceUtil;
import com.oe.jca.model.AnnoAttach;
import com.oe.jca.model.Annotations;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.services.JCAAppControlService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.collections.transformation.SortedList;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.shape.Rectangle;
import javafx.stage.FileChooser;
import javafx.util.Callback;

/**
 * A table that shows attachments for an annotation. The user can view, add, download or
 * delete attachments. Attachments are physically stored in an attachment directory for
 * the current assessment.<p>
 * 
 * The user can also drag and drop files into this table.
 */
public class AnnoAttachDialog extends Dialog {

	/**
	 * Supplies the local attachment directory; every attachment file used here is that directory
	 * plus the attachment's filename.
	 */
	private AssessmentData                        data;
	private Annotations                           annotations;
	/**
	 * Blocks adding, deleting and accepting drops, while viewing, downloading and dragging rows
	 * out stay available.
	 */
	private final boolean                         readOnly;
	
	private TableView<AnnoAttach>                 table;
	private Button                                btnView;
	private Button                                btnAdd;
	private Button                                btnDownload;
	private Button                                btnDelete;
	/**
	 * True from the start of an outgoing drag until that drag is done, so the table ignores
	 * drag-over events from its own drag.
	 */
	private boolean                               dragFromTable = false;
	
	public AnnoAttachDialog(AssessmentData data, Annotations annotations, String objType, String objName, boolean readOnly) {
		this.data          = data;
		this.annotations   = annotations;
		this.readOnly      = readOnly;
		getDialogPane().getStylesheets().add("style.css");
		getDialogPane().setPrefSize(600, 300);
		setResizable(true);
		
		String title = String.format(Res.get("dialog.annoattach.title"), objType, objName);
		setTitle(title);
		
		// Wraps the annotations' live attachment list, so entries added by AnnoUtil or removed by
		// doDelete show up in the table without a manual refresh.
		SortedList<AnnoAttach> sortedAttachments = new SortedList<AnnoAttach>(annotations.getAttachments());
		table = new TableView<AnnoAttach>(sortedAttachments);
		table.getStyleClass().add("table-view-anno");
		table.setEditable(false);
		// The cast picks the InvalidationListener overload, since a bare lambda would be ambiguous
		// between addListener's two listener types; every selection change then re-evaluates the
		// buttons.
		table.getSelectionModel().selectedItemProperty().addListener((InvalidationListener)change -> refreshControls());
		table.setOnMousePressed(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				// The first press of a double click has already selected the row, so doView finds
				// a selection; a single click only selects.
				if (event.isPrimaryButtonDown() && event.getClickCount() == 2)
				{
					doView();
				}
			}
		});

		// Binding to the table's comparator lets header clicks reorder the wrapped list; without
		// this binding a SortedList cannot be re-sorted by the table.
		sortedAttachments.comparatorProperty().bind(table.comparatorProperty());
		
		table.setOnDragOver(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent event) {
			    // Returning without accepting any transfer mode means no drop is offered, either
			    // for the table's own drag or in read-only mode.
			    if (dragFromTable || readOnly) return;
			    
				Dragboard db = event.getDragboard();
				if (db.hasFiles()) {
					event.acceptTransferModes(TransferMode.COPY);
					// Checking first keeps the highlight style class from being added again on
					// every drag-over event.
					if (!table.getStyleClass().contains("table-view-anno-drag-over"))
						table.getStyleClass().add("table-view-anno-drag-over");
				} else {
					// Content without files gets no highlight and is not accepted.
					table.getStyleClass().remove("table-view-anno-drag-over");
					event.consume();
				}
			}
		});
		
		table.setOnDragExited(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent event) {
				// Removing the highlight here clears it when the pointer leaves without dropping.
				table.getStyleClass().remove("table-view-anno-drag-over");
				event.consume();
			}
		});

		table.setOnDragDropped(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent event) {
				table.getStyleClass().remove("table-view-anno-drag-over");
				// The drop is reported complete at once, before the asynchronous copy starts, so
				// the drag source is not told of any later copy failure.
				event.setDropCompleted(true);
				event.consume();
				
				if (readOnly) return;

				Dragboard db = event.getDragboard();
				List<File> srcList = FileUtil.filterExistingFiles(db.getFiles());
				
				// Copy these in asynchronously so that this method doesn't block the drag.
				Platform.runLater(()->AnnoUtil.copyInAttachments(annotations, srcList, data.getLocalAttachPath().toFile()));
			}
		});
		
		table.setOnDragDetected(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent me)
			{
				AnnoAttach attach = table.getSelectionModel().getSelectedItem();
				if (attach == null) return;
				if (me.getTarget() instanceof Rectangle) return;  // table header -> user may be rearranging columns
				// The flag is set before the drag starts so that the drag-over handler already
				// sees it for this drag.
				dragFromTable = true;
				// Only a copy is offered, so a drop target can't move the stored file away.
				Dragboard db = table.startDragAndDrop(TransferMode.COPY);
				
				// The dragboard refers to the stored file itself by its path in the attachment
				// directory.
				File attachDir = data.getLocalAttachPath().toFile();
				File attachFile = new File(attachDir, attach.getFilename());
				List<File> files = new ArrayList<>();
				files.add(attachFile);
				ClipboardContent filesToCopyClipboard = new ClipboardContent();
				filesToCopyClipboard.putFiles(files);
				db.setContent(filesToCopyClipboard);
				me.consume();
			}
		});

		table.setOnDragDone(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent me)
			{
				// The flag is reset whether the drop succeeded or was cancelled, so outside file
				// drags are accepted again.
				dragFromTable = false;
				me.consume();
			}
		});
		
		
		TableColumn<AnnoAttach, String> colName = new TableColumn<AnnoAttach, String>(Res.get("dialog.annoattach.colname.name"));
		// The cell value factories return the attachment's properties, so a change to a filename,
		// date or author updates the shown cell.
		colName.setCellValueFactory(cdf->cdf.getValue().filenameProperty());
		colName.setCellFactory(new NameCellFactory());
		table.getColumns().add(colName);
		// Putting the name column in the sort order makes the table open sorted by name, through
		// the comparator bound above.
		table.getSortOrder().add(colName);
		
		TableColumn<AnnoAttach, Number> colDate = new TableColumn<AnnoAttach, Number>(Res.get("dialog.annoattach.colname.date"));
		// The date stays a Number until LabelWithDate formats it, so sorting this column compares
		// times, not formatted text.
		colDate.setCellValueFactory(cdf->cdf.getValue().dateProperty());
		colDate.setCellFactory(new DateCellFactory());
		table.getColumns().add(colDate);
		
		TableColumn<AnnoAttach, String> colAuth = new TableColumn<AnnoAttach, String>(Res.get("dialog.annoattache.colname.author"));
		colAuth.setCellValueFactory(cdf->cdf.getValue().authorProperty());
		table.getColumns().add(colAuth);
		
		ScrollPane scrollPane = new ScrollPane(table);
		scrollPane.setFitToHeight(true);
		scrollPane.setFitToWidth(true);
		BorderPane content = Forms.createBorderPane();
		content.setCenter(scrollPane);
		HBox controls = Forms.createControlsBox();
		controls.setPadding(new Insets(10, 0, 10, 0));
		content.setBottom(controls);
		
		btnView = Forms.createButton(Res.get("dialog.annoattach.button.view"));
		btnView.setOnAction( (ae)->doView() );
		btnAdd = Forms.createButton(Res.get("dialog.annoattach.button.add"));
		btnAdd.setOnAction( (ae)->doAdd() );
		// refreshControls never touches btnAdd, so this is the only place add is disabled; delete
		// is also re-checked against readOnly there.
		btnAdd.setDisable(readOnly);
		btnDelete = Forms.createButton(Res.get("dialog.annoattach.button.delete"));
		btnDelete.setOnAction( (ae)->doDelete() );
		btnDelete.setDisable(readOnly);
		btnDownload = Forms.createButton(Res.get("dialog.annoattach.button.download"));
		btnDownload.setOnAction((ae)->doDownload());
		controls.getChildren().addAll(btnView, btnAdd, btnDownload, btnDelete);
		
		getDialogPane().setContent(content);
		// There is only an OK button, because every add, delete or drop already changes the
		// attachment list directly.
		getDialogPane().getButtonTypes().add(ButtonType.OK);
		
		// Runs once when the dialog is shown, so the selection-dependent buttons start in the
		// right state before any selection change.
		setOnShown((ae)->refreshControls());
	}
	
	private void refreshControls()
	{
		// For example: with no row selected, view, delete and download are disabled; with a row
		// selected in read-only mode, view and download are enabled and delete stays disabled.
		boolean disabled = table.getSelectionModel().getSelectedItem() == null;
		btnView.setDisable(disabled);
		btnDelete.setDisable(disabled || readOnly);
		btnDownload.setDisable(disabled);
	}
	
	private void doView()
	{
		AnnoAttach attach = table.getSelectionModel().getSelectedItem();
		if (attach == null)
			return;
		
		File attachDir = data.getLocalAttachPath().toFile();
		File attachFile = new File(attachDir, attach.getFilename());

		JCAAppControlService appControlService = ServiceUtil.get(JCAAppControlService.class);
		// The absolute path to the stored copy in the attachment directory is handed to the
		// application control service.
		appControlService.showDocument(attachFile.getAbsolutePath());
	}

	private void doAdd()
	{
		// Pick files
		FileChooser fc = new FileChooser();
		List<File> files = fc.showOpenMultipleDialog(getOwner());
		// The chooser returns null on cancel; both null and an empty list leave the attachments
		// unchanged.
		if (files == null || files.size() == 0)
			return;

		// Unlike a drop, this copy runs directly in the button handler, not through
		// Platform.runLater.
		AnnoUtil.copyInAttachments(annotations, files, data.getLocalAttachPath().toFile());
	}
	
	private void doDelete()
	{
		// confirm once more
		AnnoAttach attach = table.getSelectionModel().getSelectedItem();
		// attach is used without a null check; the delete button is enabled only while a row is
		// selected, and this method depends on that.
		String msg = String.format(Res.get("dialog.annoattach.confirm.delete"), attach.getFilename());
		if (!Message.confirm(Res.get("message.title.confirm"), msg))
			return;
		
		// do it
		File f = new File(data.getLocalAttachPath().toFile(), attach.getFilename());
		// A file that is already missing counts as deleted, and its entry is still removed; only
		// an existing file that cannot be deleted keeps its entry and shows an error.
		if (f.exists() && !f.delete())
		{
			Message.error(Res.get("message.title.error"), 
					String.format(Res.get("dialog.annoattach.fail.delete"), attach.getFilename()));
			return;
		}
		// The entry is removed from the underlying list, and the SortedList drops it from the
		// table.
		annotations.getAttachments().remove(attach);
	}
	
	private void doDownload()
	{
		AnnoAttach attach = table.getSelectionModel().getSelectedItem();
		FileChooser fc = new FileChooser();
		// The save dialog opens in the user's home directory with the stored filename filled in;
		// cancelling returns null and nothing is copied.
		fc.setInitialDirectory(new File(System.getProperty("user.home")));
		fc.setInitialFileName(attach.getFilename());
		File dest = fc.showSaveDialog(getOwner());
		if (dest == null)
			return;
		
		File src = new File(data.getLocalAttachPath().toFile(), attach.getFilename());
		List<File> srcList = new ArrayList<File>();
		srcList.add(src);
		List<File> destList = new ArrayList<File>();
		destList.add(dest);
		
		// The source and destination are passed as one-element lists, and showAndWait blocks this
		// handler until the progress dialog closes.
		FileCopyProgressDialog d = new FileCopyProgressDialog(srcList, destList); 
		d.showAndWait();
	}
	
	//------------------------------------------------------------------------
	
	class NameCellFactory implements Callback<TableColumn<AnnoAttach, String>, TableCell<AnnoAttach, String>> {
		/**
		 * Returns a new cell on each call, because the table creates and reuses cells itself and
		 * calls the factory for each one.
		 */
		public TableCell call(TableColumn column) {
			return new LabelWithIcon();
		}
	}

	class LabelWithIcon extends TableCell<AnnoAttach, String> {
		@Override
		public void updateItem(String item, boolean empty) {
			super.updateItem(item, empty);
			// A reused cell that becomes empty must drop both its text and its icon, or it would
			// still show the previous row's name.
			if (empty) {
				setText(null);
				setGraphic(null);
			} else {
				setText(getString());
				// The icon is loaded from a classpath resource path into a new ImageView on each
				// non-empty update.
				setGraphic(new ImageView("image/IconFinder/attachment_16.png"));
			}
		}

		private String getString() {
			// A null item in a non-empty row is shown as an empty name rather than the text
			// "null".
			return getItem() == null ? "" : getItem().toString();
		}		
	}
	
	class DateCellFactory implements Callback<TableColumn<AnnoAttach, Number>, TableCell<AnnoAttach, Number>> {
		public TableCell call(TableColumn column) {
			return new LabelWithDate();
		}
	}
	
	/**
	 * Shows the attachment date, held in milliseconds, as a formatted date and time.
	 */
	class LabelWithDate extends TableCell<AnnoAttach, Number> {
		/**
		 * Each cell has its own formatter; the pattern gives day, abbreviated month name,
		 * four-digit year and 24-hour time in the default locale.
		 */
		SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy HH:mm");
		
		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (empty)
				setText(null);
			else
				setText(getString());
		}

		private String getString() {
			if (getItem() == null)
				return "";
			
			// The item is read as milliseconds since the epoch and formatted in the JVM's default
			// time zone.
			Date date = new Date(getItem().longValue());
			return format.format(date);
		}
	}
}
