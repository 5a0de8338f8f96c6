/*
 * Builds the cells of the employees tree table. Each cell draws its entry as an icon or photo
 * beside a bound title and subtitle. JavaFX calls call once per cell. Each cell rebuilds its whole
 * graphic in updateCell whenever updateItem gives it a new entry. Drag and drop carries the
 * dragged employee's client ID as plain text, and a drop on a supervisor row passes both IDs to
 * the controller's moveEmployee. addListener and removeListener have empty bodies, so the listener
 * field is never attached, and later changes reach the cell only through the bindings made in
 * updateCell.
 */
package com.oe.jca.ui.employees;

import static com.oe.jca.auth.AccessControl.getCurrentEmployee;
import static com.oe.jca.auth.AccessControl.hasAccess;
import static com.oe.jca.auth.AccessControl.hasAccessForScope;

import com.oe.common.model.RequiredScope;
import com.oe.jca.model.EmployeeInfo;
import com.oe.jca.services.JcaDocumentManager;
import com.oe.jca.ui.components.Base64ImageLabel;
import com.oe.jca.ui.employees.EmployeesTreeEntry.EntryType;
import com.oe.jca.util.PhotoUtil;

import java.awt.image.BufferedImage;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Group;
import javafx.scene.control.Label;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.util.Callback;

class EmployeesCellFactory implements Callback<TreeTableColumn<EmployeesTreeEntry, EmployeesTreeEntry>, TreeTableCell<EmployeesTreeEntry, EmployeesTreeEntry>>
{
	/**
	 * Photos are 20 pixels square; createGroup places the text at x=25, leaving a 5 pixel gap.
	 */
	private static int imageSize = 20;

	private final EmployeesController controller;

	EmployeesCellFactory(EmployeesController controller)
	{
		this.controller = controller;
	}

	@Override
	public TreeTableCell<EmployeesTreeEntry, EmployeesTreeEntry> call(TreeTableColumn<EmployeesTreeEntry, EmployeesTreeEntry> param)
	{
		// Every cell shares the one controller that receives move requests.
		return new EmployeeTreeTableCell(controller);
	}

	private static class EmployeeTreeTableCell extends TreeTableCell<EmployeesTreeEntry, EmployeesTreeEntry>
	{
		final InvalidationListener listener;
		final EmployeesController controller;

		public EmployeeTreeTableCell(EmployeesController controller)
		{
			this.listener = observable -> {
				updateCell();
			};
			this.controller = controller;
			// A drag starts only from an employee row when the user has write access, the employee
			// has no direct reports, and the user may assign supervisors. An employee with three
			// direct reports, for example, cannot be dragged.
			setOnDragDetected(event -> {
				if (getItem()!= null&&getItem().getEntryType().equals(EntryType.EMPLOYEE))
				{
					EmployeeInfo employee = getItem().getEmployeeInfo();
					if(!hasAccess("user", "write", employee))
					{
						return;
					}

					boolean hasReports = JcaDocumentManager.inst().getDirectReports(employee).size() > 0;
					if(hasReports || !hasAccess("user", "assign_supervisor", employee))
					{
						return;
					}

					Dragboard dragBoard = startDragAndDrop(TransferMode.MOVE);
					ClipboardContent content = new ClipboardContent();
					content.put(DataFormat.PLAIN_TEXT, employee.getClientID());
					dragBoard.setContent(content);
					event.consume();
				}
			});
			setOnDragOver(event -> {
				// Only a supervisor's employee row accepts the drag, and never the row of the
				// dragged employee itself, compared by client ID. A cell that leaves the event
				// unaccepted receives no drop.
				if (getItem() != null && getItem().getEntryType().equals(EntryType.EMPLOYEE) && getItem().getEmployeeInfo() != null && getItem().getEmployeeInfo().getIsSupervisor())
				{
					Dragboard dragboard = event.getDragboard();
					String clientID = (String) dragboard.getContent(DataFormat.PLAIN_TEXT);
					if(clientID.equals(getItem().getEmployeeInfo().getClientID()))
					{
						return;
					}
					event.acceptTransferModes(TransferMode.MOVE);
					event.consume();
				}
			});
			setOnDragDropped(event -> {
				if(getItem().getEntryType().equals(EntryType.EMPLOYEE))
				{
					Dragboard dragboard = event.getDragboard();
					String clientID = (String) dragboard.getContent(DataFormat.PLAIN_TEXT);
					// The event source is this cell, so targetEntry is this cell's item; because
					// drag-over acceptance is required, it is a supervisor employee.
					EmployeesTreeEntry targetEntry = ((EmployeeTreeTableCell) event.getSource()).getItem();
					controller.moveEmployee(clientID, targetEntry.getEmployeeInfo().getClientID());
					event.consume();
				}
			});
		}

		@Override
		protected void updateItem(final EmployeesTreeEntry entry, final boolean empty)
		{
			if (getItem() != null)
			{
				// The old item is detached before super.updateItem replaces it, since getItem()
				// returns the new entry afterwards.
				removeListener(getItem());
			}
			super.updateItem(entry, empty);
			if (!empty)
			{
				if (entry != null)
				{
					addListener(getItem());
				}
			}
			// updateCell also runs for empty cells, clearing their text and graphic so a reused
			// cell shows nothing stale.
			updateCell();
		}

		private void updateCell()
		{
			if (getItem() == null)
			{
				setText(null);
				setGraphic(null);
				return;
			}

			Text title = new Text();
			// New nodes are built on each call; the bindings keep the title and subtitle current
			// without another updateCell.
			title.textProperty().bind(getItem().titleProperty());
			title.getStyleClass().add("jca-node-title");

			TextFlow textFlow = new TextFlow(title);

			Text subTitle = new Text();
			subTitle.getStyleClass().add("jca-node-subtitle");
			subTitle.textProperty().bind(getItem().subTitleProperty());

			textFlow.getChildren().addAll(new Label("  "), subTitle);

			textFlow.setPrefHeight(16.0);

			Group group;
			if(getItem().getEntryType().equals(EntryType.EMPLOYEE))
			{
				group = createGroup(textFlow, getItem().getEmployeeInfo());
			}
			else if(getItem().getEntryType().equals(EntryType.EMPLOYEES) && getCurrentEmployee()!=null && !hasAccessForScope("user", "read", RequiredScope.ORGANIZATION))
			{
				group = createGroup(textFlow, getCurrentEmployee());
			}
			else
			{
				ImageView icon = getItem().getIcon();
				// The text starts 5 pixels right of the icon's fitted width.
				textFlow.setLayoutX(icon.getFitWidth()+5);
				group = new Group(icon, textFlow);
			}
			if(getItem().getEntryType().equals(EntryType.ASSESSMENT_INFO))
			{
				ImageView loader=new ImageView();
				loader.visibleProperty().bind(loader.imageProperty().isNotNull());
				// Transfer in progress is checked first, so a spinner wins over an error icon.
				// With neither, the image is null and the bound visibility hides the view.
				loader.imageProperty().bind(Bindings.createObjectBinding(() -> {
					if(getItem().getAssessmentData().isAttachesTransfering())
						return new Image("image/attach_loader.gif");
					if(!getItem().getAssessmentData().getTransferError().isEmpty())
						return new Image("image/exclamation.png");
					return null;
				}, getItem().getAssessmentData().transferErrorProperty(), getItem().getAssessmentData().attachesTransferingProperty()));
				
				loader.setLayoutX(2);
				loader.setLayoutY(3);
				group.getChildren().add(loader);
			}
			setGraphic(group);
		}

		private Group createGroup(TextFlow textFlow, EmployeeInfo employeeInfo)
		{
			Base64ImageLabel photo = new Base64ImageLabel(imageSize,imageSize);
			photo.stringPhotoProperty().bind(Bindings.createStringBinding(() -> {
				// An employee without a photo gets the entry's icon, converted to a 20x20 Base64
				// string, so the label always has an image to decode.
				if(employeeInfo.getPhoto().isEmpty())
				{
					Image img = getItem().getIcon().getImage();
					BufferedImage image = SwingFXUtils.fromFXImage(img, null);
					return PhotoUtil.convertBufferedImageToString(image, imageSize, imageSize);
				}
				else
				{
					return employeeInfo.getPhoto();
				}
			}, employeeInfo.photoProperty()));
			// Fixed at 25 to clear the 20 pixel photo.
			textFlow.setLayoutX(25);
			return new Group(photo, textFlow);
		}

		private void addListener(EmployeesTreeEntry entry)
		{
		}

		private void removeListener(final EmployeesTreeEntry entry)
		{
		}
	}
}
